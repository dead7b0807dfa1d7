import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

// Static helpers: byte joins, random numbers, fixed-point trigonometry, image loading and array (de)serialisation.
public final class ByteUtils {
	private static final Random random = new Random();
	// sin(0..90 degrees) * 1024
	private static final short[] sinTable = new short[91];

	static {
		for (int i = 0; i <= 90; i++) {
			sinTable[i] = (short) (Math.sin(i * Math.PI / 180) * 1024 + 0.5);
		}
	}

	private ByteUtils() {
	}

	// Two bytes, big-endian, as a signed 16-bit value (FF FF = -1).
	public static int combine(int hi, int lo) {
		return (short) ((hi << 8) | (lo & 0xFF));
	}

	// Random integer in [min, max], both ends included.
	public static int randomRange(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + Math.abs(random.nextInt() % (max - min + 1));
	}

	// sin(deg) * 1024; 0 degrees = +x, 90 degrees = +y (down).
	public static int sin(int deg) {
		deg = ((deg % 360) + 360) % 360;
		if (deg <= 90) {
			return sinTable[deg];
		} else if (deg <= 180) {
			return sinTable[180 - deg];
		} else if (deg <= 270) {
			return -sinTable[deg - 180];
		}
		return -sinTable[360 - deg];
	}

	// cos(deg) * 1024.
	public static int cos(int deg) {
		return sin(deg % 360 + 90);
	}

	// Angle of the vector (dx, dy) in degrees 0..359, y pointing down; 0 for (0, 0).
	public static int atan2(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		}
		long ax = Math.abs(dx);
		long ay = Math.abs(dy);
		// smallest a in 0..90 with tan(a) >= ay / ax
		int lo = 0;
		int hi = 90;
		while (lo < hi) {
			int mid = (lo + hi) >> 1;
			if (sinTable[mid] * ax >= sinTable[90 - mid] * ay) {
				hi = mid;
			} else {
				lo = mid + 1;
			}
		}
		if (dx < 0) {
			lo = dy < 0 ? 180 + lo : 180 - lo;
		} else if (dy < 0) {
			lo = 360 - lo;
		}
		return lo % 360;
	}

	// Sign of a - b: -1, 0 or 1.
	public static int compare(int a, int b) {
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	public static int toSequence(byte b) {
		return b & 0xFF;
	}

	// Loads path + ".png"; null when it can't be loaded.
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	// Stat growth. Hero: argument is the level (GameState.stage).
	// max HP and magic: 100, +20 per level
	public static int primaryStatFor(int level) { return 100 + level * 20; }
	// attack: 20, +5 per level
	public static int secondaryStatFor(int level) { return 20 + level * 5; }
	// luck (stat 6, feeds crit and evasion): +10 per level
	public static int levelStatFor(int level) { return level * 10; }
	// defense: 10, +3 per level
	public static int bonusStatFor(int level) { return 10 + level * 3; }

	// Enemy: table base value scaled by level.
	// max HP: +20% of base per level
	public static int statForLevel(int base, int level) { return base * (100 + level * 20) / 100; }
	// attack: +10% of base per level
	public static int scaleAttack(int base, int level) { return base * (100 + level * 10) / 100; }
	// magic and luck: +10% of base per level
	public static int scaleDefense(int base, int level) { return base * (100 + level * 10) / 100; }
	// defense (stat 7): +5% of base per level
	public static int scaleSpeed(int base, int level) { return base * (100 + level * 5) / 100; }

	// Arrays: int count (-1 = null), then the elements, each nested array in the same layout.
	public static String[] readArray(DataInputStream in, String[] a) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		a = new String[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readUTF();
		}
		return a;
	}

	public static boolean[] readArray(DataInputStream in, boolean[] a) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		a = new boolean[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readBoolean();
		}
		return a;
	}

	public static byte[] readArray(DataInputStream in, byte[] a) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		a = new byte[n];
		in.readFully(a);
		return a;
	}

	public static byte[][] readArray(DataInputStream in, byte[][] a) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		a = new byte[n][];
		for (int i = 0; i < n; i++) {
			a[i] = readArray(in, a[i]);
		}
		return a;
	}

	public static byte[][][] readArray(DataInputStream in, byte[][][] a) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		a = new byte[n][][];
		for (int i = 0; i < n; i++) {
			a[i] = readArray(in, a[i]);
		}
		return a;
	}

	private static short[] readShortRow(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		short[] a = new short[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	public static short[][] readArray(DataInputStream in, short[][] a) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		a = new short[n][];
		for (int i = 0; i < n; i++) {
			a[i] = readShortRow(in);
		}
		return a;
	}

	public static short[][][] readArray(DataInputStream in, short[][][] a) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		a = new short[n][][];
		for (int i = 0; i < n; i++) {
			a[i] = readArray(in, a[i]);
		}
		return a;
	}

	public static void writeArray(DataOutputStream out, boolean[] a) throws IOException {
		if (a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeBoolean(a[i]);
		}
	}

	public static void writeArray(DataOutputStream out, byte[] a) throws IOException {
		if (a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		out.write(a);
	}

	private static void writeShortRow(DataOutputStream out, short[] a) throws IOException {
		if (a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeShort(a[i]);
		}
	}

	public static void writeArray(DataOutputStream out, short[][] a) throws IOException {
		if (a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			writeShortRow(out, a[i]);
		}
	}

	public static void writeArray(DataOutputStream out, short[][][] a) throws IOException {
		if (a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			writeArray(out, a[i]);
		}
	}
}
