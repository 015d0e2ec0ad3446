/*
 * Checks one bean's deployment description against the classes it names and records any problems
 * found through the inherited addError and addWarning methods. verifyGeneralSettings is the single
 * entry point: it stores the bean, its name, its implementation class and its four interface
 * classes in instance fields, which every other verify method then reads. Checks run in stages,
 * and after each stage the run stops once hasErrors reports errors, so later reflection checks
 * only see a bean whose basic settings are present and whose interfaces come in home/remote and
 * local-home/local pairs. The home, remote, local-home and local checks each run only when their
 * interface class is set, and each compares interface methods with the public methods of the
 * implementation class.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds per-bean state set by verifyGeneralSettings, so the protected verify methods assume that
 * call has already filled the fields below for the current bean.
 */
public class BeanVerifier extends Verifier {

	/**
	 * Bean under check; passed as the source object of every error and warning this class records.
	 */
	EjbComponent bean;
	String ejbName;
	Class implClass;
	Class remoteInterfaceClass;
	Class homeInterfaceClass;
	Class localInterfaceClass;
	Class localHomeInterfaceClass;
	/**
	 * References read from the bean; left null when the bean returns none, which skips
	 * verifyEjbReferences.
	 */
	EjbReference[] ejbReferences;
	
    /**
     * Lazily loaded and cached on first use by verifyHomeCreateMethods' caller; static, so shared
     * by every instance of this class.
     */
    static Class ejbHomeClass;

    /**
     * Cached EJBObject class, filled on first use by verifyRemoteInterface and shared by every
     * instance.
     */
    static Class ejbObjectClass;

    /**
     * Cached EJBLocalObject class, filled on first use by verifyLocalInterface and shared by every
     * instance.
     */
    static Class ejbLocalObjectClass;

    /**
     * Cached EJBLocalHome class, filled on first use by verifyLocalHomeInterface and shared by
     * every instance.
     */
    static Class ejbLocalHomeClass;
	
	/**
	 * Must be called first for each bean, since it overwrites every instance field used by the
	 * later checks.
	 */
	public void verifyGeneralSettings(EjbComponent bean) {
		
		this.bean = bean;
		
		bean.getImplementationClass();
		
		ejbName = bean.getName(); 
		implClass = bean.getImplementationClass();		
		
		// A bean missing both name and class gets two errors, one from each block, both worded
		// with "Unknown bean".
		if (ejbName == null){
			
			if (bean.getImplementationClass() == null)
				addError(ModelErrorConstant.MissingEjbName,"Unknown bean defines no ejb-name ",bean);
			else 
				addError(ModelErrorConstant.MissingEjbName,"Bean with impl class: \"" + implClass.getName() +
						"\" does not define <ejb-name>",bean);
		}
		
		if (implClass == null) {
			
			if (ejbName == null)
				addError(ModelErrorConstant.MissingImplClass,"Unknown bean defines no ejb-class ",bean);
			else 
				addError(ModelErrorConstant.MissingImplClass,"Bean: \"" + bean.getName()  + 
					"\" does not define <ejb-class>",bean);			
		}
		
		// Stops here so that no later step has to handle a null name or implementation class.
		if (hasErrors())
			return;
		
		// Interface classes may each be null; the pairing checks below decide which combinations
		// are allowed.
		remoteInterfaceClass = bean.getRemoteInterfaceClass();
		homeInterfaceClass = bean.getHomeInterfaceClass();
		localInterfaceClass = bean.getLocalInterfaceClass();
		localHomeInterfaceClass = bean.getLocalHomeInterfaceClass();
		ejbReferences = null;
		ejbReferences = bean.getEjbReferences();
		
		
		// Missing interfaces only produce a warning, while an unpaired interface produces an error
		// that ends the run at the next hasErrors check.
		if (implClass != null) {
			verifyInterfaces();
			verifyInterfaceCombinations();
		}
		
		if (hasErrors())
			return;
		
		// Empty in this class; a subclass can override it to check the implementation class before
		// any interface is compared against it.
		verifyImplClass();
		
		if (hasErrors())
			return;
		
		// Each interface check below runs independently of the others, so one bean can collect
		// errors from several of them in one call.
		if (homeInterfaceClass != null)
			verifyHomeInterface();
		
		if (remoteInterfaceClass != null)
			verifyRemoteInterface();
		
		if (localHomeInterfaceClass != null)
			verifyLocalHomeInterface();
		
		if (localInterfaceClass != null)
			verifyLocalInterface();
		
		if (ejbReferences != null)
			verifyEjbReferences();
	}
	
