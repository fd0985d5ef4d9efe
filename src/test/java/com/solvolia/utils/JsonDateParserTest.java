/*
 * Checks that toString writes UTC with milliseconds, and that parse reads each stored or received
 * form back to the same instant. Unreadable text must throw ParseException.
 */
package com.solvolia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JsonDateParserTest {
    private static final Date INSTANT = new Date(1781619845123L);   // 2026-06-16 14:24:05.123 UTC

    /**
     * Formats in the default zone, the one the test sets, as local times are written.
     */
    private static String local(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    @Test
    public void everyStoredOrReceivedFormReadsBackToItsInstant() throws ParseException {
        // New York is off from UTC, so any local form read as UTC by mistake would land on the
        // wrong instant. setDefault(null) in finally restores the system zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("2026-06-16T14:24:05.123Z", JsonDateParser.toString(INSTANT));
            assertEquals(INSTANT, JsonDateParser.parse(JsonDateParser.toString(INSTANT)));
            assertEquals(INSTANT, JsonDateParser.parse("2026-06-16T14:24:05.123+0000"));   // the Log table's form
            assertEquals(INSTANT, JsonDateParser.parse(local("yyyy-MM-dd HH:mm:ss.SSS", INSTANT)));   // dateToYmdhmsfString
            assertEquals(INSTANT, JsonDateParser.parse("/Date(1781619845123)/"));
            // A plain date is read as local midnight. The expected value is built the same way, in
            // the same default zone.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-16"), JsonDateParser.parse("2026-06-16"));
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-16"), JsonDateParser.parse("06-16-2026"));   // Registration's
        } finally {
            TimeZone.setDefault(null);
        }
    }

    @Test
    public void unreadableTextIsAParseException() {
        // Each fails for its own reason. Empty text and words match no pattern. 2026-13-45 has an
        // out-of-range month and day that non-lenient parsing rejects. Slash-separated text
        // matches no pattern.
        for (String text : new String[] { "", "tomorrow", "2026-13-45", "16/06/2026" }) {
            try {
                JsonDateParser.parse(text);
                fail(text);
            } catch (ParseException expected) {
            }
        }
    }
}
