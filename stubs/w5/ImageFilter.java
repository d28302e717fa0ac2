/*
 * Stand-in for the GPU camera filter renderer that M_Ac was written against, which can't be had
 * here. It does the same work on the CPU, on the ARGB pixels of each preview frame.
 */
package w5;

public interface ImageFilter {
    /** Changes a frame's ARGB pixels in place. */
    void apply(int[] pixels, int width, int height);
}
