/*
 * Checks the menu button's stored place, kept as fractions of the range it can move in, against
 * translations in pixels, including clamping and inputs that are not finite numbers.
 */
package ru.soldafen.tsd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuButtonPositionTest {
    @Test
    public void translationsRoundTripWithinTheMovableRangeAndAreClampedOutsideIt() {
        // With width 1080, button 120 and margin 16 the range is 1080 - 120 - 2·16 = 928, and -464
        // / 928 gives x 0.5; height 1000 gives 848, and 212 / 848 gives y 0.25.
        MenuButtonPosition middle = MenuButtonPosition.fromTranslation(-464f, 212f, 1080, 1000, 120, 16);
        assertEquals(0.5f, middle.x, 1e-6f);
        assertEquals(0.25f, middle.y, 1e-6f);
        assertEquals(-464f, middle.translationX(1080, 120, 16), 1e-3f);
        assertEquals(212f, middle.translationY(1000, 120, 16), 1e-3f);
        // The same place in a wider container keeps its share of the range.
        assertEquals(-732f, middle.translationX(1616, 120, 16), 1e-3f);

        // A rightward x below zero is clamped to 0 and a y far past the range to 1.
        MenuButtonPosition beyond = MenuButtonPosition.fromTranslation(50f, 5000f, 1080, 1000, 120, 16);
        assertEquals(0f, beyond.x, 0f);
        assertEquals(1f, beyond.y, 0f);
        // A container smaller than button plus margins leaves no range, so both fractions are 0.
        MenuButtonPosition noRange = MenuButtonPosition.fromTranslation(-40f, 40f, 100, 100, 120, 16);
        assertEquals(0f, noRange.x, 0f);
        assertEquals(0f, noRange.y, 0f);
        // Values that are not finite become 0, even positive infinity.
        MenuButtonPosition broken = MenuButtonPosition.of(Float.NaN, Float.POSITIVE_INFINITY);
        assertEquals(0f, broken.x, 0f);
        assertEquals(0f, broken.y, 0f);
    }
}
