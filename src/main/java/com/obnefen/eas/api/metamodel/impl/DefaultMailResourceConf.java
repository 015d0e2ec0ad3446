/*
 * Holds a mail resource's sender address and mail host as two plain string properties with
 * unchecked setters. Visiting calls the visitor on this element only.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.MailResourceConf;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

import org.apache.log4j.Category;

public class DefaultMailResourceConf
    extends AbstractModelElement
    implements MailResourceConf
{
    private static final Category log = Category.getInstance(DefaultResourceReference.class.getName());

    /**
     * Null until setMailFrom is called; no default is filled in.
     */
    protected String mailFrom;

    public void setMailFrom(String mailFrom){
	this.mailFrom = mailFrom;
    }

    public String getMailFrom(){
	return this.mailFrom;
    }

    protected String mailHost;

    public void setMailHost(String mailHost){
	this.mailHost = mailHost;
    }

    public String getMailHost(){
	return this.mailHost;
    }

    public void accept(MetaModelVisitor visitor){
	visitor.visit(this);
    }

}
