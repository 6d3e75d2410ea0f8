package unnamed;

/**
 * The name the screens and items use for ImageLoader's static fonts, images and drawing helpers:
 * all members are ImageLoader's.
 */
public final class FontUtil extends ImageLoader {
}
