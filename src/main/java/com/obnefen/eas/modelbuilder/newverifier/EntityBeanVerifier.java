/*
 * Checks an entity bean's deployment settings and its classes by reflection, and reports each
 * breach through addError or addWarning against the bean. verifyGeneralSettings first stores the
 * primary key class. verifyHomeCreateReturnType and the findByPrimaryKey check in
 * verifyFinderMethods read it later and skip their key checks while it is null. verifyImplClass
 * checks the impl class and then runs the ejbSelect and ejbPostCreate checks, while
 * verifyHomeInterface adds the home-method and finder checks after the inherited ones.
 * verifyContainerTransaction stands apart and checks one operation's transaction attribute against
 * the CMP version, and four static Class fields cache library types loaded on first use for every
 * instance.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbEntityComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Adds entity bean rules on top of the inherited checks; verifyHomeInterface and
 * verifyHomeCreateReturnType extend the inherited versions, while the remote, local and local home
 * overrides only delegate.
 */
public class
       EntityBeanVerifier
       extends
       BeanVerifier
{

  /**
   * Key class of the bean last passed to verifyPrimaryKeyClass; it stays null until then, or after
   * a bean without one, and the key-type checks below are skipped while it is null.
   */
  Class           primaryKeyClass;


  /**
   * Each is loaded by Class.forName on first use and reused afterwards; a ClassNotFoundException
   * from that load is rethrown as NoClassDefFoundError, so a missing EJB library ends verification
   * instead of adding an error.
   */
  static Class    entityBeanClass           = null;
  static Class    finderExceptionClass      = null;
  static Class    collectionClass           = null;
  static Class    enumerationClass          = null;


  public
  void
  verifyGeneralSettings(EjbComponent bean) {

    // Runs before the inherited checks so primaryKeyClass already holds this bean's key class when
    // they run.
    verifyPrimaryKeyClass(bean);

    super.verifyGeneralSettings(bean);
  }


  public
  void
  verifyPrimaryKeyClass(EjbComponent bean) {
    // The cast assumes an entity component; any other component type fails here with
    // ClassCastException.
    primaryKeyClass = ((EjbEntityComponent) bean).getPrimarykeyClass();
    ejbName = bean.getName();

    // A missing key is only a warning, and the return skips the equals and hashCode checks,
    // leaving primaryKeyClass null for the later steps.
    if (primaryKeyClass == null) {
      addWarning(ModelErrorConstant.NoPrimaryKeyClass,
                 "Bean \"" + bean.getName() + "\": Must define primary key.",
                 bean);
      return;
    }

    Method method;
    Class param[];
    boolean foundEquals   = false;
    boolean foundHashCode = false;
    // getMethods returns public methods including inherited ones, so a method declared on a
    // superclass of the key class also satisfies these checks.
    Method methods[] = primaryKeyClass.getMethods();

    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals("equals")) {
        method = methods[i];
        param  = method.getParameterTypes();
        // Accepts exactly one parameter whose type name is java.lang.Object or Object, with a
        // primitive boolean result; an overload such as equals(KeyType) does not count.
        if (param.length == 1 &&
            (param[0].getName().equals("java.lang.Object") ||
            param[0].getName().equals("Object")) &&
            method.getReturnType().getName().equals("boolean") &&
            Modifier.isPublic(method.getModifiers()))
          foundEquals = true;
      }
      if (methods[i].getName().equals("hashCode")) {
        method = methods[i];
        if (method.getParameterTypes().length == 0 &&
            method.getReturnType().getName().equals("int") &&
            Modifier.isPublic(method.getModifiers()))
          foundHashCode = true;
      }
    }

    // Each missing method gives its own error, so a key class lacking both yields two errors.
    if (!foundEquals) {
      addError(ModelErrorConstant.PrimaryKeyClassEquals,
               "Bean \"" + ejbName + "\": Primary key class \"" + primaryKeyClass.getName() + "\" must define public boolean equals(Object).",
               bean);
    }

    if (!foundHashCode) {
      addError(ModelErrorConstant.PrimaryKeyClassHashCode,
               "Bean \"" + ejbName + "\": Primary key class \"" + primaryKeyClass.getName() + "\" must define public int hashCode().",
               bean);
    }
  }


  public
  void
  verifyPersistenceSettings(EjbComponent bean) {
    // Stores the component and its name in the shared fields that every message built in this
    // class reads.
    this.bean = bean;
    ejbName = bean.getName();

    EjbEntityComponent eec = (EjbEntityComponent) bean;

    String pt;

    pt = eec.getPersistenceType();
    // A null persistence type skips every check in this method, including the CMP version check.
    if (pt != null) {
      if (!(pt.equals(EjbEntityComponent.PERSISTENCE_TYPE_BEAN) ||
            pt.equals( EjbEntityComponent.PERSISTENCE_TYPE_CONTAINER)))
      {
        addWarning(ModelErrorConstant.UnknownPersistenceType,
                   "Bean \"" + ejbName + ": Persistence type must be either \"" + EjbEntityComponent.PERSISTENCE_TYPE_BEAN + "\" or \"" + EjbEntityComponent.PERSISTENCE_TYPE_CONTAINER + "\".",
                   bean);
      }
      // Container persistence requires the component to also be a CMP entity component, or this
      // cast throws ClassCastException; an unknown version only warns, and a null version is not
      // checked at all.
      if (pt.equals(EjbEntityComponent.PERSISTENCE_TYPE_CONTAINER)) {
        EjbCmpEntityComponent ecec = (EjbCmpEntityComponent) bean;
        String cmpVersion = ecec.getCMPVersion();
        if (cmpVersion != null) {
          if (!(cmpVersion.equals( EjbCmpEntityComponent.CMP_VERSION_1) ||
                cmpVersion.equals( EjbCmpEntityComponent.CMP_VERSION_2)))
          {
            addWarning(ModelErrorConstant.UnknownCMPVersion,
                       "Bean \"" + ejbName + ": Unknown CMP version: " + cmpVersion,
                       bean);
          }
        }
      }
    }
  }


  public
  void
  verifyImplClass() {

    // Without an impl class no later check can run, so the error is followed by a return that also
    // skips the ejbSelect and ejbPostCreate checks.
    if (implClass == null) {
      addError(ModelErrorConstant.NoImplClass,
               "Bean \"" + ejbName + "\": No impl class specified.",
               bean);
      return;
    }

    Class ec;
    if (entityBeanClass == null) {
      try {
        ec = Class.forName("javax.ejb.EntityBean");
      }
      catch (ClassNotFoundException cnfe) {
        throw new NoClassDefFoundError(cnfe.getMessage());
      }
      entityBeanClass = ec;
    }
    else {
      ec = entityBeanClass;
    }

    // isAssignableFrom accepts an impl class that implements EntityBean itself or gets it from any
    // superclass or interface.
    if (!ec.isAssignableFrom(implClass)) {
      addError(ModelErrorConstant.NotEntityBean,
               "Bean \"" + ejbName + "\": Impl class (" + implClass.getName() + ") must implement javax.ejb.EntityBean.",
               bean);
    }

    int modifiers = implClass.getModifiers();
    if (!Modifier.isPublic(modifiers)) {
      addError(ModelErrorConstant.ImplClassNotPublic,
               "Bean \"" + ejbName + "\": Impl class (" + implClass.getName() + ") must be public.",
               bean);
    }

    // Bean-managed classes must be concrete, CMP version 2 classes must be abstract, and any other
    // non-null CMP version must be concrete. For example, a CMP component with CMP_VERSION_1 and
    // an abstract impl class gets the must-not-be-abstract error. A component that is neither
    // bean-managed nor CMP, or a null CMP version, gets no abstractness check.
    if (bean instanceof EjbEntityComponent) {
      String pt;
      EjbEntityComponent eec = (EjbEntityComponent) bean;

      pt = eec.getPersistenceType();
      if (EjbEntityComponent.PERSISTENCE_TYPE_BEAN.equals(pt)) {
        if (Modifier.isAbstract(modifiers)) {
          addError(ModelErrorConstant.ImplClassAbstract,
                   "Bean \"" + ejbName + "\": Impl class (" + implClass.getName() + ") must not be abstract (check persistence).",
                   bean);
        }
      }
      else if (bean instanceof EjbCmpEntityComponent) {

        EjbCmpEntityComponent ecec = (EjbCmpEntityComponent) bean;
        String cmp = ecec.getCMPVersion();

        if (cmp != null) {
          if (cmp.equals(EjbCmpEntityComponent.CMP_VERSION_2)) {
            if (!Modifier.isAbstract(modifiers)) {
              addError(ModelErrorConstant.ImplClassAbstract,
                       "Bean \"" + ejbName + "\": Impl class (" + implClass.getName() + ") must be abstract (check persistence).",
                       bean);
            }
          }
          else if (Modifier.isAbstract(modifiers)){
            addError(ModelErrorConstant.ImplClassAbstract,
                     "Bean \"" + ejbName + "\": Impl class (" + implClass.getName() + ") must not be abstract (check persistence).",
                     bean);
          }
        }
      }
    }

    // getConstructors lists public constructors only. One public constructor taking no arguments
    // is enough; other public constructors with arguments are allowed.
    if (implClass.getConstructors().length != 0) {
      if (!hasPublicNoArgConstructor()) {
        addError(ModelErrorConstant.ImplClassNoSuitableConstructor,
                 "Bean \"" + ejbName + "\": Impl class (" + implClass.getName() + ") must define a public no.arg constructor.",
                 bean);
      }
    }
    else
      addError(ModelErrorConstant.ImplClassNoSuitableConstructor,
               "Bean \"" + ejbName + "\": Impl class (" + implClass.getName() + ") must define a public no-arg constructor.",
               bean);

    // getMethods lists only public methods, so the protected finalize of Object is not reported;
    // only a public finalize, declared or inherited, raises the error, once per such method.
    Method methods[] = implClass.getMethods();

    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals("finalize"))
        addError(ModelErrorConstant.ImplClassNotFinalize,
                 "Bean \"" + ejbName + "\": Impl class (" + implClass.getName() + ") must not define finalize().",
                 bean);
    }

    // Both helpers read implClass, which is non-null here because of the early return above.
    verifyEJBSelect();
    verifyEJBPostCreate();
  }


  protected
  void
  verifyHomeInterface() {
    // The inherited home checks run first, then the home-method and finder checks of this class.
    super.verifyHomeInterface();
    verifyHomeHomeMethods();
    verifyFinderMethods();
  }

  protected
  void
  verifyRemoteInterface() {
    super.verifyRemoteInterface();
  }

  protected
  void
  verifyLocalInterface() {
    super.verifyLocalInterface();
  }

  protected
  void
  verifyLocalHomeInterface() {
    super.verifyLocalHomeInterface();
  }


  protected
  void
  verifyHomeCreateReturnType(Collection homeCreateMethods, Collection implClassEJBCreateMethods) {
    super.verifyHomeCreateReturnType(homeCreateMethods, implClassEJBCreateMethods);

    // The inherited check has already run; the key-type count below needs primaryKeyClass, so it
    // is skipped when no key class was set.
    if (primaryKeyClass == null) return;

    Method m;

    int found;
    Iterator ii;

    found = 0;
    for (ii = implClassEJBCreateMethods.iterator(); ii.hasNext(); ) {
      m = (Method) ii.next();
      // Compares fully qualified names, not Class identity. Example: with key java.lang.Integer
      // and three ejbCreate methods returning Integer, String and Object, found becomes 2 and a
      // single error reading "2 create methods have wrong return types" is added.
      if (!m.getReturnType().getName().equals(primaryKeyClass.getName()))
        found++;
    }

    if (found == 1) {
      addError(ModelErrorConstant.CreateDoesNotReturnPrimaryKey,
               "Bean \"" + ejbName + "\": One create method has wrong return type. Must be type of primary key (" + primaryKeyClass.getName() + ")",
               bean);
    }
    if (found > 1) {
      addError(ModelErrorConstant.CreateDoesNotReturnPrimaryKey,
               "Bean \"" + ejbName + "\": " + Integer.toString(found) + " create methods have wrong return types. Must be type of primary key (" + primaryKeyClass.getName() + ")",
               bean);
    }
  }


  protected
  void
  verifyEJBSelect() {
    //  Every ejbSelect<NAME> method in the impl class must be public abstract,
    //  and its throws clause must include javax.ejb.FinderException.

    int modifiers;
    Class exceptionTypes[];
    Class finderExceptionType;

    // Selection is by the case-sensitive prefix ejbSelect on the public methods that getMethods
    // returns.
    Method methods[] = implClass.getMethods();

    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().startsWith("ejbSelect")) {
        modifiers = methods[i].getModifiers();
        if (!Modifier.isPublic(modifiers) ||
            !Modifier.isAbstract(modifiers))
          addError(ModelErrorConstant.EJBSelectWrongModifiers,
                   "Bean \"" + ejbName + "\" defines select method: \"" + methods[i].toString() + "\" using wrong modifiers. ejbSelect methods must be public abstract.",
                   bean);
        // ok turns true once any declared exception is FinderException or a subclass of it; an
        // empty throws clause leaves ok false, so the method is reported and the FinderException
        // class is not loaded on that pass.
        exceptionTypes = methods[i].getExceptionTypes();
        boolean ok = false;
        for (int ii = 0; ii < exceptionTypes.length; ii++) {
          if (finderExceptionClass == null) {
            try {
              finderExceptionType = Class.forName("javax.ejb.FinderException");
            }
            catch (ClassNotFoundException cnfe) {
              throw new NoClassDefFoundError(cnfe.getMessage());
            }
            finderExceptionClass = finderExceptionType;
          }
          else {
            finderExceptionType = finderExceptionClass;
          }
          if (finderExceptionType.isAssignableFrom(exceptionTypes[ii]))
            ok = true;
        }
        if (!ok)
          addError(ModelErrorConstant.EJBSelectNoFinderException,
                   "Bean \"" + ejbName + "\" defined select method: \"" + methods[i].toString() + "\" that does not include javax.ejb.FinderException in throws clause.",
                   bean);
      }
    }
  }


  protected
  void
  verifyHomeHomeMethods() {
    //  The home interface may optionally define "home methods" with an
    //  ejbHome<METHOD> counterpart in the impl class. For each "home" method,
    //  there must be a corresponding "ejbHome" method.
    //
    Collection implClassEJBHomeMethods;
    Collection homeHomeMethods;

    homeHomeMethods         = new HashSet();
    implClassEJBHomeMethods = new HashSet();

    //  Find all "home" methods from the home interface.
    Method methods[];

    methods = homeInterfaceClass.getMethods();
    for (int i = 0; i < methods.length; i++) {
      // Selection is by the case-sensitive name prefix home, so homeCount qualifies while getHome
      // does not.
      if (methods[i].getName().startsWith("home")) {
        homeHomeMethods.add(methods[i]);
      }
    }

    //  Not all home interfaces define home methods!
    //  Just return if none have been found.
    if (homeHomeMethods.size() == 0) return;

    //  Find all "ejbHome" methods from the impl class.
    methods = implClass.getMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().startsWith("ejbHome")) {
        implClassEJBHomeMethods.add(methods[i]);
      }
    }

    //  See if any ejbHome methods were found.
    //  Abort if none were found. No reason to continue.
    if (implClassEJBHomeMethods.size() == 0) {
      addError(ModelErrorConstant.MissingCorrespondingEJBHome,
               "Bean \"" + ejbName + "\" does not define ejbHome method(s).",
               bean);
      return;
    }

    // These four checks run only when both sets are non-empty. Each adds at most one summary error
    // per kind.
    verifyHomeCorrespondingHomeMethods(homeHomeMethods, implClassEJBHomeMethods);
    verifyHomeHomeReturnType(homeHomeMethods, implClassEJBHomeMethods);
    verifyHomeHomeRMIParams(homeHomeMethods, implClassEJBHomeMethods);
    verifyHomeHomeExceptions(homeHomeMethods, implClassEJBHomeMethods);
  }


  protected
  void
  verifyHomeCorrespondingHomeMethods(Collection homeHomeMethods, Collection implClassEJBHomeMethods) {
    //  for every "home" method, there must exist a corresponding ejbHome method
    //  in the impl class.
    int found;
    Method homeMethod;
    Method implMethod;
    boolean ok;

    found = 0;
    for (Iterator i = homeHomeMethods.iterator(); i.hasNext(); ) {
      homeMethod = (Method) i.next();

      ok = false;
      for (Iterator ii = implClassEJBHomeMethods.iterator(); ii.hasNext(); ) {
        implMethod = (Method) ii.next();
        // Method names are not compared here; a home method is matched whenever haveSameParameters
        // returns true for any ejbHome method, so one ejbHome method can serve several home
        // methods.
        if (haveSameParameters(implMethod, homeMethod)) {
          ok = true;
        }
      }
      if (!ok)
        found++;
    }

    // One summary error per call: singular wording for one unmatched home method, the count for
    // two or more, nothing for zero.
    if (found == 1)
      addError(ModelErrorConstant.MissingCorrespondingEJBHome,
               "Bean \"" + ejbName + "\" defines one home method with no corresponding ejbHome in impl. class.",
               bean);
    if (found > 1)
      addError(ModelErrorConstant.MissingCorrespondingEJBHome,
               "Bean \"" + ejbName + "\" defines " + Integer.toString(found) + " home methods with no corresponding ejbHome in impl. class.",
               bean);
  }


  protected
  void
  verifyHomeHomeReturnType(Collection homeHomeMethods, Collection implClassHomeMethods) {
    // home methods should return some legal RMI type.
    Iterator i;

    int found = 0;
    i = homeHomeMethods.iterator();

    while (i.hasNext()) {
      Method m = (Method) i.next();
      // Counts home interface methods whose return type fails isRMI; the total becomes one summary
      // error, worded by count as in the other home checks.
      if (!isRMI(m.getReturnType())) {
        found++;
      }
    }
    if (found == 1)
      addError(ModelErrorConstant.HomeDoesNotReturnRMI,
               "Bean \"" + ejbName + "\": One ejbHome method does not return a legal RMI type.",
               bean);
    if (found > 1)
      addError(ModelErrorConstant.HomeDoesNotReturnRMI,
               "Bean \"" + ejbName + "\": " + Integer.toString(found) + " ejbHome methods do not return a legal RMI type.",
               bean);
  }


  protected
  void
  verifyHomeHomeRMIParams(Collection homeHomeMethods, Collection implClassHomeMethods) {
    //  home methods must have only RMI arguments
    Iterator i;

    Method m;
    Class  params[];

    int found = 0;
    i = homeHomeMethods.iterator();
    while (i.hasNext()) {
      m = (Method) i.next();
      params = m.getParameterTypes();
      // found counts home methods with at least one non-RMI parameter; one summary error is
      // added after the loop.
      boolean bad = false;
      for (int l = 0; l < params.length; l++) {
        if (!isRMI(params[l]))
          bad = true;
      }
      if (bad)
        found++;
    }
    if (found == 1)
      addError(ModelErrorConstant.HomeNotRMIParam,
               "Bean \"" + ejbName + "\" defines one ejbHome method with illegal arguments (must be RMI).",
               bean);
    if (found > 1)
      addError(ModelErrorConstant.HomeNotRMIParam,
               "Bean \"" + ejbName + "\" defines " + Integer.toString(found) + " ejbHome methods with illegal arguments (must be RMI).",
               bean);
  }


  protected
  void
  verifyHomeHomeExceptions(Collection homeHomeMethods, Collection implClassHomeMethods) {
    //  Must declare RemoteException (like any other home interface method).
    int remFound;
    remFound = 0;
    Iterator i;

    i = homeHomeMethods.iterator();
    while (i.hasNext()) {
      Method m = (Method) i.next();
      Class exceptionTypes[] = m.getExceptionTypes();

      boolean  remoteExceptionFound = false;

      for (int ii = 0; ii < exceptionTypes.length; ii++) {
        // A method passes once any declared exception passes isRemoteException; an empty throws
        // clause always counts as failing.
        if (isRemoteException(exceptionTypes[ii])) {
          remoteExceptionFound = true;
        }
      }

      if (!remoteExceptionFound)
        remFound++;
    }

    if (remFound == 1)
      addError(ModelErrorConstant.HomeNoRemoteException,
               "Bean \"" + ejbName + "\" defines one ejbHome method that does not include RemoteException in throws clause.",
               bean);
    if (remFound > 1)
      addError(ModelErrorConstant.HomeNoRemoteException,
               "Bean \"" + ejbName + "\" defines " + Integer.toString(remFound) + " methods that do not include RemoteException in throws clause.",
               bean);

  }

  protected
  void
  verifyEJBPostCreate() {
    int i;
    Iterator ii;

    //  1. Find ejbCreate methods
    Method methods[];
    Collection implClassEJBCreateMethods;

    implClassEJBCreateMethods = new HashSet();

    methods = implClass.getMethods();
    for (i = 0; i < methods.length; i++) {
      // ejbPostCreate names do not start with ejbCreate, so the two sets built from the same
      // method array never share a method.
      if (methods[i].getName().startsWith("ejbCreate")) {
        implClassEJBCreateMethods.add(methods[i]);
      }
    }

    //  2. Find ejbPostCreate methods
    Collection ejbPostCreateMethods;

    ejbPostCreateMethods = new HashSet();

    for (i = 0; i < methods.length; i++) {
      if (methods[i].getName().startsWith("ejbPostCreate")) {
        ejbPostCreateMethods.add(methods[i]);
      }
    }

    //  3. Verify that there is an ejbPostCreate for every ejbCreate, with
    //     same parameter types.
    Method  createMethod;
    Method  postCreateMethod;
    Iterator i3;
    boolean found;
    String postCreateMethodName;
    String createMethodName;

    for (ii = implClassEJBCreateMethods.iterator(); ii.hasNext(); ) {
      createMethod = (Method) ii.next();

      // Cutting four characters from an ejbCreate name and eight from an ejbPostCreate name leaves
      // the same suffix, so the names can be paired by it. Example: ejbCreateByName becomes
      // reateByName and ejbPostCreateByName also becomes reateByName, so the two pair when
      // haveSameParameters also returns true.
      createMethodName = createMethod.getName().substring(4);

      found = false;
      for (i3 = ejbPostCreateMethods.iterator();
           i3.hasNext();
           ) {

        postCreateMethod = (Method) i3.next();

        postCreateMethodName = postCreateMethod.getName().substring(8);
        if (createMethodName.equals(postCreateMethodName) &&
            haveSameParameters(createMethod, postCreateMethod))
        {
          found = true;
        }

      }
      // Each ejbCreate without a partner gives its own error; an ejbPostCreate that has no
      // ejbCreate is not reported by this loop.
      if (!found)
        addError(ModelErrorConstant.NoPostCreate,
                 "Bean \"" + ejbName + "\": Method \"" + createMethod.toString() + "\" does not have a matching ejbPostCreate.",
                 bean);
    }

    //  4. Verify that all ejbPostCreate methods are public, not static, not final,
    //     and has return value of type void.
    Iterator i4;

    Method m;
    for (i4 = ejbPostCreateMethods.iterator();
         i4.hasNext();
         ) {

      m = (Method) i4.next();
      int modifiers = m.getModifiers();
      boolean ok = true;
      // Modifier and return type breaches share one flag, so a method breaking both still yields a
      // single error.
      if (!Modifier.isPublic(modifiers) ||
          Modifier.isStatic(modifiers)  ||
          Modifier.isFinal(modifiers))
        ok = false;
      if (!m.getReturnType().getName().equals("void"))
        ok = false;

      if (!ok)
        addError(ModelErrorConstant.PostCreatePublicVoid,
                 "Bean \"" + ejbName + "\": ejbPostCreate method: \"" + m.getName() + "\" must be public, not static, not final. Return type must be void.",
                 bean);

    }

  }




  protected
  void
  verifyFinderMethods() {
    Class           param[];
    Class           exceptionTypes[];
    boolean         ok;
    boolean         remoteExceptionFound;
    boolean         finderExceptionFound;
    int             i, ii;
    Iterator        i2;

    Class ReturnType;

    Collection      homeFinderMethods;

    homeFinderMethods       = new HashSet();

    //  Find all finder methods from home interface
    Method methods[] = homeInterfaceClass.getMethods();

    for (i = 0; i < methods.length; i++) {
      // Finders are picked by the case-sensitive prefix find on the home interface's public
      // methods, and each one's return type is checked as it is collected.
      if (methods[i].getName().startsWith("find")) {
        Method met = methods[i];
        homeFinderMethods.add(met);
        ReturnType = met.getReturnType();
        // error is cleared when the return type is the remote interface or a subtype, or any
        // Collection or Enumeration type. Example: java.util.List passes through the Collection
        // test, while String fails all three tests and is reported.
        boolean error = true;
        if (remoteInterfaceClass.isAssignableFrom(ReturnType))
          error = false;
        if (collectionClass == null) {
          try {
            collectionClass = Class.forName("java.util.Collection");
          }
          catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
          }
        }
	if (collectionClass.isAssignableFrom(ReturnType))
          error = false;

	if (enumerationClass ==  null) {
          try {
            enumerationClass = Class.forName("java.util.Enumeration");
          }
          catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
          }
        }
	if (enumerationClass.isAssignableFrom(ReturnType))
          error = false;

        if (error) {
          addError(ModelErrorConstant.FinderReturnType,
                   "Bean \"" + ejbName + "\": Finder method \"" + met.getName() + "\" must return type of remote interface or some Collection.",
                   bean);
        }
      }
    }


    // Verify each find method in the home interface.
    for (i2 = homeFinderMethods.iterator(); i2.hasNext(); ) {
      Method met = (Method) i2.next();
      //  Verify arguments
      ok = true;
      param  = met.getParameterTypes();
      for (i = 0; i < param.length; i++) {
        if (!isRMI(param[i])) {
          ok = false;
        }
      }
      if (!ok)
        addError(ModelErrorConstant.FinderNotRMIArgs,
                 "Bean \"" + ejbName + "\": Arguments of finder method \"" + met.getName() + "\" must be legal RMI types.",
                 bean);

      //  Verify throws clause
      exceptionTypes = met.getExceptionTypes();
      remoteExceptionFound = false;
      finderExceptionFound = false;
      // Both exceptions are looked for in one pass, and each missing one adds its own error; a
      // finder with an empty throws clause gets two such errors plus any argument error.
      for (ii = 0; ii < exceptionTypes.length; ii++) {
        if (isRemoteException(exceptionTypes[ii]))
          remoteExceptionFound = true;
        if (isFinderException(exceptionTypes[ii]))
          finderExceptionFound = true;
      }
      if (!remoteExceptionFound)
        addError(ModelErrorConstant.FinderNotRemoteException,
                 "Bean \"" + ejbName + "\": Finder method \"" + met.getName() + "\" must include RemoteException in throws clause.",
                 bean);
      if (!finderExceptionFound)
        addError(ModelErrorConstant.FinderNotFinderException,
                 "Bean \"" + ejbName + "\": Finder method \"" + met.getName() + "\" must include FinderException in throws clause.",
                 bean);

      //  Verify that home interface defined a legal findByPrimaryKey method for BMP beans.
      EjbEntityComponent eec = (EjbEntityComponent) bean;
      // This runs only for bean-managed persistence with a known key class, and only on methods
      // named findByPrimaryKey. Here ok marks a bad signature: it becomes true when the parameter
      // count is not one or the single parameter's class name differs from the key's. Example:
      // findByPrimaryKey(String) with key java.lang.Integer adds the error, while
      // findByPrimaryKey(Integer) does not.
      if (EjbEntityComponent.PERSISTENCE_TYPE_BEAN.equals(eec.getPersistenceType()) &&
          met.getName().equals("findByPrimaryKey") &&
          primaryKeyClass != null
          )
      {
        ok = false;
        param  = met.getParameterTypes();
        if (param.length != 1) {
          ok = true;
        }
        else {
          if (!param[0].getName().equals(primaryKeyClass.getName())) {
            ok = true;
          }
        }
        if (ok) {
          addError(ModelErrorConstant.FindByPrimaryKey,
                   "Bean \"" + ejbName + "\": Home interface must define a legal findByPrimaryKey method.",
                   bean);
        }
      }
    }
  }


  public
  void
  verifyContainerTransaction(EjbOperation op) {
    // Resets the shared bean and ejbName from the operation, so the messages name this operation's
    // component.
    bean = op.getEjbComponent();
    ejbName = bean.getName();
    String transAttr;
    String cmpVersion;

    // Only CMP entity components are checked; a null CMP version, a null attribute, or a version
    // other than the two known ones leaves the operation unreported.
    if (!(bean instanceof EjbCmpEntityComponent)) return;

    EjbCmpEntityComponent ecec = (EjbCmpEntityComponent) bean;

    cmpVersion = ecec.getCMPVersion();

    transAttr = op.getTransactionAttribute();

    if ((cmpVersion != null) &&
        (transAttr  != null))
    {

      if (cmpVersion.equals(EjbCmpEntityComponent.CMP_VERSION_1)) {
        // Version 1 accepts six attributes, while version 2 below accepts only REQUIRED,
        // REQUIRES_NEW, MANDATORY and NEVER. Example: SUPPORTS passes for a version 1 bean but is
        // reported for a version 2 bean.
        if (!(transAttr.equals(EjbOperation.TX_ATTR_NOT_SUPPORTED) ||
              transAttr.equals(EjbOperation.TX_ATTR_SUPPORTS) ||
              transAttr.equals(EjbOperation.TX_ATTR_REQUIRED) ||
              transAttr.equals(EjbOperation.TX_ATTR_REQUIRES_NEW) ||
              transAttr.equals(EjbOperation.TX_ATTR_MANDATORY) ||
              transAttr.equals(EjbOperation.TX_ATTR_NEVER))) {

          addError(ModelErrorConstant.WrongTransactionTypeAttribute,
                   "Baen \"" + ejbName + "\": Transaction attribute for method \"" + op.getName() + "\" not recognized. " +
                   "Must be one of " +
                   EjbOperation.TX_ATTR_NOT_SUPPORTED + ", " +
                   EjbOperation.TX_ATTR_SUPPORTS + ", " +
                   EjbOperation.TX_ATTR_REQUIRED + ", " +
                   EjbOperation.TX_ATTR_REQUIRES_NEW + ", " +
                   EjbOperation.TX_ATTR_MANDATORY + ", " +
                   EjbOperation.TX_ATTR_NEVER + ".",
                   bean);
        }
      }
      else if (cmpVersion.equals(EjbCmpEntityComponent.CMP_VERSION_2)) {
        if (!(transAttr.equals(EjbOperation.TX_ATTR_REQUIRED) ||
              transAttr.equals(EjbOperation.TX_ATTR_REQUIRES_NEW) ||
              transAttr.equals(EjbOperation.TX_ATTR_MANDATORY) ||
              transAttr.equals(EjbOperation.TX_ATTR_NEVER))) {
          addError(ModelErrorConstant.WrongTransactionTypeAttribute,
                   "Baen \"" + ejbName + "\": Transaction attribute for method \"" + op.getName() + "\" not recognized. " +
                   "Must be one of " +
                   EjbOperation.TX_ATTR_REQUIRED + ", " +
                   EjbOperation.TX_ATTR_REQUIRES_NEW + ", " +
                   EjbOperation.TX_ATTR_MANDATORY + ".",
                   bean);

        }
      }
    }
  }


}
