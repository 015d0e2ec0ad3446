/*
 * Converts a Weblogic 5.1 EJB jar, given as a DirHandle, by reading META-INF/weblogic-ejb-jar.xml
 * and each CMP descriptor it names, and writing an equivalent META-INF/obnefen-app-conf.xml into
 * the same archive. detect only checks that the Weblogic descriptor exists. process then walks the
 * parsed JDOM tree and streams the new descriptor line by line through the shared out writer. For
 * each CMP bean, process calls handleCmp, which writes the bean's table, fields and finders inside
 * the open cmp element and translates each finder's prefix-form query to SQL through parseQuery,
 * parseSubQuery and parseQueryArg. Any failure removes the partly written file and is rethrown as
 * a RuntimeException.
 */
package com.obnefen.eas.toolcommands.archive;

import com.obnefen.eas.util.Util;
import com.obnefen.util.dir.DirHandle;
import com.obnefen.util.dir.Handle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Keeps the writer and pool name of the conversion in progress in instance fields, so concurrent
 * process calls on one instance would share them.
 */
public class Weblogic51ArchiveConverter implements ArchiveConverter
{
    public String getName() {
        return "Weblogic 5.1 converter";
    }

    /**
     * Returns true only when the archive resolves the Weblogic descriptor path to an existing
     * file; an exception from the lookup is logged and counts as not detected.
     */
    public boolean detect(DirHandle archive) {
        try {
            Handle xml = archive.open("META-INF/weblogic-ejb-jar.xml");
            if(xml!=null && xml.getFile().exists()) {
                log.info("Weblogic 5.1 EJB jar detected");
                return true;
            } 
        }
        catch(Exception e) {
            log.error("detect",e);
        }
        return false;
    }
    
