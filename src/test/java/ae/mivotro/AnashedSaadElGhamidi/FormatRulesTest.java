/*
 * Checks DateParser and TimeFormatter on fixed inputs. RFC 822 and ISO 8601 feed dates map to the
 * same instant and anything else parses to null. Durations format as m:ss below an hour and as
 * h:mm:ss from an hour up.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The date and time rules the episode screens show their tracks with.
 */
public class FormatRulesTest {

    @Test
    public void feedDatesParseAsRfc822OrIso8601AndOthersGiveNull() {
        long t = 1700000000000L; // 2023-11-14T22:13:20Z
        assertEquals(t, DateParser.parse("Tue, 14 Nov 2023 22:13:20 +0000").getTime());
        assertEquals(t, DateParser.parse("Tue, 14 Nov 2023 22:13:20 GMT").getTime());
        // With no seconds in the string, the 20 s of the reference instant are lost, so it parses
        // 20000 ms earlier; +0100 moves 23:13 back one hour.
        assertEquals(t - 20000, DateParser.parse("14 Nov 2023 23:13 +0100").getTime());
        assertEquals(t, DateParser.parse("2023-11-15T00:13:20+02:00").getTime());
        assertNotNull(DateParser.parse("2023-11-14"));
        assertNull(DateParser.parse("last Tuesday"));
        assertNull(DateParser.parse("2023-11-14 and more"));
    }

    @Test
    public void timesSwitchToHoursFromOneHourUp() {
        // Negative times show as 0:00, and 5999 ms truncates to 5 s. formatDuration takes seconds:
        // 3665 s is 1 h, 1 min and 5 s.
        assertEquals("0:00", TimeFormatter.formatTime(-1));
        assertEquals("0:05", TimeFormatter.formatTime(5999));
        assertEquals("59:59", TimeFormatter.formatTime(3599000));
        assertEquals("1:00:00", TimeFormatter.formatTime(3600000));
        assertEquals("1:01:05", TimeFormatter.formatDuration(3665));
    }
}
