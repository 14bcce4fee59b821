/*
 * Checks the rules for scanner data: a payload must be a non-empty string within MAX_LENGTH, and a
 * broadcast action maps to its extra name. It also checks that the diagnostics report shows hidden
 * separators, hex codes and bounded content.
 */
package ru.soldafen.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ScanRulesTest {
    @Test
    public void payloadIsANonEmptyStringOfAtMost16KiB() {
        String longest = "7".repeat(ScanPayload.MAX_LENGTH);
        // Exactly MAX_LENGTH characters is accepted and one more is refused.
        assertEquals(longest, ScanPayload.validate(longest));
        assertNull(ScanPayload.validate(longest + "7"));
        assertNull(ScanPayload.validate(""));
        // Only strings count as payloads: a byte array is refused.
        assertNull(ScanPayload.validate(new byte[] { 0x37 }));
        assertEquals("scandata", ScanPayload.extraForAction(ScanPayload.ACTION_MINDEO));
        assertNull(ScanPayload.extraForAction("other.ACTION"));
    }

    @Test
    public void reportShowsGroupSeparatorsAndTheBytesOfEachValue() {
        Map<String, Object> extras = new LinkedHashMap<>();
        // Positions count from 1: in "A<GS>B<GS>" the separators are at 2 and 4.
        extras.put("scandata", "A\u001DB\u001D");
        // A byte array is shown as hex bytes, with its own GS count.
        extras.put("raw", new byte[] { 0x41, 0x1D, (byte) 0xFF });
        // A value of another type is shown with its class name.
        extras.put("length", 4);
        String report = ScanDiagnostics.describe("com.android.scanner.broadcast", extras);

        assertTrue(report.contains("Текст: \"A<GS>B<GS>\"\nGS: 2; позиции (с 1): 2, 4\n"
                + "UTF-16 HEX: 0041 001D 0042 001D\n"));
        assertTrue(report.contains("GS (0x1D): 1; позиции (с 1): 2\nHEX: 41 1D FF\n"));
        assertTrue(report.contains("java.lang.Integer: 4\n"));
        // Null extras still give a report ending with a line that says so.
        assertTrue(ScanDiagnostics.describe("a", null).endsWith("Extras: отсутствуют (null).\n"));
    }

    @Test
    public void reportIsBoundedInExtrasValuesAndTotalLength() {
        Map<String, Object> extras = new LinkedHashMap<>();
        // 40 extras of 3000 characters each exceed every limit: the count of extras, the length of
        // each value and the report's total length.
        for (int i = 0; i < 40; i++) extras.put("extra" + i, "x".repeat(3000));
        String report = ScanDiagnostics.describe("a", extras);

        assertTrue(report.contains("[Показаны первые 32 extras из 40;"));
        assertTrue(report.contains("[Показаны первые 2048 из 3000 единиц."));
        assertTrue(report.length() <= ScanDiagnostics.MAX_REPORT_LENGTH);
        assertTrue(report.endsWith("Остальные значения не показаны.]\n"));
    }
}