    /**
     * Writes the header first, then one ejb element per bean in document order, then the closing
     * tags. Values are copied as trimmed text, and an absent child such as jndi-name is written as
     * the text null.
     */
    public void process(DirHandle archive) {
        try {
            // The target file is created before the Weblogic descriptor is parsed, so a parse
            // failure still reaches the cleanup in the catch block.
            out = new PrintWriter(new FileOutputStream(archive.createFile("META-INF/obnefen-app-conf.xml").getFile()));
            println("<?xml version=\"1.0\" ?>");
            println("");
            println("<!DOCTYPE obnefen-app-conf PUBLIC '-//Obnefen, AS.//DTD Application Configuration//EN' 'http://www.appserver.example/j2ee/dtds/obnefen-app-conf_1_0.dtd'>");
            println("");
            println("<obnefen-app-conf>");
            println("  <enterprise-beans>");

            // A missing Weblogic descriptor fails here or in the parse, and that failure goes
            // through the same cleanup.
            File weblogic_ejb_jar = archive.open("META-INF/weblogic-ejb-jar.xml").getFile();
            SAXBuilder builder = new SAXBuilder(); 
            builder.setValidation(false); 
            // Validation is off, but the DOCTYPE is still resolved, and MyResolver supplies a
            // local file for it.
            builder.setEntityResolver(new MyResolver());
            Document doc = builder.build(weblogic_ejb_jar);
            Element root = doc.getRootElement();
            // Only direct weblogic-enterprise-bean children of the root are converted.
            List beans = root.getChildren("weblogic-enterprise-bean");
            for(Iterator i = beans.iterator(); i.hasNext(); ) {
                Element bean = (Element)i.next();
                String beanName = bean.getChildTextTrim("ejb-name");
                String jndiName = bean.getChildTextTrim("jndi-name");
                log.info("Found bean \""+beanName+"\" with JNDI name \""+jndiName+"\"");
                println("    <ejb>");
                println("      <ejb-name>"+beanName+"</ejb-name>");
                println("      <jndi-name>"+jndiName+"</jndi-name>");
                
                Element persistence_descriptor = bean.getChild("persistence-descriptor");
                if(persistence_descriptor!=null) {
                    // getChildText is untrimmed and returns null when the element is absent; a
                    // null value makes handleCmp leave out the is-modified-method element.
                    String isModifiedMethod = persistence_descriptor.getChildText("is-modified-method-name");
                    Element persistence_type = persistence_descriptor.getChild("persistence-type");
                    Element type_storage = persistence_type.getChild("type-storage");
                    String cmpFilename = type_storage.getTextTrim();

                    log.info("Bean is CMP");
                    log.info("  Descriptor \""+cmpFilename+"\"");
                    log.info("  isModifiedMethod \""+isModifiedMethod+"\"");
                    
                    println("      <cmp>");
                    // type-storage holds the CMP descriptor's path inside the archive. An absent
                    // persistence-type or type-storage throws NullPointerException and fails the
                    // conversion.
                    handleCmp(archive.open(cmpFilename).getFile(),beanName,isModifiedMethod);
                    println("      </cmp>");
                }

                Element reference_descriptor = bean.getChild("reference-descriptor");
                if(reference_descriptor!=null) {
                    // Ejb references and resource references are written in two separate passes,
                    // so within a bean all ejb-ref elements come before all ressource-ref
                    // elements, whatever their order in the source.
                    List ejbrefs = reference_descriptor.getChildren("ejb-reference-description");
                    for(Iterator j = ejbrefs.iterator(); j.hasNext(); ) {
                        Element ejbref = (Element)j.next();
                        String refName = ejbref.getChildTextTrim("ejb-ref-name");
                        String refJndiName = ejbref.getChildTextTrim("jndi-name");
                        println("      <ejb-ref>");
                        println("        <ejb-ref-name>"+refName+"</ejb-ref-name>");
                        println("        <jndi-name>"+refJndiName+"</jndi-name>");
                        println("      </ejb-ref>");
                    }
                    List resrefs = reference_descriptor.getChildren("resource-description");
                    for(Iterator k = resrefs.iterator(); k.hasNext(); ) {
                        Element resref = (Element)k.next();
                        String resName = resref.getChildTextTrim("res-ref-name");
                        String resJndiName = resref.getChildTextTrim("jndi-name");
                        println("      <ressource-ref>");
                        println("        <res-ref-name>"+resName+"</res-ref-name>");
                        println("        <jndi-name>"+resJndiName+"</jndi-name>");
                        println("      </ressource-ref>");
                    }
                }

                println("    </ejb>");
            }
            // Every generated descriptor maps the Default CMP resource to the JNDI name
            // ejbDataSource.
            println("    <cmp-resource><cmp-resource-name>Default</cmp-resource-name><jndi-name>ejbDataSource</jndi-name></cmp-resource>");
            println("  </enterprise-beans>");
            println("</obnefen-app-conf>");
            // PrintWriter does not throw on write errors, so checkError, which also flushes the
            // buffered output first, is where a failed write is noticed.
            if(out.checkError()) {
                throw new IOException("Writing META-INF/obnefen-app-conf.xml failed");
            }
        }
        catch(Exception e) {
            log.error("process",e);
            // The unfinished descriptor is not left in the archive, where it would pass as converted.
            if(out!=null) {
                out.close();
                try {
                    // If the delete fails, that failure is attached to the original exception
                    // instead of replacing it.
                    archive.openFile("META-INF/obnefen-app-conf.xml").remove();
                }
                catch(IOException ex) {
                    e.addSuppressed(ex);
                }
            }
            // Callers see every failure, including a RuntimeException from handleCmp, as this
            // unchecked exception with the cause attached.
            throw new RuntimeException("Storing META-INF/obnefen-app-conf.xml failed", e);
        }
        finally {
            // Closing again after the catch block is harmless, because closing an already closed
            // PrintWriter does nothing.
            if(out!=null) {
                out.close();
            }
        }
    }

    /**
     * Set by handleCmp to the pool-name of the most recent CMP descriptor, or null if that
     * descriptor has none.
     */
    String poolName = "";
    
