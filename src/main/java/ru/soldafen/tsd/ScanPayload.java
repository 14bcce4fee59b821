/*
 * Maps each accepted scanner broadcast action to the extra key that carries its barcode text, and
 * screens that extra so only a non-empty string within the length cap is passed on.
 */
package ru.soldafen.tsd;

public final class ScanPayload {
    /**
     * Cap in chars, 16384; a 16385-char scan fails validate.
     */
    public static final int MAX_LENGTH = 16 * 1024;

    public static final String ACTION_SOLDAFEN = "ru.soldafen.tsd.SCAN";
    public static final String ACTION_MINDEO = "com.android.scanner.broadcast";
    public static final String ACTION_UROVO = "android.intent.ACTION_DECODE_DATA";
    public static final String ACTION_MINDEO_COMPAT = "SCAN_DATA_BARCODE";

    private ScanPayload() {}

    public static String[] actions() {
        return new String[] {
                ACTION_SOLDAFEN,
                ACTION_MINDEO,
                ACTION_UROVO,
                ACTION_MINDEO_COMPAT
        };
    }

    /**
     * Returns null for any action missing from actions(), which callers treat as not a scan.
     */
    public static String extraForAction(String action) {
        if (ACTION_SOLDAFEN.equals(action)) return "com.symbol.datawedge.data_string";
        if (ACTION_MINDEO.equals(action)) return "scandata";
        if (ACTION_UROVO.equals(action)) return "barcode_string";
        if (ACTION_MINDEO_COMPAT.equals(action)) return "SCAN_DATA_BAROCDE_VALUE";
        return null;
    }

    /**
     * Non-strings, empty text and text over MAX_LENGTH all yield null.
     */
    public static String validate(Object value) {
        if (!(value instanceof String)) return null;
        String text = (String) value;
        if (text.length() == 0 || text.length() > MAX_LENGTH) return null;
        return text;
    }
}
