package ru.soldafen.tsd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Produces a bounded textual diagnosis of an action and its extras.
 */
public final class ScanDiagnostics {
    public static final int MAX_EXTRAS = 32;
    public static final int MAX_VALUE_UNITS = 2048;
    public static final int MAX_REPORT_LENGTH = 128 * 1024;

    private static final int MAX_LABEL_UNITS = 256;
    private static final String REPORT_TRUNCATED =
            "\n[Отчёт сокращён: достигнут предел размера. Остальные значения не показаны.]\n";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ScanDiagnostics() { }

    public static String describe(String action, Map<String, Object> extras) {
        StringBuilder report = new StringBuilder();
        report.append("Action: ").append(action == null ? "null" : visible(action, MAX_LABEL_UNITS)).append('\n');
        report.append("Реальный GS = ASCII 29 / 0x1D / U+001D: <GS>\n");
        report.append("Позиции считаются с 1; для String — в единицах UTF-16.\n");

        if (extras == null) {
            report.append("Extras: отсутствуют (null).\n");
            return report.toString();
        }

        report.append("Extras: ").append(extras.size()).append('\n');
        List<Map.Entry<String, Object>> selected = new ArrayList<>();
        // Entries are taken in the map's own iteration order; the same selected list drives the
        // later sections, so the summary and the detail cover the same extras.
        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            if (selected.size() == MAX_EXTRAS) {
                break;
            }
            selected.add(entry);
            report.append(" • ").append(label(entry.getKey())).append(" : ").append(type(entry.getValue())).append('\n');
        }
        if (extras.size() > selected.size()) {
            report.append("[Показаны первые ").append(selected.size()).append(" extras из ")
                    .append(extras.size()).append("; остальные поля не анализировались.]\n");
        }

