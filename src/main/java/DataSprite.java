/*
 * Loads a sprite whose geometry comes from a binary resource at the given path plus ".hy" and
 * whose pixels come from an image loaded for the same path. The resource holds three tables in
 * order, each preceded by an unsigned byte count: part sizes, then frames listing parts, then
 * frame sequences. The subclass adds only an in-view test; parsing and ticking do nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class DataSprite extends Sprite {
   private DataSprite(Image image, byte[][] partSizes, byte[][][] frameParts, byte[][] frameSequences) {
      super(image, partSizes, frameParts, frameSequences, null);
   }

   public static DataSprite load(String path) {
      try {
         // An IOException from a truncated resource makes load return null, so callers must check
         // the result.
         DataInputStream stream = new DataInputStream(Midlet.instance.getClass().getResourceAsStream(new StringBuffer().append(path).append(".hy").toString()));
         int partCount = stream.readUnsignedByte();
         // Each part and each frame entry is exactly four signed bytes, so the tables are
         // fixed-width rows.
         byte[][] partSizes = new byte[partCount][4];

         for(int i = 0; i < partCount; ++i) {
            for(int j = 0; j < 4; ++j) {
               partSizes[i][j] = stream.readByte();
            }
         }

         byte[][][] frameParts = new byte[stream.readUnsignedByte()][][];

         for(int i = 0; i < frameParts.length; ++i) {
            int count = stream.readUnsignedByte();
            frameParts[i] = new byte[count][4];

            for(int j = 0; j < count; ++j) {
               for(int k = 0; k < 4; ++k) {
                  frameParts[i][j][k] = stream.readByte();
               }
            }
         }

         int sequenceCount = stream.readUnsignedByte();
         byte[][] frameSequences = new byte[sequenceCount][];

         // each sequence is run-length coded: first half run lengths, second half values
         for(int i = 0; i < sequenceCount; ++i) {
            int length = stream.readUnsignedByte();
            byte[] encoded = new byte[length];
            int total = 0;

            for(int j = 0; j < length; ++j) {
               encoded[j] = stream.readByte();
               // With encoded bytes {2, 3, 7, 9}, the runs are 2 and 3, so total is 5 and the
               // decoded sequence becomes {7, 7, 9, 9, 9}.
               if (j < length >> 1) {
                  total += encoded[j];
               }
            }

            // The decoded array is sized from the summed run lengths, so the fill loop below
            // writes exactly total entries.
            frameSequences[i] = new byte[total];
            int pos = 0;

            for(int run = 0; run < length >> 1; ++run) {
               for(int j = 0; j < encoded[run]; ++j) {
                  frameSequences[i][pos++] = encoded[(length >> 1) + run];
               }
            }
         }

         stream.close();
         Image image = ByteUtils.loadImage(path);
         return new DataSprite(image, partSizes, frameParts, frameSequences);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * A sprite counts as in view only when it is neither disabled nor ignoring hits; both flags
    * come from Sprite.
    */
   public final boolean isInView() {
      if (this.disabled) {
         return false;
      } else {
         return !this.ignoreHits;
      }
   }

   public final void parseData(byte[] data) {
   }

   public final void tick() {
   }
}
