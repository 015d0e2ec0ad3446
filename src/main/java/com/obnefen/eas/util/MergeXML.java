/*
 * Merges several XML descriptors into one document. The file-based merge parses each file with a
 * validating parser whose DTDs EASEntityResolver resolves locally, merges the documents into a
 * copy of the first, and regroups the root's children in a fixed order before serializing to a
 * string. Element merging walks children recursively: clone-set names are appended, names missing
 * from the target are copied in, and names already present are merged into the first element of
 * that name.
 */
package com.obnefen.eas.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class MergeXML {
    static private final Category log = Category.getInstance(MergeXML.class);


    public static String merge(File[] files, Set cloneTags) throws IOException, JDOMException {
	Document[] parts = new Document[files.length];
	
	// With validation on, build throws for any file that is not valid against its DTD.
	SAXBuilder builder = new SAXBuilder((String)null);
	boolean xmlValidation = true;
	builder.setValidation(xmlValidation);
	builder.setEntityResolver(new EASEntityResolver());
	
	for(int i = 0; i < files.length; i++) 
	    {
		Reader reader = null;
		
		try
		    {
			reader = new BufferedReader(new FileReader(files[i]));
			Document doc = builder.build(reader);
			parts[i] = doc;
		    }
		finally
		    {
			if(reader != null) reader.close();
		    }		
	    }
	
	Document whole = merge(parts, cloneTags);
	
	// Remove and re-insert to ensure the correct order.
	List children = new ArrayList(whole.getRootElement().getChildren());
	// children is a copy, so detaching below does not disturb the iteration; each element is filed
	// under its name, keeping document order within a name.
	Iterator itor = children.iterator();
	Map childs = new HashMap();
	while(itor.hasNext()) 
	    {
		Element elm = (Element) itor.next();

		if(log.isDebugEnabled())
		    log.debug("Child " + elm.getName());
		elm.detach();
		List list = (List) childs.get(elm.getName());
		if(list == null)
		    {
			list = new ArrayList();
			childs.put(elm.getName(), list);
		    }
		list.add(elm);
	    }
	
	Element elm;
	// Groups named here are re-added first, in this order; root children web-app A, foo,
	// system-name, web-app B come out as system-name, web-app A, web-app B, foo.
	String[] order = { "system-name", "role-mapping", "web-app", "enterprise-beans", "application-client", "connector" };
	for(int i = 0; i < order.length; i++)
	    {
		List list = (List) childs.remove(order[i]);
		if(list != null)
		    whole.getRootElement().addContent(list);
	    }

	// Names left in the map are those outside the order list; their elements are re-added one by
	// one in original document order.
	itor = children.iterator();
	while(itor.hasNext()) 
	    {
		elm = (Element) itor.next();
		if(childs.containsKey(elm.getName()))
		    whole.getRootElement().addContent(elm);
	    }
	
	XMLOutputter outputter = new XMLOutputter(Format.getRawFormat().setIndent("    "));
	StringWriter writer = new StringWriter();
	outputter.output(whole, writer);
	
	return writer.toString();
    }    

    public static Document merge(Document[] parts, Set cloneTags) {
	// Cloning the first document leaves every input unchanged; parts needs at least one entry, so
	// an empty file list fails here.
	Document result = (Document) parts[0].clone();
	for(int i = 1; i < parts.length; i++) 
	    {
		if(log.isDebugEnabled())
		    log.debug("merge in " + parts[i]);

		merge(result.getRootElement(), parts[i].getRootElement(), cloneTags);
	    }
	return result;
    }


    /**
     * Merge the XML in elm2 into elm1
     */
    static void merge(Element elm1, Element elm2, Set cloneTags) {
	if(log.isDebugEnabled())
	    log.debug("merge ( " + elm1 + ", " + elm2 + " )");

	// Only child elements are merged, not elm2's attributes or text. If elm1 has child b holding
	// c, and elm2 has b holding d plus an ejb child with ejb in cloneTags, elm1 ends with b
	// holding c and d, plus a copy of ejb.
	Iterator itor = elm2.getChildren().iterator();
	while(itor.hasNext()) {
	    Element elm2Child = (Element) itor.next();
	    // getChild returns the first child with that name, so when elm1 has several, only the
	    // first takes part in the merge.
	    Element elm1Child = elm1.getChild(elm2Child.getName());	    
	    
	    // If the child elm2 should be cloned,
	    // indescriminately add it to elm1
	    // Exception: an element in elm1 is identical to the one being
	    // added - we are cascading a merge, so just skip it
	    if(cloneTags.contains(elm2Child.getName()))
		{
		    if(isEquivalent(elm1Child, elm2Child)) 
			{
			    if(log.isDebugEnabled())
				log.debug(elm1 + " already contains an element equivalent to " + elm2Child); 
			    continue;
			}			

		    if(log.isDebugEnabled())
			log.debug("Adding " + elm2Child + " to " + elm1);

		    // Copies are added, so elm2's tree is left as it was.
		    elm1.addContent((Element)elm2Child.clone());
		}
	    // If elm1 doesn't contain this child, then add it
	    else if(elm1Child == null) 
		{
		    if(log.isDebugEnabled())
			log.debug("Adding child " + elm2Child + " to " + elm1);
		    elm1.addContent((Element)elm2Child.clone());
		}
	    // Otherwise merge the two children
	    else
		{
		    merge(elm1Child, elm2Child, cloneTags);
		}
	}
    }

  
    private static boolean isEquivalent(Element elm1, Element elm2) {
	// TODO implement deep equals
 	return false;
    }

    /** 
     * Simple test case
     */
    public static void main(String[] args) throws Exception {
	// Logs to the console, uses ejb, web-app, application-client, connector and role as clone
	// tags, points EASEntityResolver's .dtd lookup at a fixed directory ahead of the install
	// directory, and prints the merge of the files named on the command line.
	BasicConfigurator.configure();
	Set cloneTags = new HashSet();
	cloneTags.add("ejb");
	cloneTags.add("web-app");
	cloneTags.add("application-client");
	cloneTags.add("connector");
	cloneTags.add("role"); // role definitions must be cloned
	
	System.setProperty("obnefen.dtd.dir", "u:/projects/devel/easnt/install/lib/dtd");
	
	File[] files = new File[args.length];
	for(int i = 0; i < files.length; i++) 
	    {
		files[i] = new File(args[i]);
	    }
	
	String result = merge(files, cloneTags);
	
	System.out.println(result);
		
    }
}
