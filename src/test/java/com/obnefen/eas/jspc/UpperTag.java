package com.obnefen.eas.jspc;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A classic body tag for the tests: writes its body upper-cased, times times.
 */
public class UpperTag extends BodyTagSupport {
    int times;

    public void setTimes(int times) {
        this.times = times;
    }

    public int doAfterBody() throws JspException {
        try {
            getPreviousOut().print(getBodyContent().getString().toUpperCase());
        } catch (IOException ex) {
            throw new JspException(ex);
        }
        getBodyContent().clearBody();
        return --times > 0 ? EVAL_BODY_AGAIN : SKIP_BODY;
    }
}