    /**
     * Warns rather than fails, so a bean with no interfaces still goes on to the implementation
     * class check.
     */
    protected void verifyInterfaces() {

        if (
        		(remoteInterfaceClass == null) && 
        		(homeInterfaceClass == null) && 
        		(localInterfaceClass == null) &&
        		(localHomeInterfaceClass == null)) {
            addWarning(ModelErrorConstant.MissingInterfaces,"Bean \"" 
            		+ ejbName + "\" defines no interfaces.",
            		bean);
        }
    }

    /**
     * Each of the four tests is separate, so a bean with a remote and a local interface but
     * neither home gets two errors.
     */
    protected void verifyInterfaceCombinations() {

        if ((remoteInterfaceClass != null) && (homeInterfaceClass == null)) {
            addError(ModelErrorConstant.MissingHome,"Bean \"" + ejbName + 
                    "\" defines a remote interface but no home interface.",
                    bean);
        }

        if ((homeInterfaceClass != null) && (remoteInterfaceClass == null)) {
            addError(ModelErrorConstant.MissingRemote,"Bean \"" + ejbName + 
                    "\" defines a home interface but no remote interface.",
                    bean);   
        }

        if ((localInterfaceClass != null) && (localHomeInterfaceClass == null)) {
            addError(ModelErrorConstant.MissingLocalHome,"Bean \"" +
                    ejbName + "\" defines a local interface but no local home interface.",
                    bean);
        }

        if ((localHomeInterfaceClass != null) && (localInterfaceClass == null)) {
            addError(ModelErrorConstant.MissingLocal,"Bean \"" + ejbName + 
                    "\" defines a local home interface but no local interface.",
                    bean);     
        }
    }

    protected void verifyImplClass()
    {
    }

    protected void verifyHomeInterface() {
        // Reads the shared cache first so Class.forName runs only until one instance has loaded
        // the class.
        Class ejbHome = ejbHomeClass;

        if (ejbHome == null) {

            try {
                ejbHome = Class.forName("javax.ejb.EJBHome");
            }
            catch (ClassNotFoundException e) {
                // A missing EJB API is turned into an error, not a recorded model problem, so
                // verification cannot continue without it.
                throw new NoClassDefFoundError(e.getMessage());
            }

            ejbHomeClass = ejbHome;
        }

        // Passes when the home interface is EJBHome itself or any subtype of it.
        if (!ejbHome.isAssignableFrom(homeInterfaceClass)) {
            addError(ModelErrorConstant.HomeDoesNotExtendEJBHome,"Bean \"" + ejbName + 
                    "\": Home interface does not extend EJBHome.",
                    bean);
        }

        verifyHomeCreateMethods();

        
    }
    
    
    
