/*
 * Adds no behaviour of its own: the only constructor passes all five arguments unchanged to
 * NestedHttpServletResponse, so a forwarded response differs from other nested responses only by
 * its type.
 */
package com.obnefen.eas.web.container;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * This response represents a forwarded request.
 */
public class ForwardedHttpServletResponse extends NestedHttpServletResponse {
   static final Category log =
           Category.getInstance(ForwardedHttpServletResponse.class.getName());

   /**
    * Protected, so only this package and subclasses can create one, with the same arguments the
    * superclass expects.
    */
   protected ForwardedHttpServletResponse(EasWebApplication webConApplication,
                                          ServletRequest request,
                                          HttpServletRequest servletRequest,
                                          ServletResponse top,
                                          HttpServletResponse response) {
      super(webConApplication, request, servletRequest, top, response);
   }
}
