/*
 * Writes the Java source of a class that implements a JSP tag file, printing through the inherited
 * indenting writer. generateHeader emits the imports and the class declaration with its
 * declaration chunks, then a doTag that delegates to _t4_doTag, and leaves _t4_doTag open after
 * the implicit-object locals. Body chunks are written into that open method, and generateFooter
 * closes it, then adds the dynamic-attribute handler, attribute fields and accessors, static
 * includes and the final class brace. The directive handlers fill the shared Tag metamodel and the
 * fields that the header and footer read, so they must run before those methods.
 */
package com.obnefen.eas.jspc;

import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Tag;
import com.obnefen.eas.api.metamodel.TagAttribute;
import com.obnefen.eas.api.metamodel.TagVariable;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.jspc.chunks.Declaration;
import com.obnefen.eas.jspc.chunks.JspInvoke;
import com.obnefen.util.StringUtil;

import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.jsp.tagext.VariableInfo;

import org.apache.log4j.Category;

/**
 * Generate tag files.
 */
class TagGenerator extends ServletGenerator {

  /**
   * Debug entries are logged at the start of header and footer generation.
   */
  private static final Category log = Category.getInstance(TagGenerator.class);

  /**
   * The tag metamodel the directives fill. The footer reads its variables and attributes, and both
   * header and footer read its dynamic-attributes flag.
   */
  protected Tag tag;
  protected String displayName;
  protected String example;
  protected String largeIcon;
  protected String smallIcon;
  /**
   * The page-context attribute name under which the generated setDynamicAttribute stores its Map
   * of dynamic attributes.
   */
  protected String dynamicAttributesVar;

  TagGenerator(WebApplication webApp, Tag tag, String className, PrintWriter out, String inputFilename) {
    super(webApp, className, out, inputFilename);
    this.tag = tag;
    // Tag files start with EL expressions evaluated rather than passed through as text.
    setELIgnored(false);
  }

  protected void generateHeader() {
    if (log.isDebugEnabled()) {
      log.debug("generateHeader");
    }
    out.println("import javax.servlet.*;");
    out.println("import javax.servlet.http.*;");
    out.println("import javax.servlet.jsp.*;");
    out.println("import javax.servlet.jsp.tagext.*;");
    out.println("import javax.servlet.jsp.el.*;");
    out.println("import java.io.*;");
    out.println("import java.util.*;");
    out.println("import java.beans.*;");
    out.println("import com.obnefen.eas.servlet.*;");
    // Imports collected from import directives follow the fixed set, so they appear only if those
    // directives were handled before the header is written.
    for (Iterator i = pageImportStatements.iterator(); i.hasNext(); ) {
      out.println("import " + i.next() + ";");
    }
    out.println();
    // With no extends directive, the generated class extends TagFileBase.
    if (extendClass == null) {
      extendClass = "TagFileBase";
    }
    out.print("public class ");
    out.print(className);
    out.print(" extends ");
    out.print(extendClass);
    out.print(" implements ");
    // The same flag guards emitting setDynamicAttribute in the footer, so the interface and its
    // method always appear together.
    if (tag.isDynamicAttributesEnabled()) {
      out.print("DynamicAttributes, ");
    }
    out.print("SimpleTag, ObnefenGeneratedTag {");
    out.incr();
    for (Iterator i = declarationChunks.iterator(); i.hasNext(); ) {
      Declaration dc = (Declaration)i.next();
      dc.generate(elIgnored);
    }
    if (info != null) {
      info.generate(elIgnored);
    }
    out.println();
    // doTag may throw only JspException and IOException, so EL and servlet exceptions from
    // _t4_doTag are rethrown wrapped, with the cause kept.
    out.println("public void doTag() throws JspException, IOException {");
    out.incr();
    out.println("try {");
    out.incr();
    out.println("_t4_doTag();");
    out.decr();
    out.println("} catch (javax.servlet.jsp.el.ELException ele) {");
    out.incr();
    out.println("throw new JspException(ele.getMessage(), ele);");
    out.decr();
    out.println("} catch (ServletException se) {");
    out.incr();
    out.println("throw new JspException(se.getMessage(), se);");
    out.decr();
    out.println("}");
    out.decr();
    out.println("}");
    out.println();
    // This method is left open. The locals mirror the JSP implicit objects, and the prologue and
    // later body chunks are written inside it until generateFooter closes it.
    out.println("public void _t4_doTag() throws ServletException, JspException, IOException, javax.servlet.jsp.el.ELException {");
    out.incr();
    out.println("JspFactory _t4_factory = JspFactory.getDefaultFactory();");
    out.println("JspContext jspContext = getJspContext();");
    out.println("PageContext pageContext = (PageContext)getJspContext();");
    out.println("HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();");
    // getSession(false) does not create a session, so session is null when none exists.
    out.println("HttpSession session = request.getSession(false);");
    out.println("HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();");
    out.println("JspWriter out = pageContext.getOut();");
    out.println("ServletContext application = pageContext.getServletContext();");
    out.println("ServletConfig config = pageContext.getServletConfig();");
    generatePrologue();
  }

