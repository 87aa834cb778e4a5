package com.talvovia.icookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;

public class MediaUtilsTest extends AppTestBase {

    @Test
    public void secondsBetweenTimestampDigits() {
        // Across a minute, an hour, a day, a month and a year.
        assertEquals(10, MediaUtils.getSecondsBetween(20240315101005L, 20240315100955L));
        assertEquals(70, MediaUtils.getSecondsBetween(20240315110010L, 20240315105900L));
        assertEquals(20, MediaUtils.getSecondsBetween(20240316000010L, 20240315235950L));
        assertEquals(86400 + 1, MediaUtils.getSecondsBetween(20240301000001L, 20240229000000L));
        assertEquals(2, MediaUtils.getSecondsBetween(20250101000001L, 20241231235959L));
        assertEquals(-10, MediaUtils.getSecondsBetween(20240315100955L, 20240315101005L));

        // 12 hours is exactly 43200 s; an unset (0) time is long past.
        assertEquals(43200, MediaUtils.getSecondsBetween(20240316063000L, 20240315183000L));
        long now = Long.parseLong(CookieUtils.timestampFormat.format(new Date()));
        assertTrue(MediaUtils.getSecondsBetween(now, 0) > 43200);
    }
}