    /**
     * Handles a bean of type CMP. 
     * The "cmpfile" is the CMP deployment descriptor.
     * The "beanName" is the name of the EJB, this CMP descriptor belongs to.
     */
    private void handleCmp(File cmpfile, String beanName, String isModifiedMethod) {
        // Writes children of the cmp element that process has already opened, so it needs out to
        // be open and must run between process's cmp start and end tags.
        try {
            // Maps bean field names to database column names for the finder translation; if a
            // bean-field appears twice, its last column wins.
            Map columnNameMap = new HashMap();
            
            // Builds the JDOM structure of the deployment descriptor.
            SAXBuilder builder = new SAXBuilder(); 
            builder.setValidation(false); 
            builder.setEntityResolver(new MyResolver());
            Document doc = builder.build(cmpfile);
            Element root = doc.getRootElement();
            
            // Gets pool name
            // <pool-name>Default</pool-name>
            poolName = root.getChildText("pool-name");
            log.info("  Pool name \""+poolName+"\"");
                    
            // Gets table name
            // <table-name>TestBeanTable</table-name>
            String tableName = root.getChildText("table-name");
            log.info("  Table name \""+tableName+"\"");
            println("        <table-name>"+tableName+"</table-name>");

            // Gets fields: beanField and dbField:
            // <attribute-map>
            //   <object-link>
            //     <bean-field>testValue</bean-field>
            //     <dbms-column>TESTVALUE</dbms-column>
            //   </object-link>
            // </attribute-map>
            Element attribute_map = root.getChild("attribute-map");
            // A descriptor without attribute-map, or later without finder-list, throws
            // NullPointerException, which fails the whole conversion.
            List objectlinks = attribute_map.getChildren("object-link");
            String primaryKey = null;
            for(Iterator i = objectlinks.iterator(); i.hasNext(); ) {
                Element objectlink = (Element)i.next();
                String beanField = objectlink.getChildText("bean-field");
                String dbField = objectlink.getChildText("dbms-column");
                columnNameMap.put(beanField,dbField);
                log.info("  Field: beanField \""+beanField+"\", dbField \""+dbField+"\"");
                println("        <cmp-field>");
                println("          <field-name>"+beanField+"</field-name>");
                println("          <db-field-name>"+dbField+"</db-field-name>");
                println("        </cmp-field>");
                // The first object-link's column becomes the column that every finder selects; if
                // there are no object-links it stays null.
                if(primaryKey==null) {
                    primaryKey=dbField;
                }
            }

            // Gets finders:
            // <finder-list>
            //   <finder>
            //     <method-name>findByColor</method-name>
            //     <finder-query>(= color $0)</finder-query>
            //   </finder>
            // </finder-list>
            Element finderlist = root.getChild("finder-list");
            List finders = finderlist.getChildren("finder");
            for(Iterator j = finders.iterator(); j.hasNext(); ) {
                Element finder = (Element)j.next();
                String methodName = finder.getChildTextTrim("method-name");
                String query = finder.getChildTextTrim("finder-query");
                log.info("  Finder: method name \""+methodName+"\", query \""+query+"\"");
                println("        <sql-statement>");
                println("          <method>");
                println("            <ejb-name>"+beanName+"</ejb-name>");
                // Every finder is declared on the Home interface.
                println("            <method-intf>Home</method-intf>");
                println("            <method-name>"+methodName+"</method-name>");
                // <method-params><method-param>java.util.Date</method-param></method-params>
                println("            <method-params>");
                // A finder without method-params throws NullPointerException, which fails the
                // conversion.
                Element paramslist = finder.getChild("method-params");
                List params = paramslist.getChildren("method-param");
                for(Iterator p = params.iterator(); p.hasNext(); ) {
                    Element param = (Element)p.next();
                    String paramType = param.getTextTrim();
                    println("              <method-param>"+paramType+"</method-param>");
                }
                println("            </method-params>");
                println("          </method>");
                // Example: with table TestBeanTable, first column TESTVALUE, color mapped to COLOR
                // and query (= color $0), this writes SELECT "TESTVALUE" FROM "TestBeanTable"
                // WHERE COLOR = ?1.
                println("          <sql>SELECT \""+primaryKey+"\" FROM \""+tableName+"\" WHERE "+parseQuery(query,columnNameMap)+"</sql>");
                println("        </sql-statement>");
            }
            
            // Table creation on deploy and removal on undeploy are always switched off.
            println("        <create-table-deploy>false</create-table-deploy>");
            println("        <delete-table-undeploy>false</delete-table-undeploy>");

            // <is-modified-method>
            if(isModifiedMethod!=null) {
                println("        <is-modified-method>"+isModifiedMethod+"</is-modified-method>");
            }
        } 
        catch(Exception e) {
            log.error("handleCmp",e);
            throw new RuntimeException("Converting CMP descriptor " + cmpfile + " failed", e);
        }
    }

    /**
     * Parses the given WEBLOGIC query and returns convertet SQL.
     * Note, that the parsing is very simple.
     */
    private String parseQuery(String query, Map columnNameMap) {
        String sql = "";
        // One enclosing pair of parentheses is stripped, and only when the query both starts and
        // ends with one, so parseSubQuery reads the top-level operator directly. A missing
        // finder-query makes query null and throws NullPointerException here.
        if(query.startsWith("(") && query.endsWith(")")) {
            query = query.substring(1,query.length()-1);
        }
        StringBuffer result = new StringBuffer();
        parseSubQuery(query,0,result,columnNameMap);
        sql = result.toString();
        log.info("    Translated query \""+query+"\" to sql \""+sql+"\"");
        return sql;
    }

