/*
 * Checks the color and size classes through their public behavior. An out-of-range component must
 * throw IllegalArgumentException carrying the awt.109 message from MessageText, colors must hash
 * to packed ARGB, and sizes must compare and hash by both sides in order.
 */
package app.graphics;

import app.common.awt.internal.nls.MessageText;

import org.junit.Test;

import static org.junit.Assert.*;

public class GraphicsJobTest {

    private static void outOfRange(Runnable make) {
        try {
            make.run();
            fail("no IllegalArgumentException");
        } catch (IllegalArgumentException e) {
            // The message must match the bundle entry, not just the exception type.
            assertEquals(MessageText.lookup("awt.109"), e.getMessage());
        }
    }

    @Test
    public void readmeExample() throws Exception {
        Color2 orange = new Color2(1.0f, 0.5f, 0.0f);
        assertEquals(255, orange.getRed());
        // 0.5 × 255 = 127.5 is expected to round up to 128.
        assertEquals(128, orange.getGreen());
        assertEquals(0, orange.getBlue());
        assertEquals(new Color2(255, 128, 0), orange);
        outOfRange(() -> new Color2(256, 0, 0));
        assertEquals("Color parameter outside of expected range", MessageText.lookup("awt.109"));
        assertEquals(new Dimension(3, 4), new Dimension(3, 4));
        assertEquals(new Dimension(3, 4).hashCode(), new Dimension(3, 4).hashCode());
        Class.forName("app.graphics.misc.DimensionLong");
    }

    @Test
    public void colorPacksArgbAndChecksEveryComponent() {
        Color2 color = new Color2(0x12, 0x34, 0x56, 0x78);
        // Alpha lands in the top byte: alpha 0x78, red 0x12, green 0x34 and blue 0x56 give
        // 0x78123456, and the three-argument form takes alpha 0xFF.
        assertEquals(0x78123456, color.hashCode());
        assertEquals(0xFF123456, new Color2(0x12, 0x34, 0x56).hashCode());
        assertNotEquals(new Color2(0x12, 0x34, 0x56), color);
        // Each float is scaled by 255: 0.2 gives 51 (0x33), 0.4 gives 102 (0x66), 0.6 gives 153
        // (0x99), and 0.5 gives 127.5, rounded to 128 (0x80).
        assertEquals(0x80336699, new Color2(0.2f, 0.4f, 0.6f, 0.5f).hashCode());
        outOfRange(() -> new Color2(0, -1, 0));
        outOfRange(() -> new Color2(0, 0, 256));
        outOfRange(() -> new Color2(0, 0, 0, 256));
        outOfRange(() -> new Color2(0f, 0f, 1.01f));
        outOfRange(() -> new Color2(-0.01f, 0f, 0f));
    }

    @Test
    public void dimensionsDifferInEitherSide() {
        Dimension size = new Dimension(3, 4);
        assertNotEquals(new Dimension(4, 3), size);
        assertNotEquals(new Dimension(4, 3).hashCode(), size.hashCode());
        assertNotEquals(new Dimension(3, 5), size);
        assertNotEquals(size, "3x4");
        size.setSize(0, 0);
        assertEquals(new Dimension(), size);
    }
}
