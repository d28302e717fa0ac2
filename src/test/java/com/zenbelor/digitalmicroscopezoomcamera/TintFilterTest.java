package com.zenbelor.digitalmicroscopezoomcamera;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import e5.TintFilter;

public class TintFilterTest {
    @Test
    public void colouringFollowsBrightnessAndMixesByIntensity() {
        int[] pixels = {0xFFFFFFFF, 0xFF000000, 0x8000FF00};
        // White gives the colour itself: 0.8235294 × 255 = 210 = 0xD2. Green has 0.7154 × 255 ≈
        // 182 = 0xB6 of the light, × 0.8235 ≈ 150 = 0x96. Alpha is kept.
        new TintFilter(1f, new float[]{1f, 0.8235294f, 0f, 1f}).apply(pixels, 3, 1);
        // White gives the colour itself, black stays black, pure green has 0.7154 of the light.
        assertArrayEquals(new int[]{0xFFFFD200, 0xFF000000, 0x80B69600}, pixels);

        int[] half = {0xFF0000FF};
        // Pure blue has 0.0721 × 255 ≈ 18 of the light, tinted red. Half of that mixed with half
        // of the original gives red 9 and blue 128 (0x80).
        new TintFilter(0.5f, new float[]{1f, 0f, 0f, 1f}).apply(half, 1, 1);
        assertArrayEquals(new int[]{0xFF090080}, half);
    }
}
