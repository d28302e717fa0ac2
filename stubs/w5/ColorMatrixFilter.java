/*
 * Stand-in for the GPU camera filter renderer that M_Ac was written against, which can't be had
 * here. It does the same work on the CPU, on the ARGB pixels of each preview frame.
 */
package w5;

import android.opengl.Matrix;

/** Shows the frame transformed about its centre by a 4x4 android.opengl.Matrix (x and y only). */
public class ColorMatrixFilter implements ImageFilter {
    private final float[] matrix = new float[16];

    public ColorMatrixFilter() {
        Matrix.setIdentityM(matrix, 0);
    }

    public void setMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, this.matrix, 0, 16);
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        float a = matrix[0], b = matrix[4], c = matrix[1], d = matrix[5];
        float determinant = a * d - b * c;
        int[] source = pixels.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each shown point, in -1..1 about the centre, takes the source point that the
                // matrix moves onto it.
                float u = (x + 0.5f) * 2 / width - 1 - matrix[12];
                float v = (y + 0.5f) * 2 / height - 1 - matrix[13];
                int sourceX = (int) Math.floor(((d * u - b * v) / determinant + 1) * width / 2);
                int sourceY = (int) Math.floor(((a * v - c * u) / determinant + 1) * height / 2);
                boolean inside = sourceX >= 0 && sourceX < width && sourceY >= 0 && sourceY < height;
                pixels[y * width + x] = inside ? source[sourceY * width + sourceX] : 0xFF000000;
            }
        }
    }
}
