/*
 * Stand-in for the GPU camera filter renderer that M_Ac was written against, which can't be had
 * here. It does the same work on the CPU, on the ARGB pixels of each preview frame.
 */
package w5;

/** Multiplies the brightness by 2 to the power of the exposure. */
public class ExposureFilter implements ImageFilter {
    private float exposure;

    public ExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        float factor = (float) Math.pow(2, exposure);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            pixels[i] = argb(pixel >>> 24, ((pixel >> 16) & 0xFF) * factor, ((pixel >> 8) & 0xFF) * factor, (pixel & 0xFF) * factor);
        }
    }

    /** Packs colour parts, each clamped to 0..255. */
    static int argb(int alpha, float red, float green, float blue) {
        return alpha << 24 | clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
