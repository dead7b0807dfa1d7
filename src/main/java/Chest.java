/*
 * Chest sprite whose sequence follows GameData.unlocked for its attribute: 1 when unlocked, 0
 * otherwise.
 */
import javax.microedition.lcdui.Image;

public final class Chest extends Sprite
{
	public int lootTableId;
	public boolean locked = false;
	public boolean opened = false;
	public boolean activated = false;
	
	public Chest(Image image, byte regions[][], byte frameParts[][][], byte partBounds[][], short frameTable[][])
	{
		super(image, regions, frameParts, partBounds, frameTable);
	}

	public final void parseData(byte dataArray[])
	{
		if (GameData.unlocked[attribute] == true)
			sequence = 1;
		else
			sequence = 0;

		// Bytes 12 and 13 give the loot table id; byte 14 is 1 for locked, 2 for opened and anything else for
		// neither.
		lootTableId = (short) ByteUtils.combine(dataArray[12], dataArray[13]);
		
		locked = dataArray[14] == 1;
		opened = dataArray[14] == 2;
	}

	public final void tick()
	{
		if (GameData.unlocked[attribute] == true)
		{
			// activated latches true once unlocked and is never cleared here.
			activated = true;
			sequence = 1;
		}
		else
			sequence = 0;
	}
}
