/*
 * Checks MeetingInput against a fixed clock. start turns a Beijing date and time into an Instant
 * that must be after now and no more than seven days ahead. display renders stored start strings.
 * recipients normalises a list of usernames.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.*;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import org.junit.Test;

public class MeetingInputTest {
    static final Instant NOW = Instant.parse("2025-01-01T00:00:00Z"); // 08:00 in Beijing

    @Test public void startIsBeijingTimeWithinSevenDays() {
        // 09:30 in Beijing (UTC+8) is 01:30Z. Exactly now + 604,800 s (7 × 86,400) is accepted,
        // while now itself and one minute past seven days are refused.
        assertEquals(Instant.parse("2025-01-01T01:30:00Z"), MeetingInput.start(LocalDate.of(2025, 1, 1), LocalTime.of(9, 30), NOW));
        assertEquals(NOW.plusSeconds(604_800), MeetingInput.start(LocalDate.of(2025, 1, 8), LocalTime.of(8, 0), NOW));
        assertThrows(IllegalArgumentException.class, () -> MeetingInput.start(LocalDate.of(2025, 1, 1), LocalTime.of(8, 0), NOW));
        assertThrows(IllegalArgumentException.class, () -> MeetingInput.start(LocalDate.of(2025, 1, 8), LocalTime.of(8, 1), NOW));
    }

    @Test public void display() {
        // An empty or null start means the meeting starts now. A string that cannot be parsed
        // shows that the time needs refreshing.
        assertEquals("现在开始", MeetingInput.display(""));
        assertEquals("现在开始", MeetingInput.display(null));
        assertEquals("2025-01-01 09:30（北京时间）", MeetingInput.display("2025-01-01T01:30:00Z"));
        assertEquals("预约时间待刷新", MeetingInput.display("tomorrow"));
    }

    @Test public void recipients() {
        // Names are trimmed, lowercased and split on commas, full-width commas and whitespace.
        // Duplicates collapse, and first-seen order is kept.
        assertEquals("ann,bob,carl", MeetingInput.recipients(" Ann, ann，bob\n\tCARL "));
        StringBuilder twenty = new StringBuilder();
        // Each pair u0,U0 differs only in case, so 40 names give 20 recipients. A 21st name is
        // refused, as are a blank list and 2001-character input.
        for (int i = 0; i < 20; i++) twenty.append("u").append(i).append(",U").append(i).append(' ');
        assertEquals(20, MeetingInput.recipients(twenty.toString()).split(",").length);
        for (String bad : new String[]{null, " ,， ", twenty + "u20", "a".repeat(2001)})
            assertThrows(IllegalArgumentException.class, () -> MeetingInput.recipients(bad));
    }
}