  protected void generateFooter() {
    if (log.isDebugEnabled()) {
      log.debug("generateFooter");
    }
    // AT_BEGIN and AT_END variables are copied from the tag's own context into the caller's
    // wrapped context at the end of _t4_doTag. NESTED variables are skipped.
    TagVariable[] tagVariables = tag.getTagVariables();
    boolean gotWrappedContext = false;
    for (int index = 0; index < tagVariables.length; index++) {
      int scope = tagVariables[index].getScope();
      if (scope == VariableInfo.AT_BEGIN || scope == VariableInfo.AT_END) {
        // The local is declared at most once. For example, two AT_END variables give one
        // declaration and two setAttribute lines.
        if (!gotWrappedContext) {
          gotWrappedContext = true;
          out.println("JspContext wrappedContext = ((ContextWrapper)jspContext).getWrappedContext();");
        }
        String name = tagVariables[index].getName();
        String alias;
        if (name == null) {
          name = tagVariables[index].getNameFromAttribute();
          alias = tagVariables[index].getAlias();
          throw new UnsupportedOperationException("nameFromAttribute not yet supported");
        } else {
          // For a name-given variable, the attribute read from the tag context and the one written
          // to the caller share one name.
          alias = name;
        }
        out.print("wrappedContext.setAttribute(\"");
        out.print(name);
        out.print("\", jspContext.getAttribute(\"");
        out.print(alias);
        out.println("\"));");
      }
    }
    // Closes the _t4_doTag method opened in generateHeader.
    out.decr();
    out.println("}");
    if (tag.isDynamicAttributesEnabled()) {
      // The Map is created on the first call whose uri is null and stored under
      // dynamicAttributesVar. Values with a non-null uri are not stored.
      out.println("public void setDynamicAttribute(String uri, String localName, Object value) {");
      out.incr();
      out.println("System.out.println(\"setDynamicAttribute(\" + uri + \", \" + localName + \", \" + value);");
      out.println("if (uri == null) {");
      out.incr();
      out.print("Map dynMap = (Map)getJspContext().getAttribute(\"");
      out.print(dynamicAttributesVar);
      out.println("\");");
      out.println("if (dynMap == null) {");
      out.incr();
      out.println("dynMap = new HashMap();");
      out.print("getJspContext().setAttribute(\"");
      out.print(dynamicAttributesVar);
      out.println("\", dynMap);");
      out.decr();
      out.println("}");
      out.println("dynMap.put(localName, value);");
      out.decr();
      out.println("}");
      out.decr();
      out.println("}");
    }
    // Each attribute becomes a private field, a setter that also publishes the value as a context
    // attribute of the same name, and a getter. For example, attribute color of type
    // java.lang.String yields setColor(java.lang.String value) and getColor().
    TagAttribute[] tagAttributes = tag.getTagAttributes();
    for (int index = 0; index < tagAttributes.length; index++) {
      String name = tagAttributes[index].getName();
      String type;
      // Fragment attributes are typed JspFragment whatever type was recorded. Others use the fully
      // qualified name of the loaded class.
      if (tagAttributes[index].isFragment()) {
        type = "JspFragment";
      } else {
        type = tagAttributes[index].getType().getName();
        if (type == null) {
          type = "String";
        }
      }
      out.print("private ");
      out.print(type);
      out.print(' ');
      out.print(tagAttributes[index].getName());
      out.println(';');
      out.println();
      out.print("public void set");
      out.print(StringUtil.capitalize(name));
      out.print('(');
      out.print(type);
      out.println(" value) {");
      out.incr();
      out.print("this.");
      out.print(name);
      out.println(" = value;");
      out.print("getJspContext().setAttribute(\"");
      out.print(name);
      out.println("\", value);");
      out.decr();
      out.println("}");
      out.println();
      out.print("public ");
      out.print(type);
      out.print(" get");
      out.print(StringUtil.capitalize(name));
      out.println("() {");
      out.incr();
      out.print("return ");
      out.print(name);
      out.println(";");
      out.decr();
      out.println("}");
      out.println();
    }
    // Static included files are emitted as class members before the closing brace of the class.
    generateStaticIncludedFiles();
    out.decr();
    out.println("}");
  }

