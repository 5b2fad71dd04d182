/*
 * Gives today's day of year, 1 to 366, in the default time zone.
 */
package com.common.sdk.analytics.util;

import java.util.Calendar;

public class TimeUtil {
    public static int getTodayDayInYear () {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }
}
