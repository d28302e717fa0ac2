/*
 * Stand-in for the GPU camera filter renderer that M_Ac was written against, which can't be had
 * here. It does the same work on the CPU, on the ARGB pixels of each preview frame.
 */
package w5;

/** Moves each colour away from its grey: 0 gives grey, 1 leaves it, 2 doubles the distance. */
public class SaturationFilter implements ImageFilter {
    private float saturation;

    public SaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int red = (pixel >> 16) & 0xFF, green = (pixel >> 8) & 0xFF, blue = pixel & 0xFF;
            float grey = 0.2125f * red + 0.7154f * green + 0.0721f * blue;
            pixels[i] = ExposureFilter.argb(pixel >>> 24, grey + (red - grey) * saturation,
                    grey + (green - grey) * saturation, grey + (blue - grey) * saturation);
        }
    }
}
