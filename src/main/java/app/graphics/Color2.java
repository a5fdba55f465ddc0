/*
 * Packs a colour into one int, with red, green and blue in the three low bytes (blue lowest) and
 * alpha in the top byte. The float constructors scale each 0–1 component to 0–255 with rounding
 * and pass the results to the int constructors, which reject anything outside 0–255. Equality and
 * hashing both rest on the packed int alone, so the stored float components never affect
 * comparison.
 */
package app.graphics;

import app.common.awt.internal.nls.MessageText;

import java.io.Serializable;

public class Color2 implements Serializable {

    int value;
    private float[] floatComponents;

    public Color2(float r, float g, float b, float a) {
        // Adding 0.5 rounds to nearest, e.g. r=0.5 gives 128.0, so 128; an out-of-range float such
        // as 1.1 gives 281, which the int constructor rejects.
        this((int) (r * 255.0f + 0.5), (int) (g * 255.0f + 0.5), (int) (b * 255.0f + 0.5), (int) (a * 255.0f + 0.5));
        // Only red, green and blue are kept as floats; alpha survives only in the packed value.
        this.floatComponents = new float[3];
        this.floatComponents[0] = r;
        this.floatComponents[1] = g;
        this.floatComponents[2] = b;
    }

    public Color2(float r, float g, float b) {
        this(r, g, b, 1.0f);
    }

    public int getBlue() {
        return this.value & 255;
    }

    public int getGreen() {
        return (this.value >> 8) & 255;
    }

    /**
     * Masking after the shift keeps the result in 0–255 even when a high alpha has made the packed
     * value negative.
     */
    public int getRed() {
        return (this.value >> 16) & 255;
    }

    @Override
    public int hashCode() {
        return this.value;
    }

    public Color2(int r, int g, int b) {
        // x & 255 differs from x for any negative value or any value above 255, e.g. 256 & 255 is
        // 0.
        if ((r & 255) != r || (g & 255) != g || (b & 255) != b) {
            throw new IllegalArgumentException(MessageText.lookup("awt.109"));
        }
        // Alpha comes from the fixed mask ORed in here, not from an argument.
        this.value = ((r << 16) | ((g << 8) | b)) | -16777216;
    }

    public Color2(int r, int g, int b, int a) {
        if ((r & 255) != r || (g & 255) != g || (b & 255) != b || (a & 255) != a) {
            throw new IllegalArgumentException(MessageText.lookup("awt.109"));
        }
        this.value = ((r << 16) | ((g << 8) | b)) | (a << 24);
    }

    /**
     * Only the packed int is compared, so alpha counts but the float components do not.
     */
    public boolean equals(Object obj) {
        return (obj instanceof Color2) && ((Color2) obj).value == this.value;
    }

    public String toString() {
        return new StringBuilder(String.valueOf(getClass().getName())).append("[r=").append(getRed()).append(",g=").append(getGreen()).append(",b=").append(getBlue()).append("]").toString();
    }

    public static final Color2 ORANGE = new Color2(255, 200, 0);

    public static final Color2 WHITE = new Color2(255, 255, 255);

    public static final Color2 LIGHT_GRAY = new Color2(192, 192, 192);

    public static final Color2 GRAY = new Color2(128, 128, 128);

    public static final Color2 DARK_GRAY = new Color2(64, 64, 64);

    public static final Color2 BLACK = new Color2(0, 0, 0);

    public static final Color2 RED = new Color2(255, 0, 0);

    public static final Color2 PINK = new Color2(255, 175, 175);

    public static final Color2 YELLOW = new Color2(255, 255, 0);

    public static final Color2 GREEN = new Color2(0, 255, 0);

    public static final Color2 MAGENTA = new Color2(255, 0, 255);

    public static final Color2 CYAN = new Color2(0, 255, 255);

    public static final Color2 BLUE = new Color2(0, 0, 255);
}
