/*
 * Collects any number of errors into one exception and renders them as a numbered message. Each
 * add overload wraps its input in an ExceptionElement kept in a list that is created lazily. An
 * AggregateException passed to add is flattened into its elements rather than nested, with an
 * optional prefix on each message. getMessage may only be called after at least one add, because
 * an empty collector throws IllegalStateException.
 */
package com.obnefen.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Collects errors potentially from different methods. 
 */
public class AggregateException extends Exception {

    /* Instance Variables */
    final String initMessage; 
    /**
     * Stays null until the first add, so a null list is what marks the collector as empty.
     */
    ArrayList list;	// of ExceptionElement
    
    /* Constructors */
    /**
     * An AggregateException collects exceptions and prints out
     * a formatted error message upon request. The default message
     * is "Errors".
     */
    public AggregateException(String initMessage){
	this.initMessage = initMessage;
    }
    
    /**
     * see AggregateException(String initMessage)
     */
    public AggregateException(){
	this.initMessage = "Errors";
    }

    static class ExceptionElement implements Serializable {
	String message;
	Throwable cause;
	
	ExceptionElement(String message){
	    this.message = message;
	}
	
	ExceptionElement(String message, Throwable cause){
	    this.message = message;
	    this.cause = cause;
	}
	
	ExceptionElement(Throwable cause){
	    this.cause = cause;
	}
	
	/**
	 * Joins message and cause with a colon, or shows whichever one is set, and falls back to a
	 * fixed text when neither is set.
	 */
	public String toString(){
	    if(message == null){
		if(cause == null)
		    return "UNKNOWN EXCEPTION";
		else
		    return cause.toString();
	    } else {
		if(cause == null)
		    return message;
		else
		    return new StringBuffer(String.valueOf(message)).append(":").append(cause).toString();
	    }
	}
    }
    
    public void add(Throwable ex){
	// A nested collector is merged by copying its elements, so no element ever has another
	// collector as its cause.
	if(ex instanceof AggregateException){
	    add((AggregateException)ex);
	} else {
	    add(new ExceptionElement(ex));
	}
    }
    
    public void add(String message){
	add(new ExceptionElement(message));
    }
    
    public void add(String message, Throwable ex){
	if(ex instanceof AggregateException){
	    add(message, (AggregateException)ex);
	} else {
	    add(new ExceptionElement(message, ex));
	}
    }
    
    public void add(String msg, AggregateException coll){
	// The null check makes merging an empty collector a no-op.
	for(int i=0; coll.list != null && i<coll.list.size(); i++){
	    ExceptionElement elem 
		= (ExceptionElement)coll.list.get(i);
	    // Each copied element gets the prefix and ": " before its own message, and its cause is
	    // kept. For example, prefix "load" and element "bad id" give "load: bad id".
	    add(new ExceptionElement(new StringBuffer(String.valueOf(msg)).append(": ").append(elem.message).toString(), elem.cause));
	}
    }

    public void add(AggregateException coll){
	for(int i=0; coll.list != null && i<coll.list.size(); i++){
	    add((ExceptionElement)coll.list.get(i));
	}
    }

    void add(ExceptionElement elem){
	if(list == null)
	    list = new ArrayList();
	list.add(elem);
    }
	
    public boolean isEmpty(){
	if(list == null)
	    return true;
	else
	    return false;
    }
	
    /** The detail message string */
    public String getMessage(){
	return getMessage(initMessage);
    }
    
    /**
     * The argument only replaces the heading for this call and leaves the field unchanged.
     */
    public String getMessage(String initMessage){
	if(isEmpty())
	    throw new IllegalStateException("ExceptionCollector contains no exceptions");
	String linesep = System.getProperty("line.separator");
	// Output is "Errors:" and a line separator, then lines such as "#0 first" and "#1 second",
	// ending with an extra blank line.
	StringBuffer sb = new StringBuffer(initMessage);
	sb.append(":");
	sb.append(linesep);
	for(int i=0; i<list.size(); i++){
	    ExceptionElement elem 
		= (ExceptionElement)list.get(i);
	    sb.append('#');
	    sb.append(i);
	    sb.append(' ');
	    sb.append(elem.toString());
	    sb.append(linesep);
	}
	sb.append(linesep);
	return sb.toString();
    }
    
    /** The number of errors collected. */
    public int getErrorCount(){
	if(list == null)
	    return 0;
	return list.size();
    }
}
