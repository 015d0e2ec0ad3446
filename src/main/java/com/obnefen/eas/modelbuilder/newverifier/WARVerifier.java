/*
 * Checks parts of a web application model: servlet and JSP names, the FORM login pages, and the
 * characters of servlet and filter mapping url-patterns. Each method reports problems through the
 * inherited error list, and some store the element they check in the fields below.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.FilterMapping;
import com.obnefen.eas.api.metamodel.JSPComponent;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.ServletComponent;
import com.obnefen.eas.api.metamodel.ServletMapping;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;

/** WARVerifier
    This is the verifier which is run on J2EE web application (WAR) 
    archives.

    The purpose of a verifier is to ensure basic sanity of the model.
*/
//***************************************************************************
public class WARVerifier extends Verifier
//***************************************************************************
{
  /** webApp for current web application verification.
   */
  WebApplication webApp;

  /** servlet for current verification.
   */
  ServletComponent servlet;

   /** jsp for current verification.
   */
  JSPComponent jsp;

  
  //-----------------------------------------------------------------------
  public void verifyServlet(ServletComponent s)
  //-----------------------------------------------------------------------
  {
	// A null or blank name is an error, and the message names the servlet class when one is set so
	// the entry can be found. The casts assume the servlet is also a ModelElement and a
	// WebComponent.
	servlet = s;
	String name = ((ModelElement)servlet).getName();
	
	if (name == null || name.trim().length() == 0)
	{
		if (((WebComponent)servlet).getClassname() != null && ((WebComponent)servlet).getClassname().trim().length() > 0)
		{
			name = ((WebComponent)servlet).getClassname();
			addError(ModelErrorConstant.MissingServletName, "Servlet with class: \"" + name + "\" must define servlet name", servlet);
		}
		else addError(ModelErrorConstant.MissingServletName, "One servlet does not define servlet name", servlet);
 	}
  }
  
  //-----------------------------------------------------------------------
  public void verifyJSP(JSPComponent j)
  //-----------------------------------------------------------------------
  {
	// JSPs follow the servlet rule, identify themselves by file name, and reuse the
	// MissingServletName code.
	jsp = j;
	String name = ((ModelElement)j).getName();
	
	if (name == null || name.trim().length() == 0)
	{
		if (j.getJSPFilename() != null && j.getJSPFilename().trim().length() > 0)
		{
			name = j.getJSPFilename();
			addError(ModelErrorConstant.MissingServletName, "JSP with file name: \"" + name + "\" must define name", jsp);
		}
		else addError(ModelErrorConstant.MissingServletName, "One JSP does not define name", j);
 	}
  }
  
  //-----------------------------------------------------------------------
  public void verifyLoginConfig(WebApplication web)
  //-----------------------------------------------------------------------
  {
	webApp = web;
	String name = webApp.getName();
	
	String authMethod = webApp.getAuthMethod();
	// Only the exact, case-sensitive value "FORM" triggers the check. The two pages are tested
	// separately, so a form configuration can produce up to two errors.
	if (authMethod != null && authMethod.equals("FORM"))
	{
		String errorPage = webApp.getFormErrorPage();
		String loginPage = webApp.getFormLoginPage();
		if (errorPage == null || errorPage.trim().length() == 0)
			addError(ModelErrorConstant.MissingFormErrorPage, 
				"Web application \"" + name + "\":" +
				" Must define <form-error-page>",webApp);
		if (loginPage == null || webApp.getFormLoginPage().trim().length() == 0)
			addError(ModelErrorConstant.MissingFormLoginPage, 
				"Web application \"" + name + "\":" + 
				" Must define <form-login-page>",webApp);
	}
  }

  //-----------------------------------------------------------------------
  public void verifyServletMapping(ServletMapping mapping)
  //-----------------------------------------------------------------------
  {
	// verifyUrlPattern requires a non-null pattern.
	verifyUrlPattern( mapping.getURLPattern(), mapping );
  }

  //-----------------------------------------------------------------------
  public void verifyFilterMapping(FilterMapping mapping)
  //-----------------------------------------------------------------------
  {
	String urlPattern = mapping.getUrlPattern();
	// A filter mapping with a null url-pattern is skipped.
	if(urlPattern !=null)
	{
		verifyUrlPattern(mapping.getUrlPattern(),mapping);
	}
  }

  //-----------------------------------------------------------------------
  protected void verifyUrlPattern(final String urlPattern, ModelElement me)
  //-----------------------------------------------------------------------
  {
	// Every CR or LF gives its own error with the generic code, so "/a\r\n" produces two errors.
	char[] chars = urlPattern.toCharArray();
	for( int i = 0; i < chars.length; i++ )
	{
		if (chars[i] == '\n' || chars[i] == '\r')
		{
			addError("Illegal character in url-pattern: '"+chars[i]+"'",me);
		}
	}
  }
}