  public void setTagBodyContent(String bodyContent) {
    // As in the other set handlers, a repeated directive with a different value logs an error, but
    // the later value still replaces the earlier one. A repeat of the same value is accepted
    // silently.
    if (tag.getBodyContent() != null && !tag.getBodyContent().equals(bodyContent)) {
      log.error("Multiple mismatching body-content tag directives");
    }
    tag.setBodyContent(bodyContent);
  }

  public void setTagDynamicAttributes(String dynamicAttributes) {
    if (dynamicAttributesVar != null && !dynamicAttributesVar.equals(dynamicAttributes)) {
      log.error("Multiple mismatching dynamic-attributes tag directives");
    }
    dynamicAttributesVar = dynamicAttributes;
    // Turning the flag on controls both the implements clause and the setDynamicAttribute method.
    tag.setDynamicAttributesEnabled(true);
  }

  public void setTagDisplayName(String displayName) {
    if (this.displayName != null && !this.displayName.equals(displayName)) {
      log.error("Multiple mismatching display-name tag directives");
    }
    this.displayName = displayName;
  }

  public void setTagSmallIcon(String smallIcon) {
    if (this.smallIcon != null && !this.smallIcon.equals(smallIcon)) {
      log.error("Multiple mismatching small-icon tag directives");
    }
    this.smallIcon = smallIcon;
  }

  public void setTagLargeIcon(String largeIcon) {
    if (this.largeIcon != null && !this.largeIcon.equals(largeIcon)) {
      log.error("Multiple mismatching large-icon tag directives");
    }
    this.largeIcon = largeIcon;
  }

  public void setTagDescription(String description) {
    if (tag.getDescription() != null && !tag.getDescription().equals(description)) {
      log.error("Multiple mismatching description tag directives");
    }
    tag.setDescription(description);
  }

  public void setTagExample(String example) {
    if (this.example != null && !this.example.equals(example)) {
      log.error("Multiple mismatching tag-example tag directives");
    }
    this.example = example;
  }

  public void handlePageDirective(String key, String value) {
    // Rejection is only logged. Key and value are dropped and generation continues.
    log.error("Page directive not allowed in tag file");
  }

  /**
   * The language, import, pageEncoding and isELIgnored keys reuse the page-directive setters of
   * the base generator.
   */
  public void handleTagDirective(String key, String value) {
    if (key.equals("display-name")) {
    } else if (key.equals("body-content"))         setTagBodyContent(value);
    else if (key.equals("dynamic-attributes"))     setTagDynamicAttributes(value);
    else if (key.equals("small-icon"))             { }
    else if (key.equals("large-icon"))             { }
    else if (key.equals("description"))            { }
    else if (key.equals("example"))                { }
    else if (key.equals("language"))               setPageLanguage(value);
    else if (key.equals("import"))                 setPageImport(value);
    else if (key.equals("pageEncoding"))           setPageEncoding(value);
    else if (key.equals("isELIgnored"))            setPageIsELIgnored(value);
    else {
      // An unknown key is only logged and does not stop generation.
      log.error("Illegal Tag Directive (" + key + ")");
    }
  }

