/*
 * Keeps a tile map's two layers pre-rendered in an off-screen buffer a little larger than the
 * 240x320 view, and treats that buffer as a ring that wraps on both axes. load reads the map and
 * images and sizes the buffer, so it must run before the drawing calls. moveTo either repaints the
 * whole buffer through snapTo or draws only the columns and rows that newly scroll in, each at its
 * wrapped position. paint copies the buffer to the screen in up to four pieces that undo the wrap.
 * originX and originY, the tile-aligned map pixel at the buffer's logical top-left, are the state
 * these methods share.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
   private static Camera instance = null;
   /**
    * Two bytes per map cell, row-major: the even byte is layer 0 and the odd byte layer 1. In
    * each, the low six bits index a sheet tile and bits 7 and 6 pick the transform.
    */
   private byte[] tileIds;
   /**
    * One byte per map cell in the same row-major order, read only through flagAt.
    */
   private byte[] tileFlags;
   private int mapWidth;
   private int mapHeight;
   /**
    * Static and set to 16 by both the constructor and load; buffer size, scroll steps and sheet
    * lookups all depend on it.
    */
   public static byte tileWidth;
   private static byte tileHeight;
   public int mapPixelWidth;
   public int mapPixelHeight;
   private Image tileSheetA;
   private Image tileSheetB;
   /**
    * Map pixel held at the buffer's logical top-left; snapTo rounds it down to a whole tile and
    * moveTo moves it only in whole tiles.
    */
   private int originX;
   private int originY;
   private int viewWidth;
   private int viewHeight;
   private int bufferWidth;
   private int bufferHeight;
   private int bufferCols;
   private int bufferRows;
   /**
    * Map pixel at the view's top-left. moveTo keeps it between originX and originX + marginX, so
    * the 240-pixel view ends at most 32 + 240 = 272 pixels past the origin, inside the buffer.
    */
   private int cameraX;
   private int cameraY;
   private int marginX;
   private int marginY;
   private Graphics bufferGraphics;
   private Image buffer;
   /**
    * Set by load and by large jumps, so the next moveTo rebuilds the buffer with snapTo instead of
    * scrolling it.
    */
   private boolean needsFullRedraw = true;
   private int sheetColsA;
   private int sheetColsB;
   public boolean waveEnabled = false;
   /**
    * waveA and waveB are the vertical offsets of the backdrop bands that paint moves down by 10
    * pixels per call while waveEnabled is set.
    */
   public int waveA = -320;
   public int waveB = 0;
   public int waveC = 320;
   public boolean waveWrapped = false;
   private Image backdrop;
   public byte mapId;
   public String sheetNameA;
   public String sheetNameB;

   /**
    * Because load builds the buffer only when it is null, the next load after this allocates a
    * fresh one.
    */
   public final void release() {
      this.tileIds = null;
      this.tileFlags = null;
      if (this.backdrop != null) {
         this.backdrop = null;
      }

      this.tileSheetA = null;
      this.tileSheetB = null;
      this.buffer = null;
      this.bufferGraphics = null;
   }

   // Bits 7 and 6 of a tile byte select its transform.
   private static int flipOf(int flag) {
      // Both bits give 3, bit 7 alone 1, bit 6 alone 2 and neither 0; the result is passed as the
      // transform argument of UiDraw.drawClippedImage.
      if ((flag & 128) != 0) {
         return (flag & 64) != 0 ? 3 : 1;
      } else {
         return (flag & 64) != 0 ? 2 : 0;
      }
   }

   /**
    * The jump test compares |dx| / bufferWidth + |dy| / bufferHeight with 1 without dividing. With
    * the 272x352 buffer, a 200-pixel move on both axes gives 70400 + 54400 = 124800, which is
    * above 95744, so the whole buffer is rebuilt.
    */
   public final void moveTo(int x, int y) {
      if (Math.abs(x - this.cameraX) * this.bufferHeight + Math.abs(y - this.cameraY) * this.bufferWidth > this.bufferHeight * this.bufferWidth) {
         this.needsFullRedraw = true;
      }

      // A full redraw also resets the origin and the camera through snapTo.
      if (this.needsFullRedraw) {
         this.snapTo(x, y);
         this.needsFullRedraw = false;
      } else {
         this.cameraX = x;
         this.cameraY = y;
         int col;
         // Scrolling right: each step draws the map column just past the buffer's right edge,
         // (originX + bufferWidth) / tileWidth, into the slot that offsetX gives for the column
         // leaving on the left, and only then advances originX by one tile.
         if (x > this.originX + this.marginX) {
            while (this.cameraX > this.originX + this.marginX) {
               col = (this.originX + this.bufferWidth) / tileWidth;
               this.drawColumn(col, this.originTileY(), this.tilesToEdgeY(), this.offsetX(), this.offsetY());
               this.originX += tileWidth;
            }
         } else if (x < this.originX) {
            do {
               this.originX -= tileWidth;
               this.drawColumn(this.originTileX(), this.originTileY(), this.tilesToEdgeY(), this.offsetX(), this.offsetY());
            } while (this.cameraX < this.originX);
         }

         int row;
         // Rows are handled after columns so they use the updated originX and span the new
         // horizontal range; the same two-direction scheme applies vertically.
         if (y > this.originY + this.marginY) {
            while (this.cameraY > this.originY + this.marginY) {
               row = (this.originY + this.bufferHeight) / tileHeight;
               this.drawRow(this.originTileX(), row, this.tilesToEdgeX(), this.offsetX(), this.offsetY());
               this.originY += tileHeight;
            }
         } else if (y < this.originY) {
            do {
               this.originY -= tileHeight;
               this.drawRow(this.originTileX(), this.originTileY(), this.tilesToEdgeX(), this.offsetX(), this.offsetY());
            } while (this.originY > this.cameraY);
         }
      }

   }

   /**
    * Draws one map column of bufferRows tiles from map row originRow. The first rows tiles go from
    * yOffset down to the buffer's bottom edge and the rest wrap to the top. With originY 64,
    * offsetY is 64 and rows is (352 - 64) / 16 = 18, so map rows originRow to +17 land at y 64 to
    * 336 and the last four at y 0 to 48.
    */
   private void drawColumn(int col, int originRow, int rows, int xOffset, int yOffset) {
      int i;
      int row;
      for(i = 0; i < rows; ++i) {
         row = yOffset + i * tileHeight;
         this.drawTile(this.bufferGraphics, 0, originRow + i, col, xOffset, row);
         this.drawTile(this.bufferGraphics, 1, originRow + i, col, xOffset, row);
      }

      for(i = rows; i < this.bufferRows; ++i) {
         row = (i - rows) * tileHeight;
         this.drawTile(this.bufferGraphics, 0, originRow + i, col, xOffset, row);
         this.drawTile(this.bufferGraphics, 1, originRow + i, col, xOffset, row);
      }

   }

   /**
    * Horizontal counterpart of drawColumn: cols tiles run from xOffset to the right edge and the
    * rest wrap to x 0. Both layers are drawn per tile, so layer 1 covers layer 0.
    */
   private void drawRow(int originCol, int row, int cols, int xOffset, int yOffset) {
      int i;
      int col;
      for(i = 0; i < cols; ++i) {
         col = xOffset + i * tileWidth;
         this.drawTile(this.bufferGraphics, 0, row, originCol + i, col, yOffset);
         this.drawTile(this.bufferGraphics, 1, row, originCol + i, col, yOffset);
      }

      for(i = cols; i < this.bufferCols; ++i) {
         col = (i - cols) * tileWidth;
         this.drawTile(this.bufferGraphics, 0, row, originCol + i, col, yOffset);
         this.drawTile(this.bufferGraphics, 1, row, originCol + i, col, yOffset);
      }

   }

   private int originTileX() {
      return this.originX / tileWidth;
   }

   private int originTileY() {
      return this.originY / tileHeight;
   }

   /**
    * Pixel slot of the origin column or row inside the wrapped buffer.
    */
   private int offsetX() {
      return this.originX % this.bufferWidth;
   }

   private int offsetY() {
      return this.originY % this.bufferHeight;
   }

   /**
    * Whole tiles between that slot and the buffer's far edge, which is how many are drawn before
    * wrapping.
    */
   private int tilesToEdgeX() {
      return (this.bufferWidth - this.originX % this.bufferWidth) / tileWidth;
   }

   private int tilesToEdgeY() {
      return (this.bufferHeight - this.originY % this.bufferHeight) / tileHeight;
   }

   /**
    * The cameraX and cameraY parameters are overwritten with the camera's wrapped position in the
    * buffer, so only the fields matter. The first piece runs from that position to the buffer's
    * right and bottom edges and goes to the screen's top-left; the pieces wrapped to the buffer's
    * left and top go beside and below it. With cameraX 300, the wrapped x is 28 and leftWidth is
    * 244 (cut to 240 later), so the second piece's width is -4 and it is skipped.
    */
   public final void paint(Graphics g, int cameraX, int cameraY) {
      cameraX = this.cameraX % this.bufferWidth;
      cameraY = this.cameraY % this.bufferHeight;
      int leftWidth = this.bufferWidth - cameraX;
      int topHeight = this.bufferHeight - cameraY;
      this.drawClipped(g, this.buffer, cameraX, cameraY, leftWidth, topHeight, 0, 0, 0);
      this.drawClipped(g, this.buffer, 0, cameraY, this.viewWidth - leftWidth, topHeight, 0, leftWidth + 0, 0);
      this.drawClipped(g, this.buffer, cameraX, 0, leftWidth, this.viewHeight - topHeight, 0, 0, topHeight + 0);
      this.drawClipped(g, this.buffer, 0, 0, this.viewWidth - leftWidth, this.viewHeight - topHeight, 0, leftWidth + 0, topHeight + 0);
      // Drawn after the map each call, so within the 240x320 clip the backdrop bands cover it.
      if (this.waveEnabled && this.backdrop != null) {
         this.waveA += 10;
         this.waveB += 10;
         this.waveC += 10;
         // A band that passes the bottom restarts one screen height above the other band, which
         // keeps the two stacked 320 pixels apart.
         if (this.waveA >= 320) {
            this.waveA = this.waveB - 320;
         }

         if (!this.waveWrapped) {
            if (this.waveB >= 320) {
               this.waveB = this.waveA - 320;
               this.waveWrapped = true;
            }
         } else if (this.waveB >= 320) {
            this.waveB = this.waveA - 320;
         }

         g.setClip(0, 0, 240, 320);

         // Each band draws the backdrop four times: at x 0 and 240, and at the band offset and 160
         // pixels below it.
         for(int x = 0; x < 2; ++x) {
            for(int y = 0; y < 2; ++y) {
               g.drawImage(this.backdrop, x * 240, this.waveA + y * 160, 0);
               g.drawImage(this.backdrop, x * 240, this.waveB + y * 160, 0);
            }
         }
      }

   }

   /**
    * Fills the entire buffer rectangle, covering every ring slot.
    */
   public final void clearBuffer() {
      UiDraw.fillRect(this.bufferGraphics, 0, 0, 0, this.bufferWidth, this.bufferHeight);
   }

   /**
    * Repaints all bufferCols x bufferRows cells starting at the tile that contains (x, y). Each
    * map tile goes to its pixel position modulo the buffer size, so later scrolling finds it in
    * the same ring slot. The origin is then rounded down to a tile: x 37 gives tile column 2 and
    * originX 32, while cameraX stays 37.
    */
   public final void snapTo(int x, int y) {
      int rowEnd = y / tileHeight + this.bufferRows;
      int colEnd = x / tileWidth + this.bufferCols;

      for(int row = y / tileHeight; row < rowEnd; ++row) {
         // Evaluated as (tileHeight * row) % bufferHeight.
         int yOffset = tileHeight * row % this.bufferHeight;

         for(int col = x / tileWidth; col < colEnd; ++col) {
            int xOffset = tileWidth * col % this.bufferWidth;
            this.drawTile(this.bufferGraphics, 0, row, col, xOffset, yOffset);
            this.drawTile(this.bufferGraphics, 1, row, col, xOffset, yOffset);
         }
      }

      this.originX = x / tileWidth * tileWidth;
      this.originY = y / tileHeight * tileHeight;
      this.cameraX = x;
      this.cameraY = y;
   }

   /**
    * Skips pieces of zero or negative size, which occur whenever the camera's wrapped position
    * leaves one side empty; sizes larger than the view are cut to it.
    */
   private void drawClipped(Graphics g, Image image, int x, int y, int width, int height, int anchor, int destX, int destY) {
      if (width > 0 && height > 0) {
         if (width > this.viewWidth) {
            width = this.viewWidth;
         }

         if (height > this.viewHeight) {
            height = this.viewHeight;
         }

         UiDraw.drawClippedRegion(g, image, x, y, width, height, 0, destX, destY);
      }
   }

   /**
    * Tile size is fixed at 16 here, and load sets it again.
    */
   private Camera() {
      tileWidth = 16;
      tileHeight = 16;
   }

   /**
    * Creates the one shared instance on first use; the constructor is private.
    */
   public static Camera getInstance() {
      if (instance == null) {
         instance = new Camera();
      }

      return instance;
   }

   /**
    * Cells outside the map return at once, so their buffer slot keeps whatever was drawn there
    * before. Layer 0 reads the cell's even byte and layer 1 its odd byte; the low six bits pick
    * the sheet tile and the whole byte goes to flipOf.
    */
   private void drawTile(Graphics g, int layer, int row, int col, int x, int y) {
      if (row < 0 || row >= this.mapHeight || col < 0 || col >= this.mapWidth) {
         return;
      }

      byte tileId = 0;
      if (col < 0 || row < 0 || col >= this.mapWidth || row >= this.mapHeight) {
         tileId = 0;
      }

      switch (layer) {
         case 0:
            tileId = this.tileIds[0 + 2 * (row * this.mapWidth + col)];
            break;
         case 1:
            tileId = this.tileIds[0 + 2 * (row * this.mapWidth + col) + 1];
      }

      // Tile index 63 marks an empty tile.
      byte tileIdx = (byte)(tileId & 63);
      switch (layer) {
         case 0:
            // With a backdrop, layer 0 first draws the piece at this tile's map pixel position
            // modulo the backdrop size, so the backdrop repeats across the map beneath the tiles.
            if (this.backdrop != null) {
               UiDraw.drawClippedImage(g, this.backdrop, col * tileWidth % this.backdrop.getWidth(), row * tileHeight % this.backdrop.getHeight(), tileWidth, tileHeight, 0, x, y);
            }

            // An empty layer-0 tile becomes black without a backdrop and shows the backdrop when
            // there is one.
            if (tileIdx == 63 && this.backdrop == null) {
               g.setColor(0);
               UiDraw.fillRect(g, 0, x, y, tileWidth, tileHeight);
               return;
            }

            if (tileIdx == 63 && this.backdrop != null) {
               return;
            }

            // The sheet is read row-major with sheetColsA tiles per row: with 8 columns, index 19
            // is cut from (3 * 16, 2 * 16) = (48, 32).
            UiDraw.drawClippedImage(g, this.tileSheetA, tileIdx % this.sheetColsA * tileWidth, tileIdx / this.sheetColsA * tileHeight, tileWidth, tileHeight, flipOf(tileId), x, y);
            return;
         case 1:
            // Layer 1 draws only non-empty tiles, so layer 0 shows through wherever it is empty.
            if (tileIdx != 63) {
               UiDraw.drawClippedImage(g, this.tileSheetB, tileIdx % this.sheetColsB * tileWidth, tileIdx / this.sheetColsB * tileHeight, tileWidth, tileHeight, flipOf(tileId), x, y);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Needs mapId, sheetNameA and sheetNameB to be set first. The map resource holds one unsigned
    * byte each for width and height, then two tile bytes per cell, then one flag byte per cell.
    * Any failure while reading is ignored and loading continues with the images.
    */
   public final void load() {
      String path = "/m/" + this.mapId + ".hy";

      try {
         DataInputStream dataInput = new DataInputStream(this.getClass().getResourceAsStream(path));
         this.mapWidth = dataInput.readByte() & 255;
         this.mapHeight = dataInput.readByte() & 255;
         tileWidth = 16;
         tileHeight = 16;
         this.mapPixelWidth = this.mapWidth * tileWidth;
         this.mapPixelHeight = this.mapHeight * tileHeight;
         this.tileIds = new byte[this.mapWidth * this.mapHeight * 2];
         this.tileFlags = new byte[this.mapWidth * this.mapHeight];
         dataInput.readFully(this.tileIds);
         dataInput.readFully(this.tileFlags);
         dataInput.close();
      } catch (Exception e) {
      }

      // Only the sheet named "28m" brings a backdrop; any other sheet clears it, which makes empty
      // layer-0 tiles black in drawTile.
      if (this.sheetNameA.equals("28m")) {
         this.backdrop = ByteUtils.loadImage("/m/0");
      } else {
         this.backdrop = null;
      }

      this.tileSheetA = ByteUtils.loadImage("/m/" + this.sheetNameA);
      this.tileSheetB = ByteUtils.loadImage("/m/" + this.sheetNameB);
      // Built once and kept across loads. With 16-pixel tiles it is (240 + 8) / 16 + 2 = 17
      // columns by (320 + 8) / 16 + 2 = 22 rows, or 272x352 pixels; the two extra tiles per axis
      // give the 32-pixel scroll margin.
      if (this.buffer == null) {
         byte marginTilesX = 2;
         int marginTilesY = 2;
         this.viewWidth = 240;
         this.viewHeight = 320;
         this.bufferCols = (this.viewWidth + (tileWidth >> 1)) / tileWidth + marginTilesX;
         this.bufferRows = (this.viewHeight + (tileHeight >> 1)) / tileHeight + marginTilesY;
         this.bufferWidth = this.bufferCols * tileWidth;
         this.bufferHeight = this.bufferRows * tileHeight;
         this.marginX = marginTilesX * tileWidth;
         this.marginY = marginTilesY * tileHeight;
         this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
         this.bufferGraphics = this.buffer.getGraphics();
      }

      // Forces the next moveTo to repaint the buffer for the new map. Sheet widths are divided by
      // 16, the tile size set above, to get tiles per sheet row.
      this.needsFullRedraw = true;
      this.sheetColsA = this.tileSheetA.getWidth() / 16;
      this.sheetColsB = this.tileSheetB.getWidth() / 16;
   }

   /**
    * Returns -2 for cells outside the map and the cell's flag byte otherwise.
    */
   public final byte flagAt(int col, int row) {
      return col >= 0 && row >= 0 && col < this.mapWidth && row < this.mapHeight ? this.tileFlags[row * this.mapWidth + col] : -2;
   }
}
