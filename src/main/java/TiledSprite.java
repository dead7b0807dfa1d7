/*
 * Animates a character whose frames are built from several sheet tiles, loaded from a
 * "/n/<name>.hy" resource. loadData fills per-frame part lists, run-length-expanded sequences and
 * per-frame bound values. draw and drawFrame map a sequence and frame to a frame id, then draw
 * each part offset from the sprite and the camera.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class TiledSprite extends MapCharacter
{
	public SpriteSheet skillSheets[];
	public SpriteSheet skillSlotA;
	private byte part[][][];
	public short frameTable[][];
	private int frameIndex;
	private int partX;
	private int partY;
	
	public void paint(Graphics g)
	{
		frameIndex = frameTable[sequence][frame];
		
		for (int i = 0; i < part[frameIndex].length; i ++)
		{
			// Parts whose sheet slot is null are skipped, leaving gaps instead of failing.
			if (skillSheets[part[frameIndex][i][0]] != null)
			{
				partX = x + part[frameIndex][i][2] - GameScene.cameraX;
				partY = y + part[frameIndex][i][3] - GameScene.cameraY;
				
				// Part bytes are sheet index, tile index (masked to 0..255), x offset and y
				// offset.
				skillSheets[part[frameIndex][i][0]].draw(g, part[frameIndex][i][1] & 0xFF, partX, partY);
			}
		}
	}
	
	public final void drawFrame(Graphics g, int seq, int frameIdx, int drawX, int drawY)
	{
		frameIndex = frameTable[seq][frameIdx];
		
		for (int i = 0; i < part[frameIndex].length; i ++)
		{
			if (skillSheets[part[frameIndex][i][0]] != null)
			{
				partX = drawX + part[frameIndex][i][2] - GameScene.cameraX;
				partY = drawY + part[frameIndex][i][3] - GameScene.cameraY;
				
				skillSheets[part[frameIndex][i][0]].draw(g, part[frameIndex][i][1] & 0xFF, partX, partY);
			}
		}
	}
	
	public final void loadData(String name)
	{
		DataInputStream s = new DataInputStream(getClass().getResourceAsStream("/n/" + name + ".hy"));
		try {
			part = new byte[s.readShort()][][];
			for (int frameNum = 0; frameNum < part.length; frameNum ++)
			{
				part[frameNum] = new byte[s.readByte()][4];
				for (int entry = 0; entry < part[frameNum].length; entry ++)
				{
					for (byte field = 0; field < 4; field ++)
					{
						part[frameNum][entry][field] = s.readByte();
					}
				}
			}
			
			// Example: runs 2, 1, 5, 7 expand to frame ids 5, 5, 7.
			frameTable = new short[s.readShort()][];
			for (int i = 0; i < frameTable.length; i ++)
			{
				// first half holds repeat counts, second half the matching frame ids
				short runs[] = new short[s.readShort()];
				int total = 0;
				for (int n = 0; n < runs.length; n ++)
				{
					runs[n] = s.readShort();
					if (n < runs.length >> 1)
						total += runs[n];
				}
				
				frameTable[i] = new short[total];
				int pos = 0;
				
				for (int n = 0; n < runs.length >> 1; n ++)
				{
					for (int repeat = 0; repeat < runs[n]; repeat ++)
					{
						frameTable[i][pos] = runs[n + (runs.length >> 1)];
						pos++;
					}
				}
			}
			
			partBounds = new short[s.readShort()][];
			for (int n = 0; n < partBounds.length; n ++)
			{
				partBounds[n] = new short[s.readShort()];

				for (int v = 0; v < partBounds[n].length; v ++)
				{
					partBounds[n][v] = s.readShort();
				}
			}
			
			s.close();
		} catch (IOException e) {e.printStackTrace();return;}
	}
	
	public final void release()
	{
		
	}
	
	public final int getSequenceLength(int sequence)
	{
		return frameTable[sequence].length;
	}
	
	public final short getPartBoundAt(int index, int frameNum, int valueIndex)
	{
		// Bounds are indexed by frame id, so positions in a sequence that repeat an id share a
		// row.
		return partBounds[frameTable[index][frameNum]][valueIndex];
	}
	
	public final short getPartBound(int valueIndex)
	{
		return partBounds[frameTable[sequence][frame]][valueIndex];
	}
	
	public final void updateAnimation()
	{
		frameTimer++;
		
		// A frame index past the end, as after switching to a shorter sequence, forces an
		// immediate advance that wraps to 0.
		if (frame >= frameTable[sequence].length)
			frameTimer = frameDelay;
		
		if (frameTimer >= frameDelay)
		{
			frameTimer = 0;
			advanceFrame();
		}
	}
	
	public final void advanceFrame()
	{
		// With a sequence of length 3, frame 2 wraps to 0.
		frame = ++frame >= frameTable[sequence].length ? 0 : frame;
	}
}