        for (Map.Entry<String, Object> entry : selected) {
            StringBuilder section = new StringBuilder();
            section.append("\n--- ").append(label(entry.getKey())).append(" ---\n");
            describeValue(section, entry.getValue());

            // Room for the truncation notice is reserved. If the report holds 131000 characters
            // and the notice is N characters, then 72 − N characters of the next section fit; a
            // longer section is cut there, the notice is appended, and the remaining extras are
            // skipped.
            int available = MAX_REPORT_LENGTH - REPORT_TRUNCATED.length() - report.length();
            if (section.length() <= available) {
                report.append(section);
                continue;
            }
            if (available > 0) {
                report.append(section, 0, available);
            }
            report.append(REPORT_TRUNCATED);
            break;
        }
        return report.toString();
    }

    private static void describeValue(StringBuilder out, Object value) {
        if (value instanceof String) {
            String text = (String) value;
            // GS positions and hex cover only the first 2048 units; truncation reports the cut.
            int shown = Math.min(text.length(), MAX_VALUE_UNITS);
            out.append("String; длина UTF-16: ").append(text.length()).append('\n');
            out.append("Текст: \"").append(visible(text, MAX_VALUE_UNITS)).append("\"\n");
            out.append("GS: ").append(positions(text, null, shown)).append('\n');
            out.append("UTF-16 HEX:");
            for (int i = 0; i < shown; i++) {
                out.append(' ');
                // Each UTF-16 unit is printed as 4 hex digits, so a surrogate pair shows as two
                // codes.
                hex(out, text.charAt(i), 4);
            }
            out.append('\n');
            truncation(out, text.length(), shown);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            int shown = Math.min(bytes.length, MAX_VALUE_UNITS);
            out.append("byte[]; длина: ").append(bytes.length).append(" байт\n");
            out.append("GS (0x1D): ").append(positions(null, bytes, shown)).append('\n');
            out.append("HEX:");
            for (int i = 0; i < shown; i++) {
                out.append(' ');
                // Masking removes sign extension, so byte −1 prints FF instead of a negative
                // value.
                hex(out, bytes[i] & 0xff, 2);
            }
            out.append("\nБайты не декодировались в строку.\n");
            truncation(out, bytes.length, shown);
        } else if (value instanceof int[]) {
            int[] values = (int[]) value;
            int shown = Math.min(values.length, MAX_VALUE_UNITS);
            out.append("int[]; длина: ").append(values.length).append(" элементов\n");
            out.append("Значения:");
            for (int i = 0; i < shown; i++) {
                out.append(' ').append(values[i]);
            }
            out.append("\nЭлементы int[] не интерпретируются как байты или символы.\n");
            truncation(out, values.length, shown);
        } else if (value == null) {
            out.append("null\n");
        } else if (value instanceof Boolean || value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long || value instanceof Float
                || value instanceof Double) {
            // Boxed primitives print their class name followed by their toString value.
            out.append(type(value)).append(": ").append(value).append('\n');
        } else if (value instanceof Character) {
            out.append("Character: ").append(visible(String.valueOf(value), 1)).append('\n');
        } else {
            out.append("Тип: ").append(type(value))
                    .append("; значение не преобразуется в текст.\n");
        }
    }

    private static String visible(String value, int maxUnits) {
        StringBuilder out = new StringBuilder();
        int shown = Math.min(value.length(), maxUnits);
        for (int i = 0; i < shown; i++) {
            char c = value.charAt(i);
            int type = Character.getType(c);
            if (c == '\u001D') {
                out.append("<GS>");
            } else if (c == '\\') {
                out.append("\\\\");
            } else if (c == '"') {
                out.append("\\\"");
            } else if (Character.isHighSurrogate(c) && i + 1 < shown
                    && Character.isLowSurrogate(value.charAt(i + 1))) {
                out.append(c).append(value.charAt(++i));
            } else if (c == '<' || Character.isISOControl(c) || Character.isSurrogate(c)
                    || type == Character.FORMAT || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR) {
                out.append("\\u");
                hex(out, c, 4);
            } else {
                out.append(c);
            }
        }
        if (value.length() > shown) {
            out.append(" [текст сокращён]");
        }
        return out.toString();
    }

    /**
     * Exactly one of text and bytes is expected to be non-null. Example: "A", GS, "B", GS yields a
     * count of 2 at positions 2 and 4.
     */
    private static String positions(String text, byte[] bytes, int shown) {
        int count = 0;
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < shown; i++) {
            int unit = text != null ? text.charAt(i) : bytes[i] & 0xff;
            if (unit != 0x1D) {
                continue;
            }
            count++;
            if (count > 1) {
                value.append(", ");
            }
            value.append(i + 1);
        }
        return count + "; позиции (с 1): " + (count == 0 ? "нет" : value.toString());
    }

    /**
     * Adds nothing when the whole value was shown.
     */
    private static void truncation(StringBuilder out, int total, int shown) {
        if (total <= shown) {
            return;
        }
        out.append("[Показаны первые ").append(shown).append(" из ").append(total)
                .append(" единиц. GS и HEX проверены только в этом фрагменте; ")
                .append("остаток не анализировался.]\n");
    }

    private static String label(String key) {
        return key == null ? "null" : visible(key, MAX_LABEL_UNITS);
    }

    private static String type(Object value) {
        if (value == null) {
            return "null";
        }
        // Arrays get short names, because getClass().getName() returns JVM descriptors such as
        // "[B".
        if (value instanceof byte[]) {
            return "byte[]";
        }
        if (value instanceof int[]) {
            return "int[]";
        }
        return visible(value.getClass().getName(), MAX_LABEL_UNITS);
    }

    /**
     * Emits the lowest digits nibbles from the highest down. Example: 0x1D with 4 digits shifts by
     * 12, 8, 4 and 0 and gives "001D".
     */
    private static void hex(StringBuilder out, int value, int digits) {
        for (int i = (digits - 1) * 4; i >= 0; i -= 4) {
            out.append(HEX[(value >>> i) & 0x0F]);
        }
    }
}
