/*
 * Holds shared text metrics taken from the small plain system font, and maps single-character
 * color codes to RGB values.
 */
import javax.microedition.lcdui.Font;

/**
 * UI 样式常量：字体、颜色、行高。
 */
public final class UiStyle {

    /** 小号系统字体，全局使用 */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** 行高（像素），由字体实测高度决定 */
    public static final byte lineHeight = (byte) font.getHeight();

    /** 汉字字宽（像素） */
    public static final byte charWidth = (byte) font.charWidth('我');

    /** 半行高（像素）= lineHeight >> 1，常用于垂直居中偏移 */
    public static final byte halfLineHeight = (byte) (lineHeight >> 1);

    static {
        int[] reservedColors = {0x63B873, 0xE6A323, 0xEB583E};
    }

    /**
     * 根据颜色码解析 RGB 值。未知码返回 defaultColor。
     */
    public static final int colorOf(char colorCode, int defaultColor) {
        // Codes '0' to '7' map to fixed colors; 'd' and every other character return defaultColor,
        // so colorOf('x', 0x123456) returns 0x123456.
        switch (colorCode) {
            case '0': return 0xFFFFFF;
            case '1': return 0xFF0000;
            case '2': return 0xFFFF00;
            case '3': return 0x10FE6A;
            case '4': return 0xB2AFFA;
            case '5': return 0x00FF00;
            case '6': return 0xC87AFF;
            case '7': return 0xFFE719;
            case 'd': return defaultColor;
            default:  return defaultColor;
        }
    }

}
