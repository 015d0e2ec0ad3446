/*
 * Builds a TagLibrary model from the elements of a tag library descriptor, with one visit method
 * per element kind, resolving class names through the owning WebApplication. visitTaglib must come
 * first, since it takes the TagLibrary from getTop and every other method adds to it. Attributes
 * and variables find their tag by reading the name child of their parent element and looking it up
 * through the model builder, so that tag must already be registered. Older element names are read
 * when the newer ones are missing. Problems such as bad function signatures or tag classes lacking
 * DynamicAttributes are reported through the log.
 */
package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Tag;
import com.obnefen.eas.api.metamodel.TagAttribute;
import com.obnefen.eas.api.metamodel.TagFunction;
import com.obnefen.eas.api.metamodel.TagLibrary;
import com.obnefen.eas.api.metamodel.TagValidator;
import com.obnefen.eas.api.metamodel.TagVariable;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.modelbuilder.ModelBuilder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.VariableInfo;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

public class TagLibVisitMethods extends AbstractVisitMethods {
  private static final Category log = Category.getInstance(TagLibVisitMethods.class);

  /**
   * Set by visitTaglib; null until then.
   */
  protected TagLibrary tagLib;
  /**
   * Supplies loadClass for every class name in the descriptor.
   */
  protected WebApplication webApp;

  public TagLibVisitMethods(WebApplication webApp, MetaModelFactory factory, ModelBuilder modelBuilder) {
    super(factory, modelBuilder);
    this.webApp = webApp;
  }

  public TagLibrary getTagLibrary() {
    return tagLib;
  }

  public void visitTaglib(Element elm) {
    tagLib = (TagLibrary)getTop();

    String tagLibraryVersion = getTextChild(elm, "tlib-version");
    // Fall back to the older element name
    if (tagLibraryVersion == null) {
      tagLibraryVersion = getTextChild(elm, "tlibversion");
    }
    // Either name may be absent, which leaves the version null.
    tagLib.setTagLibraryVersion(tagLibraryVersion);

    String jspVersion = getTextChild(elm, "jsp-version");
    // Fall back to the older element name
    if (jspVersion == null) {
      jspVersion = getTextChild(elm, "jspversion");
    }
    tagLib.setJSPVersion(jspVersion);

    tagLib.setName(getTextChild(elm, "short-name"));
    tagLib.setURI(getTextChild(elm, "uri"));

    tagLib.setDisplayName(getTextChild(elm, "display-name"));
    tagLib.setSmallIcon(getTextChild(elm, "small-icon"));
    tagLib.setLargeIcon(getTextChild(elm, "large-icon"));

    String description = getTextChild(elm, "description");
    // Fall back to the older element name
    if (description == null)
      description = getTextChild(elm, "info");
    tagLib.setDescription(description);
  }

  public void visitValidator(Element element) {
    TagValidator tagValidator = factory.createTagValidator();

    // The validator is added before its class is set; visitInitParam later reaches it through
    // tagLib.getValidator.
    tagLib.addModelElement(tagValidator);

    tagValidator.setValidatorClass(webApp.loadClass(getTextChild(element, "validator-class")));
  }

  public void visitInitParam(Element element) {
    // Requires an earlier visitValidator, since the parameter goes to whatever validator the
    // library returns.
    tagLib.getValidator().addInitParam(getTextChild(element, "param-name"), getTextChild(element, "param-value"));
  }

  public void visitListener(Element element) {
    tagLib.addListenerClass(webApp.loadClass(getTextChild(element, "listener-class")));
  }

