// Stand-in for the Philips Hue SDK's PHUtilities (not on Central): the RGB-to-xy conversion from
// Philips' public "RGB to xy" note.
package com.philips.lighting.hue.sdk.utilities;

import java.util.Arrays;
import java.util.List;

public class PHUtilities {
    private static final List<String> GAMUT_A = Arrays.asList("LLC001", "LLC005", "LLC006", "LLC007",
            "LLC010", "LLC011", "LLC012", "LLC013", "LLC014", "LST001");
    private static final List<String> GAMUT_B = Arrays.asList("LCT001", "LCT002", "LCT003", "LCT004",
            "LCT005", "LCT006", "LCT007", "LLM001");
    private static final List<String> GAMUT_C = Arrays.asList("LLC020", "LST002");

    private PHUtilities() {
    }

    /**
     * Converts an ARGB colour to CIE xy within the colour gamut of the light model, rounded to 4
     * decimals. Black gives (0, 0).
     */
    public static float[] calculateXY(int color, String model) {
        double r = inverseGamma(((color >> 16) & 0xff) / 255.0);
        double g = inverseGamma(((color >> 8) & 0xff) / 255.0);
        double b = inverseGamma((color & 0xff) / 255.0);

        // The note's Wide RGB D65 matrix.
        double bigX = r * 0.664511 + g * 0.154324 + b * 0.162028;
        double bigY = r * 0.283881 + g * 0.668433 + b * 0.047685;
        double bigZ = r * 0.000088 + g * 0.072310 + b * 0.986039;
        double sum = bigX + bigY + bigZ;
        double[] xy = sum == 0 ? new double[]{0, 0} : new double[]{bigX / sum, bigY / sum};

        double[][] gamut = gamutOf(model);
        if (!inTriangle(xy, gamut[0], gamut[1], gamut[2])) {
            double[] best = null;
            double bestDistance = Double.MAX_VALUE;
            for (int i = 0; i < 3; i++) {
                double[] p = closestOnSegment(xy, gamut[i], gamut[(i + 1) % 3]);
                double distance = Math.hypot(p[0] - xy[0], p[1] - xy[1]);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = p;
                }
            }
            xy = best;
        }
        return new float[]{round4(xy[0]), round4(xy[1])};
    }

    private static double inverseGamma(double c) {
        return c > 0.04045 ? Math.pow((c + 0.055) / 1.055, 2.4) : c / 12.92;
    }

    /**
     * Red, green and blue corners of the model's gamut; unknown models get the full triangle.
     */
    private static double[][] gamutOf(String model) {
        if (GAMUT_A.contains(model)) {
            return new double[][]{{0.703, 0.296}, {0.214, 0.709}, {0.139, 0.081}};
        } else if (GAMUT_B.contains(model)) {
            return new double[][]{{0.674, 0.322}, {0.408, 0.517}, {0.168, 0.041}};
        } else if (GAMUT_C.contains(model)) {
            return new double[][]{{0.692, 0.308}, {0.17, 0.7}, {0.153, 0.048}};
        }
        return new double[][]{{1.0, 0.0}, {0.0, 1.0}, {0.0, 0.0}};
    }

    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    /**
     * True when p is inside or on the triangle abc, whichever way its corners run.
     */
    private static boolean inTriangle(double[] p, double[] a, double[] b, double[] c) {
        double d1 = cross(a, b, p);
        double d2 = cross(b, c, p);
        double d3 = cross(c, a, p);
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }

    private static double[] closestOnSegment(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / (dx * dx + dy * dy);
        t = Math.max(0, Math.min(1, t));
        return new double[]{a[0] + t * dx, a[1] + t * dy};
    }

    private static float round4(double value) {
        return (float) (Math.round(value * 10000) / 10000.0);
    }
}
