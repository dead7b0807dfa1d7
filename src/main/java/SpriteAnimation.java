/*
 * Animates a sprite whose frames are assembled from rectangular regions of one image. load() reads
 * regions, frame part lists and run-length sequences from a ".hy" resource, then loads the image.
 * draw() renders the current frame and advances it on every call, while drawAt renders any frame
 * id without touching animation state.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation extends Sprite
{
	private short regions[][];
	private short[][][] partsByFrame;
	private short[][] frameSequence;
	
	private byte flipFlags;
	
	private int partX;
	private int partY;
	
	private int partIndex;
	private int frameIdx;
	
	private SpriteAnimation(Image spriteImg, short[][] regionData, short[][][] frameData, short[][] sequenceData)
	{
		super(spriteImg);
		regions = regionData;
		partsByFrame = frameData;
		frameSequence = sequenceData;
		type = 9;
	}

	/**
	 * The copy shares the source's arrays and image rather than duplicating them.
	 */
	public SpriteAnimation(SpriteAnimation anim)
	{
		super(anim.image);
		regions = anim.regions;
		partsByFrame = anim.partsByFrame;
		frameSequence = anim.frameSequence;
		type = 9;
	}

	public final void parseData(byte dataArray[])
	{

	}

	public final void tick()
	{

	}
	
	public final boolean isInView()
	{
		// Disabled or hit-ignoring sprites count as out of view.
		if (ignoreHits == true)return false;
		else if (disabled == true)return false;
		
		return true;
	}
	
	/**
	 * Returns null if reading throws an IOException; all arrays are built before the image is
	 * loaded.
	 */
	public static SpriteAnimation load(String spriteName)
	{
		try {
			DataInputStream input = new DataInputStream(GameCanvas.getInstance().getClass().getResourceAsStream(spriteName + ".hy"));
			
			// Each region is four shorts; drawing passes columns 2, 3, 1, 0 in that order and uses
			// columns 0 and 1 to shift transformed parts.
			short[][] regionData = new short[input.readShort()][4];
			
			for (int i = 0; i < regionData.length; i++)
				for (int j = 0; j < 4; j++)
					regionData[i][j] = input.readShort();
			
			short[][][] frameData = new short[input.readShort()][][];
			short count;
			
			for (int i = 0; i < frameData.length; i++)
			{
				// Each part is four shorts: region index, transform flags, x offset and y offset.
				frameData[i] = new short[count = input.readShort()][4];
				
				for (int j = 0; j < count; j++)
					for (int k = 0; k < 4; k++)
						frameData[i][j][k] = input.readShort();
			}
			
			short[][] sequenceData = new short[count = input.readShort()][];
			short[] runs;
			int pos;
			
			for (int i = 0; i < count; i++)
			{
				// first half holds repeat counts, second half the matching frame ids
				runs = new short[input.readShort()];
				int total = 0;
				
				for (int j = 0; j < runs.length; j++)
				{
					runs[j] = input.readShort();
					
					if (j < runs.length >> 1)
						total += runs[j];
				}
				
				sequenceData[i] = new short[total];
				pos = 0;
				
				// Example: runs 3, 2, 0, 4 expand to frame ids 0, 0, 0, 4, 4.
				for (int j = 0; j < runs.length >> 1; j++)
					for (int repeat = 0; repeat < runs[j]; repeat++)
						sequenceData[i][pos++] = runs[(runs.length >> 1) + j];
			}
			
			input.close();
			Image spriteImage = ByteUtils.loadImage(spriteName);
			return new SpriteAnimation(spriteImage, regionData, frameData, sequenceData);
		} catch (IOException e) {
			return null;
		}
	}
	
	public final void draw(Graphics g, int drawX, int drawY, int seq)
	{
		x = drawX;
		y = drawY;
		// Switching sequence restarts at frame 0, so the old frame index never points past the new
		// sequence.
		if (sequence != seq)
		{
			frame = 0;
			sequence = seq;
		}
		
		if (!(disabled | ignoreHits))
		{
			frameIdx = frameSequence[sequence][frame];
			
			for (int i = 0; i < partsByFrame[frameIdx].length; i++)
			{
				partIndex = partsByFrame[frameIdx][i][0];
				
				partX = x + partsByFrame[frameIdx][i][2];
				partY = y + partsByFrame[frameIdx][i][3];
				
				// Flags above 3 move x back by column 0 unless bit 1 is set, and move y up by
				// column 1 when bit 0 is set. Flags 0 to 3 move x by column 1 on bit 0 and y by
				// column 0 on bit 1. For example, flags 5 with columns 16 and 8 moves the part 16
				// left and 8 up.
				if (partsByFrame[frameIdx][i][1] > 3)
				{
					partX -= regions[partIndex][0];
					if ((partsByFrame[frameIdx][i][1] & 0x2) != 0)
						partX += regions[partIndex][0];
					
					if ((partsByFrame[frameIdx][i][1] & 0x1) != 0)
						partY -= regions[partIndex][1];
				}
				else
				{
					if ((partsByFrame[frameIdx][i][1] & 0x1) != 0)
						partX -= regions[partIndex][1];
					if ((partsByFrame[frameIdx][i][1] & 0x2) != 0)
						partY -= regions[partIndex][0];
				}
				
				UiDraw.drawClippedRegion(g, image, regions[partIndex][2], regions[partIndex][3], regions[partIndex][1], regions[partIndex][0], partsByFrame[frameIdx][i][1], partX, partY);
			}
		}
		
		// The frame advances on every call, even when nothing is drawn, so this path ignores
		// frameDelay and animates at the paint rate.
		advanceFrame();
	}

	public final int getFrameCount(int sequence)
	{
		return frameSequence[sequence].length;
	}

	public final void updateAnimation()
	{
		frameTimer++;
		
		if (frame >= frameSequence[sequence].length)
			frameTimer = frameDelay;
		
		if (frameTimer >= frameDelay)
		{
			frameTimer = 0;
			advanceFrame();
		}
	}

	public final void advanceFrame()
	{
		frame = ++frame >= frameSequence[sequence].length ? 0 : frame;
	}
	
	/**
	 * Only this instance's references are cleared; copies made from it keep theirs.
	 */
	public final void release()
	{
		regions = null;
		partsByFrame = null;
		frameSequence = null;
		image = null;
	}
	
	/**
	 * Unlike draw, this takes the flags through a byte and uses drawRegionAt, with no visibility
	 * check and no frame advance.
	 */
	public final void drawAt(Graphics g, int frameidx, int drawX, int drawY)
	{
		for (int i = 0; i < partsByFrame[frameidx].length; i++)
		{
			partX = drawX + partsByFrame[frameidx][i][2];
			partY = drawY + partsByFrame[frameidx][i][3];
			flipFlags = (byte) partsByFrame[frameidx][i][1];
			
			partIndex = partsByFrame[frameidx][i][0];
			
			if (flipFlags > 3)
			{
				partX -= regions[partIndex][0];
				if ((flipFlags & 0x2) != 0)
					partX = partX + regions[partIndex][0];
				
				if ((flipFlags & 0x1) != 0)
					partY = partY - regions[partIndex][1];
			}
			else
			{
				if ((flipFlags & 0x1) != 0)
					partX = partX - regions[partIndex][1];
				
				if ((flipFlags & 0x2) != 0)
					partY = partY - regions[partIndex][0];
			}
			
			UiDraw.drawClippedRegion(g, image, regions[partIndex][2], regions[partIndex][3], regions[partIndex][1], regions[partIndex][0], flipFlags, partX, partY);
		}
	}
}
