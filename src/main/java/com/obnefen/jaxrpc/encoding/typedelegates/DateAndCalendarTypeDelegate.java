/*
 * Formats a Date or Calendar as a GMT timestamp with milliseconds and a trailing Z, through a
 * single static instance.
 */
package com.obnefen.jaxrpc.encoding.typedelegates;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateAndCalendarTypeDelegate extends SimpleTypeDelegateBase {
	  private static SimpleDateFormat zulu = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	  static {
	    // Fixing the zone to GMT makes the literal Z correct: epoch zero formats as
	    // 1970-01-01T00:00:00.000Z.
	    zulu.setTimeZone(TimeZone.getTimeZone("GMT"));
	  }

    protected static DateAndCalendarTypeDelegate instance;

    public String getValueOf(Object val){
        Date date;
        // Any value that is not a Date is cast to Calendar.
        if(val instanceof Date)
          date = (Date)val;
      else
          date = ((Calendar)val).getTime();
        // SimpleDateFormat is not thread-safe, so the one shared formatter is used only under its
        // own lock.
        synchronized (zulu) {
            return zulu.format(date);
        }
    }

    public static SimpleTypeDelegate getInstance(){
        return instance;
    }

    static {
        instance = new DateAndCalendarTypeDelegate();
    }

}
