package io.onescape.cherish.hue;

import static org.junit.Assert.assertEquals;

import com.philips.lighting.hue.sdk.utilities.PHUtilities;

import org.junit.Test;

/** The colour maths behind the picker: ARGB to CIE xy within the lamp model's gamut. */
public class PHUtilitiesTest {
    private static void assertXY(double x, double y, int argb, String model) {
        float[] xy = PHUtilities.calculateXY(argb, model);
        assertEquals(model, x, xy[0], 1e-6);
        assertEquals(model, y, xy[1], 1e-6);
    }

    /** The reference values: red at gamut C's red corner; white and orange lie inside every gamut. */
    @Test
    public void referenceValues() {
        assertXY(0.692, 0.308, 0xFFFF0000, "LST002");
        for (String model : new String[] {"LST001", "LCT001", "LLC020", "LWB004", null}) {
            assertXY(0.3227, 0.329, 0xFFFFFFFF, model);
            assertXY(0.587, 0.358, 0xFFFF8040, model);
        }
    }

    /** Yellow lies past the red-green edge of each lamp gamut, a different point on each; other models keep the full triangle. */
    @Test
    public void gamutPerModel() {
        assertXY(0.4432, 0.5154, 0xFFFFFF00, "LST001");
        assertXY(0.4317, 0.4996, 0xFFFFFF00, "LCT001");
        assertXY(0.4334, 0.5022, 0xFFFFFF00, "LLC020");
        assertXY(0.4442, 0.5166, 0xFFFFFF00, "LWB004");
        assertXY(0.4442, 0.5166, 0xFFFFFF00, null);
    }

    /** Outside the triangle, the closest point of its edges: inside an edge, or a corner. */
    @Test
    public void clampsToTheClosestPointOfTheTriangle() {
        assertXY(0.2858, 0.2747, 0xFF00FFFF, "LCT001");
        assertXY(0.3824, 0.1601, 0xFFFF00FF, "LCT001");
        assertXY(0.674, 0.322, 0xFFFF0000, "LCT001");
        assertXY(0.214, 0.709, 0xFF00FF00, "LLC010");
        assertXY(0.153, 0.048, 0xFF0000FF, "LST002");
    }

    /** Black is (0, 0), which only the full triangle holds; a lamp gamut takes its nearest corner. */
    @Test
    public void black() {
        assertXY(0, 0, 0xFF000000, null);
        assertXY(0.139, 0.081, 0xFF000000, "LLC010");
    }

    /** Channels up to 0.04045 are linear (c / 12.92), brighter ones follow the power curve. */
    @Test
    public void inverseGamma() {
        assertXY(0.6977, 0.3018, 0xFF400100, null);
    }
}
