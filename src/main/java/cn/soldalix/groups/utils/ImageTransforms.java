package cn.soldalix.groups.utils;

/**
 * Glide transformations of images.
 */
public class ImageTransforms {

    /** See {@link cn.soldalix.groups.utils.blur.BlurTransformation}. */
    public static class BlurTransformation extends cn.soldalix.groups.utils.blur.BlurTransformation {
        public BlurTransformation(int radius, int sampling) {
            super(radius, sampling);
        }
    }
}