    /**
     * Parses the given WEBLOGIC sub query, appends the converted SQL to "result"
     * and returns the offset reached.
     * Note, that the parsing is very simple.
     * This method is recursive - therefore the term "sub query"
     */
    private int parseSubQuery(String query, int offset, StringBuffer result, Map columnNameMap) {
        // Reads prefix form, an operator token followed by two operands, and writes it infix as
        // arg1 op arg2. Example: & (= a $0) (> b $1) becomes (a = ?1) and (b > ?2), and each
        // parenthesised operand recurses through parseQueryArg.
        int len = query.length();

        if(offset>=len) {
          return offset;
        }
        
        // Skips spaces; the operator token then runs up to the next space.
        for(; offset<len && query.charAt(offset)==' '; offset++);
        if(offset>=len) {
          return offset;
        }
        int startComparator = offset;
        for(; offset<len && query.charAt(offset)!=' '; offset++);
        String comparator = query.substring(startComparator,offset);

        // Add arg1
        offset = parseQueryArg(query,offset,result,columnNameMap);
        // If the input ends after the first operand, neither the operator nor a second operand is
        // written, so "= a" yields just "a".
        if(offset>=len) {
          return offset;
        }
        
        // Add comparator
        result.append(" "+convertComparator(comparator)+" ");

        // Add arg2
        offset = parseQueryArg(query,offset,result,columnNameMap);
        if(offset>=len) {
          return offset;
        }
        
        return offset;
    }

    /**
     * Parses a single argument of the WEBLOGIC query.
     */
    private int parseQueryArg(String query, int offset, StringBuffer result, Map columnNameMap) {
        // Returns the offset just past the operand. For a parenthesised operand this includes its
        // closing ')'. A plain name or $ parameter stops at a space or ')' without consuming it,
        // which leaves that ')' for the enclosing call.
        int len = query.length();
        if(offset>=len) {
          return offset;
        }
        
        for(; offset < len && query.charAt(offset)==' '; offset++);
        if(offset>=len) {
          return offset;
        }
        
        // For a nested query, its ')' is consumed only if parseSubQuery stops on it.
        if(query.charAt(offset)=='(') {
            result.append("(");
            offset++;
            offset = parseSubQuery(query,offset,result,columnNameMap);
            if(offset>=len) {
                return offset;
            }
            if(query.charAt(offset)==')') {
                offset++;
            }
            result.append(")");
        }
        else if(query.charAt(offset)=='$') {
            offset++;
            int start = offset;
            for(; offset<len && query.charAt(offset)!=' ' && query.charAt(offset)!=')'; offset++);
            // Weblogic finder parameters are zero-based while the SQL placeholders are one-based,
            // so "$0" becomes "?1" and "$2" becomes "?3". The digits end at a space or ')'.
            // Anything after '$' that is not an integer throws NumberFormatException, which fails
            // the conversion.
            result.append("?" + (Integer.parseInt(query.substring(start,offset)) + 1));
        }
        else {
            int start = offset;
            for(; offset<len && query.charAt(offset)!=' ' && query.charAt(offset)!=')'; offset++);
            String operand = query.substring(start,offset);
            // A bean field name is replaced by its mapped column; anything else, such as a literal
            // or an unmapped name, is copied unchanged.
            if(columnNameMap.containsKey(operand)) {
                operand = (String)columnNameMap.get(operand);
            }
            result.append(operand);
        }

        return offset;
    }
    
    /**
     * Operators not listed here, such as "=", "<" and "<>", are passed through with "<" escaped.
     */
    private String convertComparator(String comp) {
        // & and | become SQL and/or. <= and >= are entity-escaped because the SQL is written as
        // XML text.
        if(comp.equals("&")) {
            return "and";
        }
        else if(comp.equals("|")) {
            return "or";
        }
        else if(comp.equals("<=")) {
            return "&lt;=";
        }
        else if(comp.equals(">=")) {
            return "&gt;=";
        }
        else if(comp.equals("orderBy")) {
            // orderBy yields an ORDER BY clause placed between its two operands, like any other
            // operator.
            return " ORDER BY ";
        }
        else {
            // "<>" and "<" get their "<" as an entity too
            return comp.replace("<", "&lt;");
        }
    }
    
    private void println(String line) {
        // Writes to the out field that process assigns; before the first process call that field
        // is null and this throws NullPointerException.
        out.println(line);
    }
    
    /**
     * Answers every entity lookup, whatever its public or system identifier, with the file that
     * Util.getFile returns for OBNEFEN_JDBCPOOL_1_0_DTD. Both descriptor parses therefore read
     * that file instead of the DTD their DOCTYPE names.
     */
    public class MyResolver implements EntityResolver {
        public InputSource resolveEntity(String publicId, String systemId)
                throws IOException
        {
            File localDTD = Util.getFile("OBNEFEN_JDBCPOOL_1_0_DTD");
            // If that file does not exist, FileReader throws FileNotFoundException, which fails
            // the parse.
            return new InputSource(new BufferedReader(new FileReader(localDTD)));
        }
    }
    
    /**
     * Writer for the descriptor being generated; process assigns it, and handleCmp writes to it
     * through println.
     */
    PrintWriter out;

    /**
     * Our logging category
     */
    private static final Category log = Category.getInstance(Weblogic51ArchiveConverter.class.getName());
}
