package com.bea.wlw.runtime.core.util;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time in years, months, days, hours, minutes and seconds.
 * It is read either as a number and a unit word ("5 s", "30 seconds", "1 hour", "2 days")
 * or as an XML duration with or without the leading P ("1Y2DT3H", "PT5S", "P1Y2M3DT4H5M6S").
 */
public class Duration
{
    // A number, some white space, and a unit word such as "s", "min", "hours".
    private static final Pattern UNIT_FORM = Pattern.compile("(\\d+)\\s+([a-zA-Z]+)");

    // An XML duration; the designators are upper case, so "1M" is a month and "T1M" a minute.
    private static final Pattern XML_FORM = Pattern.compile(
        "P?(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private int _years;
    private int _months;
    private int _days;
    private int _hours;
    private int _minutes;
    private int _seconds;

    /**
     * Parses the text; IllegalArgumentException if it is neither form.
     */
    public Duration(String text)
    {
        // Null reads as the empty string. That matches neither form with a field, so it throws.
        String s = (text == null) ? "" : text.trim();
        Matcher unit = UNIT_FORM.matcher(s);
        Matcher xml = XML_FORM.matcher(s);
        // The unit form is tried first. Its required white space keeps "5 s" from ever being an
        // XML duration.
        if (unit.matches())
        {
            // Unit words are compared in lower case, so "5 S" and "2 Hours" are accepted.
            setUnit(toInt(unit.group(1), text), unit.group(2).toLowerCase(), text);
        }
        else if (xml.matches() && hasFields(xml))
        {
            _years = toInt(xml.group(1), text);
            _months = toInt(xml.group(2), text);
            _days = toInt(xml.group(3), text);
            // Group 4 is the whole T part, so the time fields are groups 5 to 7.
            _hours = toInt(xml.group(5), text);
            _minutes = toInt(xml.group(6), text);
            _seconds = toInt(xml.group(7), text);
        }
        else
        {
            throw new IllegalArgumentException("Not a duration: \"" + text + "\"");
        }
    }

    /**
     * A duration of the given number of seconds, spread over days, hours, minutes and seconds.
     */
    public Duration(long seconds)
    {
        if (seconds < 0)
            throw new IllegalArgumentException("A duration cannot be negative: " + seconds);
        // Example: 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second. Years and months stay
        // zero. toIntExact throws ArithmeticException if the days do not fit an int.
        _days = Math.toIntExact(seconds / 86400);
        _hours = (int) (seconds % 86400 / 3600);
        _minutes = (int) (seconds % 3600 / 60);
        _seconds = (int) (seconds % 60);
    }

    public int getYears()
    {
        return _years;
    }

    public int getMonths()
    {
        return _months;
    }

    public int getDays()
    {
        return _days;
    }

    public int getHours()
    {
        return _hours;
    }

    public int getMinutes()
    {
        return _minutes;
    }

    public int getSeconds()
    {
        return _seconds;
    }

    /**
     * Returns the date this duration after from, adding years and months by the calendar.
     */
    public Date computeDate(Date from)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(from);
        // Years and months are added by the calendar, so one month from 31 January lands on the
        // last day of February.
        cal.add(Calendar.YEAR, _years);
        cal.add(Calendar.MONTH, _months);
        cal.add(Calendar.DAY_OF_MONTH, _days);
        cal.add(Calendar.HOUR_OF_DAY, _hours);
        cal.add(Calendar.MINUTE, _minutes);
        cal.add(Calendar.SECOND, _seconds);
        return cal.getTime();
    }

    /**
     * Returns the number of seconds from from (null meaning now) to the date this duration later.
     */
    public long convertToSeconds(Date from)
    {
        Date start = (from == null) ? new Date() : from;
        // The result depends on from: "1 month" from 1 February is 28 or 29 days. Integer division
        // drops any part second.
        return (computeDate(start).getTime() - start.getTime()) / 1000;
    }

    /**
     * Returns the XML duration without its leading P, e.g. "1Y2DT3H" or "T5S".
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if (_years != 0)
            sb.append(_years).append('Y');
        if (_months != 0)
            sb.append(_months).append('M');
        if (_days != 0)
            sb.append(_days).append('D');
        // A zero duration still writes "T0S". The text is then never empty and parses back.
        if (_hours != 0 || _minutes != 0 || _seconds != 0 || sb.length() == 0)
        {
            sb.append('T');
            if (_hours != 0)
                sb.append(_hours).append('H');
            if (_minutes != 0)
                sb.append(_minutes).append('M');
            // Seconds are written when hours and minutes are both zero, so the T is never left
            // bare.
            if (_seconds != 0 || (_hours == 0 && _minutes == 0))
                sb.append(_seconds).append('S');
        }
        return sb.toString();
    }

    private void setUnit(int n, String unit, String text)
    {
        switch (unit)
        {
            case "s": case "sec": case "second": case "seconds":
                _seconds = n;
                break;
            // Here "m" is minutes. In the XML form a bare M is months.
            case "m": case "min": case "minute": case "minutes":
                _minutes = n;
                break;
            case "h": case "hour": case "hours":
                _hours = n;
                break;
            case "d": case "day": case "days":
                _days = n;
                break;
            case "month": case "months":
                _months = n;
                break;
            case "year": case "years":
                _years = n;
                break;
            default:
                throw new IllegalArgumentException("Unknown unit in duration: \"" + text + "\"");
        }
    }

    // At least one number, and a T only when a time field follows it.
    private static boolean hasFields(Matcher xml)
    {
        boolean time = xml.group(5) != null || xml.group(6) != null || xml.group(7) != null;
        // A T with no time field after it, as in "1DT", is refused.
        if (xml.group(4) != null)
            return time;
        return xml.group(1) != null || xml.group(2) != null || xml.group(3) != null;
    }

    private static int toInt(String digits, String text)
    {
        if (digits == null)
            return 0;
        try
        {
            return Integer.parseInt(digits);
        }
        catch (NumberFormatException e)
        {
            // The patterns allow any number of digits, so a value above Integer.MAX_VALUE ends up
            // here.
            throw new IllegalArgumentException("Duration field too large: \"" + text + "\"", e);
        }
    }
}