  public void visitTag(Element element) {
    Tag tag = factory.createTag();
    String name = getTextChild(element, "name");

    tag.setName(name);
    tagLib.addModelElement(tag);

    String tagClassName = getTextChild(element, "tag-class");
    // Fall back to the older element name
    if (tagClassName == null)
      tagClassName = getTextChild(element, "tagclass");

    Class tagClass = webApp.loadClass(tagClassName);
    tag.setTagClass(tagClass);

    String teiClassName = getTextChild(element, "tei-class");
    // Fall back to the older element name
    if (teiClassName == null)
      teiClassName = getTextChild(element, "teiclass");

    // A TEI class is optional; an empty or missing name leaves it unset.
    if (teiClassName != null && teiClassName.length() > 0) {
      tag.setTEIClass(webApp.loadClass(teiClassName));
    }

    String bodyContent = getTextChild(element, "body-content");
    // Fall back to the older element name
    if (bodyContent == null)
      bodyContent = getTextChild(element, "bodycontent");
    // Example: a tag with neither body-content nor bodycontent, or with an empty one, gets JSP.
    if (bodyContent == null || bodyContent.length() == 0)
      bodyContent = "JSP"; // Default body content

    tag.setBodyContent(bodyContent);

    // Extract dynamic-attributes from tags
    String dynamicAttributes = getTextChild(element, "dynamic-attributes");
    // Only the text true, in any case, enables dynamic attributes; missing text gives false.
    boolean dynamicAttributesEnabled = "true".equalsIgnoreCase(dynamicAttributes);

    // Validate DynamicAttributes if enabled
    if (dynamicAttributesEnabled
        && (tagClass == null || DynamicAttributes.class.isAssignableFrom(tagClass) == false)) {
      dynamicAttributesEnabled = false;
      log.error("Class " + tagClass + " does not implement " + DynamicAttributes.class.getName());
    }

    tag.setDynamicAttributesEnabled(dynamicAttributesEnabled);

  }


  public void visitTagFile(Element element) {
    Tag tag = factory.createTag();
    // Tag files carry a path instead of a tag class, so no class is loaded here.
    tag.setTagFile(true);

    String name = getTextChild(element, "name");
    tag.setName(name);

    String path = getTextChild(element, "path");
    tag.setTagFilePath(path);

    tagLib.addModelElement(tag);
  }

  public void visitAttribute(Element element) {
    TagAttribute attr = factory.createTagAttribute();

    // The owning tag is found through the name child of the parent tag element, so that tag must
    // have been visited and registered already.
    Tag tag = getTagByName(getTextChild(getParent(element), "name"));
    tag.addModelElement(attr);

    attr.setName(getTextChild(element, "name"));

    String required = getTextChild(element, "required");
    // Unlike dynamic-attributes, these flags accept exactly true or yes, case-sensitive; anything
    // else, including missing text, gives false.
    attr.setRequired("true".equals(required) || "yes".equals(required));

    String rtExpr = getTextChild(element, "rtexprvalue");
    attr.setRTExprValue("true".equals(rtExpr) || "yes".equals(rtExpr));

    String typeName = getTextChild(element, "type");
    Class type = String.class;
    // Without a type element the attribute is typed as String.
    if (typeName != null) {
      type = webApp.loadClass(typeName);
    }
    attr.setType(type);

    String fragment = getTextChild(element, "fragment");
    attr.setFragment("true".equals(fragment) || "yes".equals(fragment));
  }

  public void visitVariable(Element element) {
    TagVariable tagVariable = factory.createTagVariable();

    Tag tag = getTagByName(getTextChild(getParent(element), "name"));
    tag.addModelElement(tagVariable);

    String nameGiven = getTextChild(element, "name-given");
    // name-given wins; name-from-attribute is read only when name-given is absent.
    if (nameGiven != null) {
      tagVariable.setName(nameGiven);
    } else {
      tagVariable.setNameFromAttribute(getTextChild(element, "name-from-attribute"));
    }

    String variableClassName = getTextChild(element, "variable-class");
    Class variableClass = String.class;
    if (variableClassName != null) {
      variableClass = webApp.loadClass(variableClassName);
    }

    tagVariable.setVariableClass(variableClass);

    String declare = getTextChild(element, "declare");
    // Declare defaults to true; only the exact text false turns it off.
    if (declare != null && "false".equals(declare)) {
      tagVariable.setDeclare(false);
    } else {
      tagVariable.setDeclare(true);
    }

    String scope = getTextChild(element, "scope");
    // Any other or missing scope, including NESTED, maps to VariableInfo.NESTED.
    if ("AT_BEGIN".equals(scope)) {
      tagVariable.setScope(VariableInfo.AT_BEGIN);
    } else if ("AT_END".equals(scope)) {
      tagVariable.setScope(VariableInfo.AT_END);
    } else {
      tagVariable.setScope(VariableInfo.NESTED);
    }
  }

