/*
 * Converts values to and from HTTP header text: integers, dates in a GMT, US-locale format, and
 * servlet cookies as Set-Cookie header values, plus lowercase hex for byte ranges. The date
 * methods each use a formatter owned by the calling thread. Cookie encoding picks one of two
 * builders by cookie version; each appends name, value and any optional attributes after the
 * caller's prefix. toHexString calls toHexValue once per byte.
 */
package com.obnefen.eas.http;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;

/**
 * Helper to handle some HTTP header-specific input/output types.
 *
 */
public class HeaderUtil {

    public static String toHeaderInt(int i) {
        return new StringBuffer().append(i).toString();
    }

    /**
     * SimpleDateFormat keeps mutable state, so each thread lazily gets its own instance, created
     * on first get() and fixed to GMT so header dates do not depend on the server's default zone.
     */
    private static final ThreadLocal headerDateFormatThreadLocal = new ThreadLocal() {
        protected Object initialValue() {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f;
        }
    };

    private static SimpleDateFormat getHeaderDateFormat() {
        return (SimpleDateFormat) headerDateFormatThreadLocal.get();
    }

    public static synchronized String toHeaderDate(long millis) {
        return getHeaderDateFormat().format(new Date(millis));
    }

    /**
     * Parses only text matching the same pattern toHeaderDate writes; other layouts throw
     * ParseException.
     */
    public static synchronized Date fromHeaderDate(String date) throws ParseException {
        return getHeaderDateFormat().parse(date);
    }

    /**
     * Converts a Cookie into the value to be sent in a "Set-Cookie" or in a
     * "Set-Cookie2" header. Because it is possible that a Cookie is shared
     * between different sessions, with one being RFC2109-based version=1) and
     * one not, we have to take a prefix into account which is "Set-Cookie2: "
     * or "Set-Cookie: ". It isn't nice, but it works.
     *
     * @param c      the cookie
     * @param prefix "Set-Cookie2: " or "Set-Cookie: "
     * @return          the value for the header
     */
    public static String toHeaderCookie(Cookie c, String prefix) {
        // Version 0 gives the older Expires-based form; any other version gives the Version=1 form
        // with Max-Age.
        if (c.getVersion() == 0)
            return toOldHeaderCookie(c, prefix);
        else
            return toRfcHeaderCookie(c, prefix);
    }

    /**
     * One formatter is shared by all threads, which is why every use below is wrapped in
     * synchronized on it.
     */
    final static SimpleDateFormat oldCookieFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
    static { oldCookieFormat.setTimeZone(TimeZone.getTimeZone("GMT")); }

    static String toOldHeaderCookie(Cookie c, String prefix) {
        StringBuffer s = new StringBuffer(prefix);
        s.append(c.getName());
        s.append('=');
        handleQuote(s, c.getValue());
        if (c.getDomain() != null) {
            s.append("; Domain=");
            handleQuote(s, c.getDomain());
        }
        // A negative max age writes no Expires attribute, so the cookie lasts only for the browser
        // session.
        if (c.getMaxAge() >= 0) {
            s.append("; Expires=");
            // getMaxAge() == 0 => delete
            synchronized (oldCookieFormat) {
                // Zero means delete: the expiry is set ten seconds after the epoch so the client
                // sees an already expired date. Other ages multiply by 1000L so the sum is done in
                // long; an age of 3600 expires one hour from now.
                if (c.getMaxAge() == 0)
                    oldCookieFormat.format(new Date(10000), s, new FieldPosition(0));
                else
                    oldCookieFormat.format(new Date(System.currentTimeMillis() + (c.getMaxAge() * 1000L)),
                            s, new FieldPosition(0));
            }
        }
        if (c.getPath() != null) {
            s.append("; Path=");
            handleQuote(s, c.getPath());
        }
        if (c.getSecure()) {
            s.append("; Secure");
        }
        return s.toString();
    }

    static String toRfcHeaderCookie(Cookie c, String prefix) {
        StringBuffer s = new StringBuffer(prefix);
        s.append(c.getName());
        s.append('=');
        handleQuote(s, c.getValue());
        s.append(";Version=1");
        if (c.getComment() != null) {
            s.append(";Comment=");
            handleQuote(s, c.getComment());
        }
        if (c.getDomain() != null) {
            s.append(";Domain=");
            handleQuote(s, c.getDomain());
        }
        // Here a negative max age becomes Discard, and zero is sent as Max-Age=0.
        if (c.getMaxAge() >= 0) {
            s.append(";Max-Age=");
            s.append(c.getMaxAge());
        } else s.append(";Discard");
        if (c.getPath() != null) {
            s.append(";Path=");
            handleQuote(s, c.getPath());
        }
        if (c.getSecure()) {
            s.append(";Secure");
        }
        return s.toString();
    }

    static void handleQuote(StringBuffer sb, String v) {
        //todo write correct quoting code
        sb.append(v);
    }

    final static byte[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Writes digits right to left into exactly len slots, padding with '0'; digits beyond len are
     * dropped. For value 10 and len 2: slot 1 gets 'a', value becomes 0, then slot 0 gets '0',
     * giving "0a".
     */
    static void toHexValue(byte[] buf, int offset, int len, int value) {
        do {
            buf[offset + --len] = HEX_DIGITS[value & 0xF];
            value >>>= 4;
        } while (value != 0 && len > 0);
        while (--len >= 0) buf[offset + len] = HEX_DIGITS[0];
    }

    /**
     * Each byte takes two output characters. A negative byte is sign-extended, but with len 2 only
     * its low eight bits are written, so -1 gives "ff".
     */
    static String toHexString(byte[] buf, int offset, int len) {
        byte[] buf1 = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            toHexValue(buf1, i * 2, 2, buf[i + offset]);
        }
        return new String(buf1);
    }
}
