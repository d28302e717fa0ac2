package e5;

import w5.ImageFilter;

/**
 * Colours each pixel by a colour (RGBA in 0..1) in proportion to the pixel's brightness, mixed
 * with the original by intensity (1 = the tint alone).
 */
public class TintFilter implements ImageFilter {
    private final float intensity;
    private final float[] color;

    public TintFilter(float intensity, float[] color) {
        this.intensity = intensity;
        this.color = color;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Alpha is kept as it was.
            int result = pixel & 0xFF000000;
            // Rec. 709 luma weights, giving 0..1: white is 1, black 0.
            float brightness = (0.2125f * ((pixel >> 16) & 0xFF) + 0.7154f * ((pixel >> 8) & 0xFF) + 0.0721f * (pixel & 0xFF)) / 255f;
            for (int part = 0; part < 3; part++) {
                // Part 0 is red (shift 16), 1 green (8), 2 blue (0), indexing color the same way.
                int shift = 16 - 8 * part;
                float original = (pixel >> shift) & 0xFF;
                float tinted = brightness * color[part] * 255f;
                // E.g. original 100, tinted 200, intensity 0.5 gives 150. Colour and intensity in
                // 0..1 keep each part in 0..255.
                result |= Math.round(original + (tinted - original) * intensity) << shift;
            }
            pixels[i] = result;
        }
    }
}