  public void visitFunction(Element element) {
    TagFunction func = factory.createTagFunction();

    // Check for duplicates
    String name = getTextChild(element, "name");
    // A second function with an existing name is logged and skipped entirely, so the first
    // definition stays.
    if (tagLib.selectModelElement(new NameTypePredicate(name, TagFunction.class)) != null) {
      log.error("Duplicate Tag Function name: \"" + name + "\"");
      return;
    }

    func.setName(name);
    // The function is registered before its class is checked, so it stays in the library without a
    // method if loading fails below.
    tagLib.addModelElement(func);

    String funcClassName = getTextChild(element, "function-class");
    Class funcClass = webApp.loadClass(funcClassName);
    if (funcClass == null) {
      log.error("Tag function class " + funcClassName + " not found");
      return;
    }

    // A non-public class is only logged, and the method lookup still goes ahead.
    if (Modifier.isPublic(funcClass.getModifiers()) == false) {
      log.error("Tag function class " + funcClassName + " is not public");
    }

    // Break that signature up into smaller parts ...
    String signature = getTextChild(element, "function-signature");
    // The tokenizer's delimiter set changes per call. Example: "java.lang.String concat(
    // java.lang.String, int )" yields return type java.lang.String with whitespace delimiters,
    // then function name concat once ( is a delimiter, then arguments java.lang.String and int
    // with parentheses and commas also acting as delimiters.
    StringTokenizer tokenizer = new StringTokenizer(signature, " \t\n");
    String returnTypeName = tokenizer.nextToken();
    webApp.loadClass(returnTypeName);

    String functionName = tokenizer.nextToken(" \t\n(");

    ArrayList argList = new ArrayList();
    try {
      // hasMoreTokens tests with the previous delimiter set. For an empty list such as f() it sees
      // ) as a token, and nextToken then throws NoSuchElementException, which is caught below and
      // leaves no arguments.
      while (tokenizer.hasMoreTokens()) {
        String tok = tokenizer.nextToken("( ,\t\n)");
        Class argClass = webApp.loadClass(tok);
        argList.add(argClass);
      }
    } catch (NoSuchElementException ex) { // ignore
    }

    // The arg types are finally reduced to a Class array.
    Class[] argTypes = new Class[argList.size()];
    for (int i = 0; i < argList.size(); i++) {
      argTypes[i] = (Class)argList.get(i);
    }

    // Attempt to get the actual method
    try {
      // getMethod finds only public methods whose parameter classes match exactly the ones
      // collected above.
      Method method = funcClass.getMethod(functionName, argTypes);
      func.setMethod(method);

      // Some basic sanity checks
      int mod = method.getModifiers();
      // Abstract and non-static methods are logged, but the method stays set on the function.
      if (Modifier.isAbstract(mod)) {
        log.error("Tag function " + method + " is abstract");
      }

      if (!Modifier.isStatic(mod)) {
        log.warn("Tag function " + method + " is not static");
      }
    } catch (NoSuchMethodException ex) {
      // On lookup failure the function stays registered with no method.
      log.error("Could not locate method with signature \"" + signature + "\" on class \"" + funcClassName + "\"");
    }
  }

  /**
  * Finds and returns the Tag with the supplied name through the model builder.
  */
  protected Tag getTagByName(String name) {
    return (Tag)modelBuilder.modelLookup(name, Tag.class);
  }
}
