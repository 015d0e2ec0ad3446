/*
 * Keeps portlet preferences for the current browser in a single cookie. The cookie is read from
 * the request into a map on first use, changed in memory, and written back as a new cookie on the
 * response when store is called. Each map key is a context id prefix followed by the preference
 * name, so one cookie holds the preferences of every portlet window in the application. getValues,
 * setValues and getMap all go through the lazily loaded map.
 */
package com.obnefen.eas.web.portlet;

import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.PortletComponent;
import com.obnefen.eas.api.metamodel.WebApplication;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.portlet.ReadOnlyException;
import javax.portlet.ValidatorException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class CookieBasedPreferencesStore implements PreferencesStore {
    static final Category log = Category.getInstance(CookieBasedPreferencesStore.class);
    private static final String PREFERENCE_COOKIE_NAME = "OBNEFEN_PORTLET_PREFS";

    private final HttpServletRequest req;
    private final HttpServletResponse res;
    /**
     * Null until the first access through getRep; after that it holds the keys read from the
     * cookie plus any changes made since.
     */
    protected HashMap rep = null;

    CookieBasedPreferencesStore(HttpServletRequest req, HttpServletResponse res) {
        this.req = req;
        this.res = res;
    }

    /**
     * Loads only on the first call. If the request has no matching cookie, an empty map is used,
     * so later calls never read the cookies again.
     */
    private Map getRep() {
        if (rep == null) {
            Cookie cookies[] = req.getCookies();
            if (cookies != null) {
                for (int c = 0; c < cookies.length; c++) {
                    if (PREFERENCE_COOKIE_NAME.equals(cookies[c].getName())) {
                        rep = parsePreferencesCookie(cookies[c].getValue());
                    }
                }
            }
        }
        if (rep == null) {
            rep = new HashMap();
        }
        return rep;
    }

    /**
     * After one URL decode, the text has the form key=[v1,v2],key2=[v3]. The tokenizer reads a key
     * up to '=', skips the '=' token, then takes the text up to ']' and drops its leading '['.
     * Each value is split on ',' and decoded again to undo the per-value encoding done in store.
     * Example: a=[x,y] gives a -> {"x","y"}, and a=[] gives an empty array.
     */
    private HashMap parsePreferencesCookie(String encodedValue) {
        String value = URLDecoder.decode(encodedValue);

        StringTokenizer st = new StringTokenizer(value);
        HashMap map = new HashMap();
        while (st.hasMoreTokens()) {
            String key = st.nextToken("],=");
            st.nextToken("[");
            String values = st.nextToken("]").substring(1);
            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer("Preference key/value from cookie: ").append(key).append("= [").append(values).append("]").toString());
            }
            StringTokenizer st1 = new StringTokenizer(values, ",");
            int count = st1.countTokens();
            String ar[] = new String[count];
            int i = 0;
            while (st1.hasMoreTokens()) {
                String val = st1.nextToken();
                ar[i++] = URLDecoder.decode(val);
            }

            map.put(key, ar);
        }

        return map;
    }

    /**
     * Writes nothing when the map was never loaded, so a request that only created the store adds
     * no cookie. Each value is URL-encoded before joining, so commas inside values do not split
     * them, and the whole string is encoded again for the cookie. The cookie path is the context
     * path of the request.
     */
    public void store(String contextId) throws IOException, ValidatorException {
        if (rep != null) {
            StringBuffer sb = new StringBuffer();
            for (Iterator iterator = rep.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry)iterator.next();
                String[] values = (String[])entry.getValue();
                if (sb.length() > 0) {
                    sb.append(',');
                }

                sb.append(entry.getKey());
                sb.append("=[");
                for (int v = 0; v < values.length; v++) {
                    if (v > 0) {
                        sb.append(',');
                    }
                    sb.append(URLEncoder.encode(String.valueOf(values[v])));
                }

                sb.append("]");
            }

            String enc = URLEncoder.encode(sb.toString());
            Cookie cookie = new Cookie(PREFERENCE_COOKIE_NAME, enc);
            cookie.setPath(req.getContextPath());
            res.addCookie(cookie);
        }
    }

    /**
     * Example: context root /app, portlet name calc and window id w1 give /app.calc.w1. with a
     * trailing dot. The key methods append the preference name directly after that dot.
     */
    public String createContextId(PortletComponent component, String windowId) {
        return new StringBuffer(String.valueOf(((WebApplication)((ModelElement)component).getOwner()).getContextRoot())).append('.').append(((ModelElement)component).getName()).append('.').append(windowId).append('.').toString();
    }

    public String[] getValues(String key, String contextId) {
        return (String[])getRep().get(new StringBuffer(String.valueOf(contextId)).append(key).toString());
    }

    /**
     * A null array removes the preference. Otherwise the given array is put into the map as it is.
     */
    public void setValues(String key, String contextId, String[] values) throws ReadOnlyException {
        if (values == null) {
            getRep().remove(new StringBuffer(String.valueOf(contextId)).append(key).toString());
        } else {
            getRep().put(new StringBuffer(String.valueOf(contextId)).append(key).toString(), values);
        }
    }

    /**
     * Builds a new map holding only this context's entries, with the prefix stripped. For prefix
     * /app.calc.w1., the key /app.calc.w1.color comes back as color. The value arrays are the ones
     * held by the store.
     */
    public Map getMap(String contextId) {
        Iterator itor = getRep().entrySet().iterator();
        HashMap result = new HashMap();
        for (; itor.hasNext();) {
            Map.Entry entry = (Map.Entry)itor.next();
            String key = (String)entry.getKey();
            if (key.startsWith(contextId)) {
                result.put(key.substring(contextId.length()), entry.getValue());
            }
        }

        return result;
    }
}
