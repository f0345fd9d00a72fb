package com.bea.wlw.runtime.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DurationTest
{
    @Test
    public void numberAndUnitWord()
    {
        assertEquals(5, new Duration("5 s").getSeconds());
        assertEquals(30, new Duration("30 seconds").getSeconds());
        assertEquals(10, new Duration("10 min").getMinutes());
        assertEquals(1, new Duration("1 hour").getHours());
        assertEquals(2, new Duration("2 days").getDays());
        assertEquals(3, new Duration("3 months").getMonths());
        assertEquals(1, new Duration("1 year").getYears());
    }

    @Test
    public void xmlDurationWithOrWithoutP()
    {
        Duration d = new Duration("P1Y2M3DT4H5M6S");
        assertEquals("1Y2M3DT4H5M6S", d.toString());
        assertEquals(1, d.getYears());
        assertEquals(2, d.getMonths());
        assertEquals(3, d.getDays());
        assertEquals(4, d.getHours());
        assertEquals(5, d.getMinutes());
        assertEquals(6, d.getSeconds());
        assertEquals("1Y2DT3H", new Duration("1Y2DT3H").toString());
        assertEquals(5, new Duration("PT5S").getSeconds());
        assertEquals("T5S", new Duration("PT5S").toString());
    }

    @Test
    public void secondsAreSpreadOverFields()
    {
        // 93784 = 86400 + 2 × 3600 + 3 × 60 + 4, so every field above seconds is filled before the
        // remainder.
        Duration d = new Duration(93784L); // 1 day, 2 hours, 3 minutes, 4 seconds
        assertEquals("1DT2H3M4S", d.toString());
        // Zero still prints a time part rather than an empty string.
        assertEquals("T0S", new Duration(0L).toString());
        // Printing and parsing back gives the same seconds; the reference date may be null here
        // because the value holds no months or years.
        assertEquals(93784L, new Duration(d.toString()).convertToSeconds(null));
    }

    @Test
    public void computeDateAddsMonthsAndYearsByCalendar()
    {
        // 2023 is not a leap year, so a month from January 31 is clamped to February 28.
        Date jan31 = new GregorianCalendar(2023, Calendar.JANUARY, 31, 12, 0, 0).getTime();
        assertEquals(new GregorianCalendar(2023, Calendar.FEBRUARY, 28, 12, 0, 0).getTime(),
                     new Duration("1 month").computeDate(jan31));
        Date leapDay = new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 0, 0, 0).getTime();
        // A year from a leap day clamps to February 28, then the 30 seconds are added.
        assertEquals(new GregorianCalendar(2025, Calendar.FEBRUARY, 28, 0, 0, 30).getTime(),
                     new Duration("P1YT30S").computeDate(leapDay));
        Date feb1 = new GregorianCalendar(2023, Calendar.FEBRUARY, 1, 0, 0, 0).getTime();
        // A month's length comes from the reference date: February 2023 gives 28 × 86400 =
        // 2,419,200 seconds.
        assertEquals(28L * 24 * 3600, new Duration("P1M").convertToSeconds(feb1));
    }

    @Test
    public void badTextIsRejected()
    {
        // Empty text, text with no number or no unit, negative or fractional amounts, unknown
        // units and null all fail with IllegalArgumentException.
        for (String text : new String[] {"", "soon", "x", "5", "P", "PT", "1Y2", "-5 s", "5 fortnights", "P1.5S", null})
        {
            try
            {
                new Duration(text);
                fail("accepted " + text);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }
}
