package com.mivorio.dev587431.app639036;

/**
 * Largest bitmap size the hardware canvas takes, as MaxTextureSizeLinearLayout last measured it.
 */
final class TextureSizeLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;

    private TextureSizeLimits() {
    }
}
