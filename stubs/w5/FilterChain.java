/*
 * Stand-in for the GPU camera filter renderer that M_Ac was written against, which can't be had
 * here. It does the same work on the CPU, on the ARGB pixels of each preview frame.
 */
package w5;

import java.util.List;

public class FilterChain implements ImageFilter {
    private final List<ImageFilter> filters;

    public FilterChain(List<ImageFilter> filters) {
        this.filters = filters;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        for (ImageFilter filter : filters) {
            filter.apply(pixels, width, height);
        }
    }
}
