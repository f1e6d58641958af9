/*
 * Checks the date helpers of the Model singleton against dates built relative to now. day formats
 * today plus an offset as dd/MM/yyyy, the form the helpers take, so the today, yesterday and
 * tomorrow labels stay right whatever day the tests run. The tests cover the named days, the long
 * French date, round trips between Date and the date and time strings, and isSameDay.
 */
package com.torlano.tatouvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlano.tatouvu.model.Model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The date and time helpers of Model that the lists and details show (critiques, bookings,
 * representations of a day).
 */
public class DateFormatTest extends AppTestCase {

    private static Model model() {
        // The Model is obtained through getInstance with the application context.
        return Model.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Today's date moved by days, as the server writes it (dd/MM/yyyy). */
    private static String day(int days) {
        // Calendar.add rolls over months and years, e.g. adding 1 on 31 December gives 01/01 of
        // the next year.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Locale.ROOT keeps the output independent of the device locale.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(c.getTime());
    }

    @Test
    public void dateAndTimeNamesTodayYesterdayTomorrowOrTheDate() {
        Model model = model();
        assertEquals("Aujourd'hui à 20h30", model.formattedDateStringFromDateHeure(day(0), "20h30"));
        assertEquals("Hier à 20h30", model.formattedDateStringFromDateHeure(day(-1), "20h30"));
        assertEquals("Demain à 20h30", model.formattedDateStringFromDateHeure(day(1), "20h30"));
        // Two days back is outside the named days, so the input date is echoed after "Le ".
        assertEquals("Le " + day(-2) + " à 20h30", model.formattedDateStringFromDateHeure(day(-2), "20h30"));
        assertEquals("Le " + day(365) + " à 20h30", model.formattedDateStringFromDateHeure(day(365), "20h30"));
        // Text that is not a date is passed through as it is rather than rejected.
        assertEquals("Le bientôt à 20h30", model.formattedDateStringFromDateHeure("bientôt", "20h30"));
        // An empty time, like a null date below, gives the empty string.
        assertEquals("", model.formattedDateStringFromDateHeure(day(0), ""));
        assertEquals("", model.formattedDateStringFromDateHeure(null, "20h30"));
    }

    @Test
    public void longDateNamesTodayYesterdayTomorrowOrTheFrenchDate() {
        Model model = model();
        assertEquals("Aujourd'hui", model.longDateStringFromDate(day(0)));
        assertEquals("Hier", model.longDateStringFromDate(day(-1)));
        assertEquals("Demain", model.longDateStringFromDate(day(1)));
        // 3 January 2024 was a Wednesday, and the month is abbreviated "janv.".
        assertEquals("Mercredi 3 janv. 2024", model.longDateStringFromDate("03/01/2024"));
        assertEquals("Le bientôt", model.longDateStringFromDate("bientôt"));
        assertEquals("", model.longDateStringFromDate(""));
        assertEquals("", model.longDateStringFromDate(null));
    }

    @Test
    public void dateAndTimeStringsParseBackToTheMinute() {
        Model model = model();
        // The seconds (42) are set to show they are dropped: the strings carry only hours and
        // minutes, so parsing them back gives 21:05:00.
        Date evening = new GregorianCalendar(2024, Calendar.MARCH, 9, 21, 5, 42).getTime();
        assertEquals("09/03/2024", model.dateStringFromDate(evening));
        assertEquals("21h05", model.heureStringFromDate(evening));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 9, 21, 5).getTime(),
                model.dateFromDateHeureString(model.dateStringFromDate(evening), model.heureStringFromDate(evening)));

        assertNull(model.dateStringFromDate(null));
        assertNull(model.heureStringFromDate(null));
        // The time must use "h" as its separator, so "21:05" fails to parse and gives null.
        assertNull(model.dateFromDateHeureString("09/03/2024", "21:05"));
        assertNull(model.dateFromDateHeureString("", "21h05"));
        assertNull(model.dateFromDateHeureString("09/03/2024", null));
    }

    @Test
    public void sameDayComparesTheCalendarDayOnly() {
        // The same date at both ends of the day, then the next day, then the same date a year
        // later, which checks that the year counts as well as the day.
        Date morning = new GregorianCalendar(2024, Calendar.DECEMBER, 31, 0, 0, 0).getTime();
        Date night = new GregorianCalendar(2024, Calendar.DECEMBER, 31, 23, 59, 59).getTime();
        Date nextDay = new GregorianCalendar(2025, Calendar.JANUARY, 1, 0, 0, 0).getTime();
        Date nextYear = new GregorianCalendar(2025, Calendar.DECEMBER, 31, 12, 0, 0).getTime();
        assertTrue(Model.isSameDay(morning, night));
        assertFalse(Model.isSameDay(night, nextDay));
        assertFalse(Model.isSameDay(morning, nextYear));
    }
}
