/*
 * Contract for a servlet-like component of a web application that serves as its own ServletConfig
 * and adds class binding, role links, init parameters, instance access, start-up ordering,
 * unavailability and invocation timing.
 */
package com.obnefen.eas.api.metamodel;

import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

public interface WebComponent extends J2EEComponent, ServletConfig
{
	void setClassname(String cls);
	String getClassname();
	void setServletClass(Class cls);
	
	void addSecurityRoleMapping(String linkName, SecurityRole link);
    SecurityRole getSecurityRoleMapping(String linkName);
    void setSecurityRoleMap(Map securityMap);
    Map getSecurityRoleMap();
    void setRunAsIdentity(String runAsIdentity);
    String getRunAsIdentity();

    void setInitParameters(Map initParameters);
    void putInitParameter(String name, String value);
    Map getInitParameters();
    
    /**
     * Takes the servlet path and can throw ServletException, so callers must handle failure to
     * produce an instance.
     */
    Servlet getInstance(String servletPath) throws ServletException;
    void destroyPooledInstances();
	    
    void setLoadOnStartup(boolean loadStartup);
    boolean getLoadOnStartup();
    
    /**
     * The int sequence orders start-up separately from the boolean load-on-startup flag.
     */
    void setStartupSeq(int loadStartupSeq);
    int getStartupSeq();
    
    void setUnavailable(UnavailableException unavailable);
    UnavailableException getUnavailable();
    boolean isUnavailable();
    
    public void updateStatistics(long time);
	public long getTotalInvocations();
	public long getTotalInvocationTime();
    public long getMinInvocationTime();
    public long getMaxInvocationTime();
}
