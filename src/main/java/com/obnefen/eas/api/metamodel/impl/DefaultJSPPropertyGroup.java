/*
 * Holds the settings of one JSP property group as plain mutable fields. These are a URL pattern,
 * flags that turn off expression language and scripting, a page encoding, prelude and coda lists,
 * and a forced input type. Each setter stores its argument without checks, so nulls are kept as
 * given. Visiting calls the visitor on this element alone.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.JSPPropertyGroup;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultJSPPropertyGroup
    extends AbstractModelElement
    implements JSPPropertyGroup
{
    String urlPattern;
    boolean elDisabled;
    boolean scriptingDisabled;
    String pageEncoding;
    String[] preludes;
    String[] codas;
    String forcedInputType;

    public void setURLPattern(String pattern){
	this.urlPattern = pattern;
    }

    public String getURLPattern(){
	return this.urlPattern;
    }

    public void setELDisabled(boolean disabled){
	this.elDisabled = disabled;
    }

    public boolean isELDisabled(){
	return this.elDisabled;
    }

    public void setScriptingDisabled(boolean disabled){
	this.scriptingDisabled = disabled;
    }

    public boolean isScriptingDisabled(){
	return this.scriptingDisabled;
    }

    public void setPageEncoding(String encoding){
	this.pageEncoding = encoding;
    }

    public String getPageEncoding(){
	return this.pageEncoding;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to that array show through
     * getPreludes. Codas are held the same way.
     */
    public void setPreludes(String[] preludes){
	this.preludes = preludes;
    }

    public String[] getPreludes(){
	return this.preludes;
    }

    public void setCodas(String[] codas){
	this.codas = codas;
    }

    public String[] getCodas(){
	return this.codas;
    }

    public void setForcedInputType(String forcedInputType){
	this.forcedInputType = forcedInputType;
    }

    public String getForcedInputType(){
	return this.forcedInputType;
    }

    public void accept(MetaModelVisitor visitor){
	visitor.visit(this);
    }

}