  public void addTagAttribute(String name,
                              boolean required,
                              boolean fragment,
                              boolean rtExprValue,
                              String typeName,
                              String description) {
    // The attribute is created before the checks and is discarded, never added to the tag, if any
    // check fails.
    TagAttribute attr = webApp.getMetaModelFactory().createTagAttribute();

    // A name must be unique across the tag's attributes and variables. On a clash the first
    // definition is kept and this one is dropped.
    if (tag.selectModelElement(new NameTypePredicate(name, TagAttribute.class)) != null) {
      log.error("Multiple tag attributes named \"" + name + "\" for tag \"" + tag.getName() + "\"");
      return;
    }
    if (tag.selectModelElement(new NameTypePredicate(name, TagVariable.class)) != null) {
      log.error("Tag attribute named \"" + name + "\" collides with tag variable of the same name for tag \"" + tag.getName() + "\"");
      return;
    }

    attr.setName(name);
    attr.setRequired(required);
    attr.setRTExprValue(rtExprValue);

    // With no type given the attribute is a String. A named class is loaded through the web
    // application, and primitive types such as int cause the attribute to be dropped.
    Class type = String.class;
    if (typeName != null) {
      type = webApp.loadClass(typeName);
      if (type.isPrimitive()) {
        log.error("Primitive type specified for tag attribute");
        return;
      }
    }
    attr.setType(type);
    attr.setFragment(fragment);

    // Reached only when all checks pass, so each attribute name appears on the tag once.
    tag.addModelElement(attr);
  }

  public void addTagVariable(String nameGiven,
                             String nameFromAttribute,
                             String alias,
                             String variableClassName, // may be null
                             boolean declare,
                             String scope,
                             String description) {

    // Exactly one of name-given and name-from-attribute is required, and an alias is required with
    // name-from-attribute. Any failed check drops the variable.
    if (nameGiven == null && nameFromAttribute == null) {
      log.error("Either name-given or name-from-attribute must be specified for tag variable directive");
      return;
    }
    if (nameGiven != null && nameFromAttribute != null) {
      log.error("Only one of name-given and name-from-attribute must be specified for tag variable directive");
      return;
    }
    if (nameFromAttribute != null && alias == null) {
      log.error("Alias must be specified when name-from-attribute is specified for tag variable directive");
      return;
    }

    TagVariable var = webApp.getMetaModelFactory().createTagVariable();

    if (nameGiven != null) {
      var.setName(nameGiven);
      // The collision check runs only for name-given variables. On a clash the variable is
      // discarded, although its name was already set.
      if (tag.selectModelElement(new NameTypePredicate(nameGiven, TagAttribute.class)) != null) {
        log.error("Tag variable named \"" + nameGiven + "\" collides with tag attribute of the same name for tag \"" + tag.getName() + "\"");
        return;
      }
    } else {
      var.setNameFromAttribute(nameFromAttribute);
      var.setAlias(alias);
    }

    // With no class given, the variable is typed String.
    Class variableClass = String.class;
    if (variableClassName != null) {
      variableClass = webApp.loadClass(variableClassName);
    }
    var.setVariableClass(variableClass);

    var.setDeclare(declare);

    // 1 = AT_BEGIN, 2 = AT_END, 0 = NESTED
    if ("AT_BEGIN".equals(scope)) {
      var.setScope(1);
    } else if ("AT_END".equals(scope)) {
      var.setScope(2);
    } else {
      // Any other value, including a null scope, maps to NESTED.
      var.setScope(0);
    }

    // generateFooter later reads stored variables through getTagVariables to copy AT_BEGIN and
    // AT_END values.
    tag.addModelElement(var);
  }

  public void addInvoke(String fragment, String var, String varReader, int scope) {
    // The invoke chunk is added to the chunk on top of the stack, so it lands in whichever element
    // body is currently open.
    chunkStack.top().addContent(new JspInvoke(out, fragment, var, varReader, scope));
  }
}
