package com.sellerio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date text conversions.
 */
public class DateUtils {

    /**
     * Parses strTime with the SimpleDateFormat pattern formatType and returns its milliseconds
     * since the epoch, e.g. stringToLong("2016-05-03", "yyyy-MM-dd").
     *
     * @throws ParseException if strTime does not match formatType
     */
    public static long stringToLong(String strTime, String formatType) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(formatType, Locale.CHINA);
        return format.parse(strTime).getTime();
    }
}
