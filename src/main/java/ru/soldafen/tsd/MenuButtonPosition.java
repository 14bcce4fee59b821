/*
 * Converts between a stored normalized position of a floating button and its pixel translations.
 * Both axes are clamped to 0..1 of the movable range, which is the container size minus the button
 * minus two margins. X is negated, so a positive norm moves the button left, and fromTranslation
 * and translationX flip the sign in opposite directions.
 */
package ru.soldafen.tsd;

/**
 * Immutable relative position of the floating page-menu button.
 * Values are horizontal and vertical norms from {@code 0.0} to {@code 1.0},
 * where horizontal {@code 0.0} is the original right edge.
 */
public final class MenuButtonPosition {
    public static final MenuButtonPosition DEFAULT = new MenuButtonPosition(0f, 0f);

    public final float x;
    public final float y;

    private MenuButtonPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static MenuButtonPosition of(float x, float y) {
        return new MenuButtonPosition(clamp(x), clamp(y));
    }

    public static MenuButtonPosition fromTranslation(float translationX,
                                                     float translationY,
                                                     int containerWidth,
                                                     int containerHeight,
                                                     int buttonSize,
                                                     int margin) {
        // Example: container 1080, button 120, margin 16 give a movable range of 928; translationX
        // −464 yields x = 0.5. A range of 0 stores 0.
        float movableX = range(containerWidth, buttonSize, margin);
        float movableY = range(containerHeight, buttonSize, margin);
        return new MenuButtonPosition(
                movableX > 0f ? clamp(-translationX / movableX) : 0f,
                movableY > 0f ? clamp(translationY / movableY) : 0f);
    }

    public float translationX(int containerWidth, int buttonSize, int margin) {
        // Returning 0 directly for x == 0 avoids producing −0f.
        return x == 0f ? 0f : -x * range(containerWidth, buttonSize, margin);
    }

    public float translationY(int containerHeight, int buttonSize, int margin) {
        return y * range(containerHeight, buttonSize, margin);
    }

    public boolean isDefault() {
        return x == 0f && y == 0f;
    }

    private static float range(int container, int button, int margin) {
        return Math.max(0, container - button - margin * 2);
    }

    private static float clamp(float value) {
        // NaN and infinities map to 0, the default edge, rather than being clamped.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, value));
    }
}