    /**
     * Gathers the home create methods and the implementation's ejbCreate methods, then hands both
     * sets to five checks that each report on their own.
     */
    protected void verifyHomeCreateMethods() {
        Set homeCreateMethods = new HashSet();
        Set implClassEJBCreateMethods = new HashSet();


        // getMethods includes public methods inherited from super-interfaces, so create methods
        // declared on a parent interface are checked too; any name beginning with "create" counts.
        Method[] methods = homeInterfaceClass.getMethods();

        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().startsWith("create")) {
                homeCreateMethods.add(methods[i]);
            }
        }

        // With no create methods, only a session bean gets an error; any other bean returns
        // silently with no further create checks.
        if (homeCreateMethods.size() == 0)
        {
        	if (bean instanceof EjbSessionComponent)
        		addError(ModelErrorConstant.MissingCreateMethods,"Bean \"" + ejbName + "\": Home interface does not define create method(s).",
        			bean);
            return;
        }

        // Only public methods of the implementation class are collected, so a non-public ejbCreate
        // is never seen here.
        methods = implClass.getMethods();

        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().startsWith("ejbCreate")) {
                implClassEJBCreateMethods.add(methods[i]);
            }
        }

        // For a bean that is not a session component, an empty ejbCreate set does not stop the
        // checks, so each home create method is then reported as having no matching ejbCreate.
        if ((implClassEJBCreateMethods.size() == 0) && (bean instanceof EjbSessionComponent)) {
        	addError(ModelErrorConstant.MissingEJBCreateMethods,"Bean \"" + ejbName
                			+ "\" does not define ejbCreate method(s).",
                			bean);
            return;
        }

        verifyHomeCorrespondingCreateMethods(homeCreateMethods, implClassEJBCreateMethods);

        // The five checks run in a fixed order and none returns early, so one bad create method
        // can appear in several error messages.
        verifyHomeCreateRMIArgs(homeCreateMethods, implClassEJBCreateMethods);

        verifyHomeCreateExceptions(homeCreateMethods, implClassEJBCreateMethods);

        verifyHomeCreateReturnType(homeCreateMethods, implClassEJBCreateMethods);
        
        verifyHomeCreateModifier(homeCreateMethods, implClassEJBCreateMethods);
    }

    /**
     * Adds one error per offending ejbCreate method, so two bad methods give two identical
     * messages.
     */
    protected void verifyHomeCreateModifier(Collection homeCreateMethods, Collection implClassEJBCreateMethods) {
        Iterator i = implClassEJBCreateMethods.iterator();

        while (i.hasNext()) {
            Method m = (Method) i.next();
            int modif = m.getModifiers();
            // Since the set came from getMethods, which lists only public methods, the static and
            // final tests are the ones that can fail here.
            boolean ok = Modifier.isPublic(modif);

            if (Modifier.isFinal(modif)) {
                ok = false;
            }

            if (Modifier.isStatic(modif)) {
                ok = false;
            }

            if (!ok) {
                addError(ModelErrorConstant.ModifierPublicNotStaticNotFinal,"Bean: \"" + ejbName
                        +
                        "\" defines an ejbCreate method with illegal modifiers. Must be public, non-static, non.final.",
                        bean);
            }
        }
    }
    
    
    
    /**
     * Each home create method needs an ejbCreate with the same name suffix and the same
     * parameters; a match anywhere in the set is enough.
     */
    protected void verifyHomeCorrespondingCreateMethods(Collection homeCreateMethods, Collection implClassEJBCreateMethods) {
        Iterator i = homeCreateMethods.iterator();

        while (i.hasNext()) {
            boolean ok = false;
            Method homeMethod = (Method) i.next();

            // "createXxx" and "ejbCreateXxx" both reduce to "reateXxx"
            String homeMethodName = homeMethod.getName().substring(1);
            Iterator j = implClassEJBCreateMethods.iterator();

            while (j.hasNext()) {
                Method implMethod = (Method) j.next();
                // Safe to cut four characters because every name in this set starts with
                // "ejbCreate"; e.g. "ejbCreateByName" becomes "reateByName", matching home
                // "createByName".
                String implMethodName = implMethod.getName().substring(4);

                if (
                    (homeMethodName.equals(implMethodName)) &&
                        (haveSameParameters(implMethod, homeMethod))) {
                    ok = true;
                }
            }

            // One error per unmatched home method, naming its full signature through
            // Method.toString.
            if (!ok) {
                addError(ModelErrorConstant.MissingCorrespondingEJBCreate,"Bean \"" + ejbName +
                        "\": Cannot find matching ejbCreate for home interface's \"" +
                        homeMethod.toString() + "\".",
                        bean);
            }
        }
    }

    /**
     * Tells whether the impl class has a public constructor that takes no arguments. Other public
     * constructors with arguments are allowed. getConstructors lists public constructors only.
     */
    protected boolean hasPublicNoArgConstructor() {
        Constructor[] cons = implClass.getConstructors();
        for (int i = 0; i < cons.length; i++) {
            if (Modifier.isPublic(cons[i].getModifiers()) && cons[i].getParameterTypes().length == 0) {
                return true;
            }
        }
        // Also false when the class has only non-public constructors, for example the implicit
        // no-argument constructor of a non-public class, because getConstructors omits them.
        return false;
    }

    /**
     * Marks each home create method with a non-RMI parameter separately, since found is reset
     * per method. Each method with at least one such parameter adds its own error.
     */
    protected void verifyHomeCreateRMIArgs(Collection homeCreateMethods,
        Collection implClassCreateMethods) {
        Iterator i = homeCreateMethods.iterator();

        while (i.hasNext()) {
            Method m = (Method) i.next();
            Class[] params = m.getParameterTypes();

            boolean found = false;

            // The loop does not stop at the first failure; e.g. a method with three parameters of
            // which two fail isRMI still yields a single error for that method.
            for (int j = 0; j < params.length; j++) {
                if (!isRMI(params[j])) {
                    found = true;
                }
            }

            if (found) {
                addError(ModelErrorConstant.CreateNotRMIParam,"Bean \"" + ejbName + 
                        "\" defines one create method with illegal arguments (must be RMI).",
                        bean);
            }
        }
    }

    /**
     * Counts home create methods missing each exception and reports totals instead of one error
     * per method; the second parameter is not read.
     */
    protected void verifyHomeCreateExceptions(Collection homeCreateMethods, Collection implClassCreateMethods) {
        int remFound = 0;
        int creFound = 0;

        Iterator i = homeCreateMethods.iterator();

        while (i.hasNext()) {
            Method m = (Method) i.next();
            Class[] exceptionTypes = m.getExceptionTypes();

            boolean remoteExceptionFound = false;
            boolean createExceptionFound = false;

            for (int k = 0; k < exceptionTypes.length; k++) {
                if (isRemoteException(exceptionTypes[k])) {
                    remoteExceptionFound = true;
                }

                if (isCreateException(exceptionTypes[k])) {
                    createExceptionFound = true;
                }
            }

            // A method lacking both exceptions raises both counters, so it appears in both
            // messages.
            if (!remoteExceptionFound) {
                remFound++;
            }

            if (!createExceptionFound) {
                creFound++;
            }
        }

        // Example: three create methods, two without RemoteException, give remFound 2 and one
        // message saying "defines 2 methods"; zero gives no message.
        if (remFound == 1) {
            addError(ModelErrorConstant.CreateNoRemoteException,"Bean \"" + ejbName + 
                    "\" defines one create method that does not include RemoteException in throws clause in home interface.",
                    bean);
        }

        if (remFound > 1) {
            addError(ModelErrorConstant.CreateNoRemoteException,"Bean \"" + ejbName +
                    "\" defines " + Integer.toString(remFound) +
                    " methods that do not include RemoteException in throws clause in home interface.",
                    bean);
        }

        if (creFound == 1) {
            addError(ModelErrorConstant.CreateNoCreateException,"Bean \"" + ejbName + 
                    "\" defines one create method that does not include CreateException in throws clause in home interface.",
                    bean);
        }

        if (creFound > 1) {
            addError(ModelErrorConstant.CreateNoCreateException,"Bean \"" + ejbName + 
                    "\" defines " + Integer.toString(creFound) +
                    " create methods that do not include CreateException in throws caluse in home interface.",
                    bean);
        }
    }

    /**
     * Compares return types by class name, so each create method must return exactly the remote
     * interface type, not a subtype or supertype.
     */
    protected void verifyHomeCreateReturnType(Collection homeCreateMethods, 
    											Collection implClassReturnType) {
        int found = 0;

        Iterator i = homeCreateMethods.iterator();

        while (i.hasNext()) {
            Method m = (Method) i.next();

            // Name comparison means two Class objects with equal names pass even if they come from
            // different class loaders.
            if (!m.getReturnType().getName().equals(remoteInterfaceClass.getName())) {
                found++;
            }
        }

        // Example: with four create methods of which one returns Object, found is 1 and the
        // singular message is used.
        if (found == 1) {
            addError(ModelErrorConstant.CreateDoesNotReturnRemote,"Bean \"" + ejbName +
                    "\": One create method of home interface has wrong return type. Must be type of remote interface: \"" +
                    remoteInterfaceClass.getName() + "\".",
                    bean);
        }

        if (found > 1) {
            addError(ModelErrorConstant.CreateDoesNotReturnRemote,"Bean \"" + ejbName + "\": " +
                    Integer.toString(found) +
                    " create methods have wrong return types. Must be type of remote interface: \"" +
                    remoteInterfaceClass.getName() + "\".",
                    bean);
        }
    }

    /**
     * Checks the remote interface's type, then requires each method it declares to have a public
     * implementation method with the same name and signature, then runs three per-method RMI
     * checks.
     */
    protected void verifyRemoteInterface() {
        Class ejbObject = ejbObjectClass;

        if (ejbObject == null) {

            try {
                ejbObject = Class.forName("javax.ejb.EJBObject");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }

            ejbObjectClass = ejbObject;
        }

        if (!ejbObject.isAssignableFrom(remoteInterfaceClass)) {
            addError(ModelErrorConstant.RemoteInterfaceNotEJBObject,"Bean \"" + ejbName + 
            		"\": Remote interface must extend EJBObject.",
            		bean);
        }

        // getDeclaredMethods lists only methods declared directly on the remote interface, while
        // the implementation side uses getMethods so inherited public implementations also count.
        Method[] remoteMethods = remoteInterfaceClass.getDeclaredMethods();
        Method[] implMethods = implClass.getMethods();

        for (int i = 0; i < remoteMethods.length; i++) {
            Method rem = remoteMethods[i];
            Class declaringClass = rem.getDeclaringClass();
            // Repeats the cache lookup per method; after the load above the cached value is always
            // set here.
            Class ejbObjectCached = ejbObjectClass;

            if (ejbObjectCached == null) {

                try {
                    ejbObjectCached = Class.forName("javax.ejb.EJBObject");
                }
                catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }

                ejbObjectClass = ejbObjectCached;
            }

            // Methods declared by EJBObject are exempt from the implementation match.
            if (!declaringClass.equals(ejbObjectCached)) {
                boolean ok = false;

                for (int j = 0; j < implMethods.length; j++) {
                    Method imp = implMethods[j];

                    if (
                        (rem.getName().equals(imp.getName())) &&
                            (haveSameSignature(imp, rem))) {
                        ok = true;
                    }
                }

                // One error per remote method with no match, naming only the method name, so
                // overloads with the same name share the message text.
                if (!ok) {
                    addError(ModelErrorConstant.RemoteMethodNotInImpl,"Bean \"" + ejbName + 
                            "\" does not implement method \"" + rem.getName() +
                            "\" defined in remote interface.",
                            bean);
                }
            }

        }

        verifyRemoteRMIArgs(remoteMethods);
        verifyRemoteRMIReturnType(remoteMethods);
        verifyRemoteRemoteException(remoteMethods);
    }

    /**
     * One error per remote method whose parameter list has any type failing isRMI; a method with
     * no parameters always passes.
     */
    protected void verifyRemoteRMIArgs(Method[] remoteMethods) {
        for (int i = 0; i < remoteMethods.length; i++) {
            Method m = remoteMethods[i];
            Class[] params = m.getParameterTypes();
            boolean ok = true;

            for (int j = 0; j < params.length; j++) {
                if (!isRMI(params[j])) {
                    ok = false;
                }
            }

            if (!ok) {
                addError(ModelErrorConstant.RemoteArgNotRMI,"Bean \"" + ejbName + 
                        "\": Remote interface method \"" + m.getName() +
                        "\" has illegal argument. Must be RMI.",
                        bean);
            }
        }
    }

    /**
     * Checks each declared remote method's return type with isRMI, adding one error per failing
     * method.
     */
    protected void verifyRemoteRMIReturnType(Method[] remoteMethods) {
        for (int i = 0; i < remoteMethods.length; i++) {
            Method m = remoteMethods[i];
            Class ret = m.getReturnType();

            if (!isRMI(ret)) {
                addError(ModelErrorConstant.RemoteReturnTypeNotRMI,"Bean \"" + ejbName +
                        "\": Remote interface method \"" + m.getName() +
                        "\" must return a legal RMI type.",
                        bean);
            }
        }
    }

    /**
     * A method passes if any declared exception type satisfies isRemoteException; a method with an
     * empty throws clause always fails.
     */
    protected void verifyRemoteRemoteException(Method[] remoteMethods) {
        for (int i = 0; i < remoteMethods.length; i++) {
            Method m = remoteMethods[i];
            Class[] exs = m.getExceptionTypes();
            boolean ok = false;

            for (int j = 0; j < exs.length; j++) {
                if (isRemoteException(exs[j])) {
                    ok = true;
                }
            }

            if (!ok) {
                addError(ModelErrorConstant.RemoteNotRemoteException,"Bean \"" + ejbName +
                        "\": Remote interface method \"" + m.getName() +
                        "\" must include RemoteException in throws clause.",
                        bean);
            }
        }
    }

    /**
     * Unlike the remote check, every method declared on the local interface must be matched by a
     * public implementation method, with no exemption by declaring class.
     */
    protected void verifyLocalInterface() {
        Class ejbLocalObject = ejbLocalObjectClass;

        if (ejbLocalObject == null) {

            try {
                ejbLocalObject = Class.forName("javax.ejb.EJBLocalObject");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }

            ejbLocalObjectClass = ejbLocalObject;
        }

        if (!ejbLocalObject.isAssignableFrom(localInterfaceClass)) {
            addError(ModelErrorConstant.LocalInterfaceNotEJBLocalObject,"Bean \"" + ejbName + 
                    "\": Local interface must extend EJBLocalObject.",
                    bean);
        }

        // Only methods declared directly on the local interface are compared; methods from its
        // super-interfaces are not.
        Method[] localMethods = localInterfaceClass.getDeclaredMethods();

        Method[] implMethods = implClass.getMethods();

        for (int i = 0; i < localMethods.length; i++) {
            Method loc = localMethods[i];

            boolean ok = false;

            for (int j = 0; j < implMethods.length; j++) {
                Method imp = implMethods[j];

                if (
                    (loc.getName().equals(imp.getName())) &&
                        (haveSameSignature(imp, loc))) {
                    ok = true;
                }
            }

            if (!ok) {
                addError(ModelErrorConstant.LocalMethodNotInImpl,"Bean \"" + ejbName + 
                        "\" does not implement method \"" + loc.getName() +
                        "\" defined in local interface.",
                        bean);
            }
        }
    }

    /**
     * Checks that the local home extends EJBLocalHome, then runs the local create checks
     * regardless of that result.
     */
    protected void verifyLocalHomeInterface() {
        Class ejbLocalHome = ejbLocalHomeClass;

        if (ejbLocalHome == null) {

            try {
                ejbLocalHome = Class.forName("javax.ejb.EJBLocalHome");
            }
            catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }

            ejbLocalHomeClass = ejbLocalHome;
        }

        if (!ejbLocalHome.isAssignableFrom(localHomeInterfaceClass)) {
            addError(ModelErrorConstant.LocalHomeDoesNotExtendEJBLocalHome,"Bean \"" + ejbName +
                    "\": LocalHome interface does not extend EJBLocalHome.",
                    bean);
        }

        verifyLocalCreateMethods();

    }
    
    
    
    /**
     * Unlike the remote home path, a missing create or ejbCreate method is an error for every kind
     * of bean, and either case returns before the detail checks.
     */
    protected void verifyLocalCreateMethods() {
        Set localHomeCreateMethods = new HashSet();
        Set implClassEJBCreateMethods = new HashSet();

        Method[] methods = localHomeInterfaceClass.getMethods();

        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().startsWith("create")) {
                localHomeCreateMethods.add(methods[i]);
            }
        }

        if (localHomeCreateMethods.size() == 0)
        {
            addError(ModelErrorConstant.MissingCreateMethods,"Bean \"" + ejbName +
                    "\": LocalHome interface does not define create method(s).",
                    bean);

            return;
        }

        methods = implClass.getMethods();

        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().startsWith("ejbCreate")) {
                implClassEJBCreateMethods.add(methods[i]);
            }
        }

        if (implClassEJBCreateMethods.size() == 0) {
            addError(ModelErrorConstant.MissingEJBCreateMethods,"Bean \"" + ejbName + "\" does not define ejbCreate method(s).",
                    bean);

            return;
        }

        // These four checks run in order without early return, and the last one scans every local
        // home method, not only create methods.
        verifyLocalCorrespondingCreateMethods(localHomeCreateMethods,
            implClassEJBCreateMethods);

        verifyLocalCreateExceptions(localHomeCreateMethods,
            implClassEJBCreateMethods);

        verifyLocalCreateReturnType(localHomeCreateMethods,
            implClassEJBCreateMethods);

        verifyLocalHomeRemoteException();
    }
    
    
    
 

    
    /**
     * Matches on parameters only, ignoring the name suffix used on the remote home path, so e.g.
     * createByName(String) is satisfied by any public ejbCreate taking one String.
     */
    protected void verifyLocalCorrespondingCreateMethods(
        Collection localHomeCreateMethods, Collection implClassEJBCreateMethods) {
        int found = 0;

        Iterator i = localHomeCreateMethods.iterator();

        while (i.hasNext()) {
            boolean ok = false;
            Method localHomeMethod = (Method) i.next();

            Iterator j = implClassEJBCreateMethods.iterator();

            while (j.hasNext()) {
                Method implMethod = (Method) j.next();

                if (
                    (haveSameParameters(implMethod, localHomeMethod))) {
                    ok = true;
                }
            }

            // Unmatched methods are counted rather than reported one by one; the totals decide
            // between the singular and plural messages.
            if (!ok) {
                found++;
            }
        }

        if (found == 1) {
            addError(ModelErrorConstant.MissingCorrespondingEJBCreate,"Bean \"" + ejbName +
                    "\" defines one create method with no corresponding ejbCreate in impl. class.",
                    bean);
        }

        if (found > 1) {
            addError(ModelErrorConstant.MissingCorrespondingEJBCreate,"Bean \"" + ejbName + "\" defines " +
                    Integer.toString(found) +
                    " create methods with no corresponding ejbCreate in impl. class.",
                    bean);
        }
    }
    
    /**
     * Counts local home create methods whose throws clause has no type satisfying
     * isCreateException; the second parameter is not read.
     */
    protected void verifyLocalCreateExceptions(Collection localHomeCreateMethods, Collection implClassCreateMethods) {
        int creFound = 0;

        Iterator i = localHomeCreateMethods.iterator();

        while (i.hasNext()) {
            Method m = (Method) i.next();
            Class[] exceptionTypes = m.getExceptionTypes();

            boolean createExceptionFound = false;

            for (int k = 0; k < exceptionTypes.length; k++) {
                if (isCreateException(exceptionTypes[k])) {
                    createExceptionFound = true;
                }
            }

            if (!createExceptionFound) {
                creFound++;
            }
        }

        // Example: two create methods both missing CreateException give creFound 2 and one plural
        // message; zero gives none.
        if (creFound == 1) {
            addError(ModelErrorConstant.CreateNoCreateException,"Bean \"" + ejbName + 
                    "\" defines one create method that does not include CreateException in throws clause.",
                    bean);
        }

        if (creFound > 1) {
            addError(ModelErrorConstant.CreateNoCreateException,"Bean \"" + ejbName + 
                    "\" defines " + Integer.toString(creFound) +
                    " create methods that do not include CreateException in throws clause.",
                    bean);
        }
    }

    /**
     * Same name-based comparison as the remote version, here against the local interface; the
     * second parameter is not read.
     */
    protected void verifyLocalCreateReturnType(Collection localHomeCreateMethods,
        Collection implClassReturnType) {
        int found = 0;

        Iterator i = localHomeCreateMethods.iterator();

        while (i.hasNext()) {
            Method m = (Method) i.next();

            if (!m.getReturnType().getName().equals(localInterfaceClass.getName())) {
                found++;
            }
        }

        if (found == 1) {
            addError(ModelErrorConstant.CreateDoesNotReturnLocal,"Bean \"" + ejbName +
            		"\": One create method of local home interface has wrong return type. Must be type of local interface: \"" +
            		localInterfaceClass.getName() + "\".",
            		bean);
        }

        if (found > 1) {
            addError(ModelErrorConstant.CreateDoesNotReturnLocal,"Bean \"" + ejbName + "\": " +
                    Integer.toString(found) +
                    " create methods have wrong return types. Must be type of local interface: \"" +
                    localInterfaceClass.getName() + "\".",
                    bean);
        }
    }

    /**
     * Public, unlike the other checks, and still depends on localHomeInterfaceClass having been
     * set by verifyGeneralSettings.
     */
    public void verifyLocalHomeRemoteException() {
        // getMethods includes methods inherited from EJBLocalHome, so inherited methods are
        // counted as well.
        Method[] localHomeMethods = localHomeInterfaceClass.getMethods();

        int remFound = 0;

        for (int i = 0; i < localHomeMethods.length; i++) {
            Class[] ex = localHomeMethods[i].getExceptionTypes();
            boolean remoteExceptionFound = false;

            for (int k = 0; k < ex.length; k++) {
                if (isRemoteException(ex[k])) {
                    remoteExceptionFound = true;
                }
            }

            // Here the count grows when RemoteException is present, the reverse of the remote home
            // check, because local home methods must not declare it.
            if (remoteExceptionFound) {
                remFound++;
            }
        }

        // Example: one local create method declaring RemoteException gives remFound 1 and the
        // singular message.
        if (remFound == 1) {
            addError(ModelErrorConstant.LocalHomeRemoteException,"Bean \"" + ejbName + 
                    "\" defines one method in local home interface that includes RemoteException in throws clause.",
                    bean);
        }

        if (remFound > 1) {
            addError(ModelErrorConstant.LocalHomeRemoteException,"Bean \"" + ejbName + "\" defines " +
                    Integer.toString(remFound) +
                    " methods in local home interface that include RemoteException in throws clause.",
                    bean);
        }
    }

    /**
     * An empty reference array adds nothing; only local references are checked, and remote ones
     * pass whatever their link value.
     */
    protected void verifyEjbReferences() {
        for (int i = 0; i < ejbReferences.length; i++) {
            EjbReference ejbRef = ejbReferences[i];

            
            // A local reference needs a non-null ejb-link value; each missing one adds its own
            // error naming the reference.
            if (ejbRef.isLocal() && (ejbRef.getEjbLinkValue() == null)) {
                addError(ModelErrorConstant.MissingLinkInLocalEjbRef,"Bean \"" + ejbName + "\" defines a ejb-local-ref \"" +
                		ejbRef.getName() + "\" which does not have an ejb-link",
                		bean);
            }
        }
    }
}
