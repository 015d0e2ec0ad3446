/*
 * Translates a deployment metamodel into JACC policy statements and publishes them through the
 * configured PolicyConfigurationFactory. configure opens the module's policy context with its old
 * statements removed. It then walks the module with a visitor that hands each web application to
 * handleWebApplication, each EJB jar to handleEjbJar and each security role to a role-to-principal
 * table, and finally commits and refreshes the installed Policy. Web constraints become excluded,
 * role and unchecked permissions over JACC-qualified URL patterns built by collectQualifiedUrls.
 * The role-to-principal tables live in a static map keyed by policy ID and are read through
 * getRoleMap.
 */
package com.obnefen.eas.jacc;

import com.obnefen.eas.api.metamodel.AuthConstraint;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.EmptyMetaModelVisitor;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.ModelElement;
import com.obnefen.eas.api.metamodel.SecurityConstraint;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebComponent;
import com.obnefen.eas.api.metamodel.WebConApplication;
import com.obnefen.eas.api.metamodel.WebResourceCollection;
import com.obnefen.eas.api.metamodel.impl.DefaultSecurityConstraint;
import com.obnefen.eas.api.metamodel.impl.DefaultWebResourceCollection;
import com.obnefen.eas.ejb.metamodel.MOPSecurityRole;

import java.lang.reflect.Method;
import java.security.Policy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.jacc.EJBMethodPermission;
import javax.security.jacc.EJBRoleRefPermission;
import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContextException;
import javax.security.jacc.WebResourcePermission;
import javax.security.jacc.WebRoleRefPermission;
import javax.security.jacc.WebUserDataPermission;

import org.apache.log4j.Category;

import sun.security.provider.PolicyParser.PrincipalEntry;

/**
 * This class generates the necessary policies for implementing JACC on top of the Sun Reference
 * Implementation.
 */
public class JACCPolicyConfigurator {
    /**
     * Created once per instance when it is constructed; getPolicyConfigurationFactory can throw
     * ClassNotFoundException and PolicyContextException, which is why the constructor declares
     * both.
     */
    PolicyConfigurationFactory policyConfigurationFactory =
            PolicyConfigurationFactory.getPolicyConfigurationFactory();

    private static final Category logger;
    /**
     * Static class caches filled lazily by Class.forName; each is written only when still null and
     * then reused.
     */
    static Class loggerClass;
    static Class principalClassCache;
    static Class ejbComponentClass;

    /**
     * The seven HTTP methods treated as "every method": null method lists are expanded to this
     * array, and uncovered methods are computed as its complement.
     */
    static final String[] ANY_HTTP_METHOD =
            new String[] {"OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE"};

    static {
        // Loads this class by name for the log4j category; a missing class is rethrown as
        // NoClassDefFoundError because a static initializer cannot throw the checked exception.
        if(loggerClass == null) {
            try {
                loggerClass = Class.forName("com.obnefen.eas.jacc.JACCPolicyConfigurator");
            } catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }

        logger = Category.getInstance(loggerClass);
    }

    /**
     * Has no body of its own; the throws clause covers the policyConfigurationFactory field
     * initializer, which runs as part of construction.
     */
    public JACCPolicyConfigurator() throws PolicyContextException, ClassNotFoundException {
    }

    /**
     * The policy context ID is the module's qualified name; unconfigure must be given this same
     * string to reach the same context.
     */
    protected String getPolicyID(J2EEModule app) {
        return app.getQualifiedName();
    }

    public void unconfigure(String id) throws PolicyContextException {
        // Opening a context with remove set to true returns it in the open state with all its
        // policy statements removed, so this call alone empties the policy for the ID without
        // committing anything new.
        policyConfigurationFactory.getPolicyConfiguration(id, true);
    }

    /**
     * Configure the sun reference implementation with the JACC policies associated with the given
     * application.
     *
     * @param app the application for which policies should be configured.
     *
     * @throws PolicyContextException 
     */
    @SuppressWarnings("unchecked")
	public void configure(final J2EEModule app) throws PolicyContextException {
        // The same ID keys both the JACC policy context and the static role map, so the two stay
        // paired.
        String policyId = getPolicyID(app);

		// remove=true clears any statements left from an earlier configure of the same ID before
		// new ones are added.
		PolicyConfiguration policyConf = policyConfigurationFactory.getPolicyConfiguration(policyId, true);
        // Creates the role table for this ID if absent; the SecurityRole visitor below fills it in
        // place, so readers of getRoleMap see the entries without any further publish step.
        Map roleMap = getRoleMap(policyId, true);

        app.accept(new EmptyMetaModelVisitor() {
            public void visit(WebApplication webApp) {
                try {
                    // The visitor receives the WebApplication type but handleWebApplication needs
                    // the WebConApplication view, so the application must implement both.
                    handleWebApplication((WebConApplication)webApp, policyConf);
                } catch(PolicyContextException ex) {
                    // Visitor methods cannot throw the checked PolicyContextException, so a
                    // failure here is only logged and configure still goes on to commit whatever
                    // was added.
                    logger.error("Failure configuring JACC provider", ex);
                }
            }

            public void visit(EjbJar ejbJar) {
                try {
                    handleEjbJar(ejbJar, policyConf);
                } catch(PolicyContextException ex) {
                    logger.error("Failure configuring JACC provider", ex);
                }
            }

            // Maps one role name to principal entries: an empty or null principal list falls back
            // to the role name itself, and a missing principal class falls back to
            // java.security.Principal.
            @SuppressWarnings("unchecked")
			public void visit(SecurityRole securityRole) {
                String roleName = securityRole.getName();

                // Set up the security role -> principal mapping.
                String[] principalNames = securityRole.getPrincipalNames();
                // A role no principal is mapped to is the realm group of its name, as in
                // SecurityContext.isSubjectInRole.
                if (principalNames == null || principalNames.length == 0) {
                    principalNames = new String[] { roleName };
                }
                
                Class principalClass = securityRole.getPrincipalClass();

                if (principalClass == null) {
                    
                    // Lazily resolves and caches java.security.Principal in the shared static
                    // field so later roles skip the Class.forName call.
                    Class c = principalClassCache;
                    if(c == null) {
                        try {
                            c = Class.forName("java.security.Principal");
                        } catch(ClassNotFoundException e) {
                            throw new NoClassDefFoundError(e.getMessage());
                        }
                        principalClassCache = c;
                    }
                    principalClass = c;
                }

                PrincipalEntry[] entries = new PrincipalEntry[principalNames.length];

                for(int i = 0; i < principalNames.length; i++) {
                    // Each entry pairs the principal class name with one principal name; a role
                    // with principals "alice" and "bob" yields two entries of the same class.
                    entries[i] = new PrincipalEntry(principalClass.getName(), principalNames[i]);
                }

                // A later role of the same name in the same module replaces the earlier entry
                // array.
                roleMap.put(roleName, entries);
            }
        });

        // Commit must follow all addTo calls, since a committed configuration no longer accepts
        // statements until reopened.
        policyConf.commit();
        Policy policy = Policy.getPolicy();

        // Refresh makes the installed Policy provider reload so the newly committed context takes
        // effect.
        policy.refresh();
    }


    /**
     * Shared by all instances: policy ID to a map of role name to PrincipalEntry array.
     */
    static HashMap roleMaps = new HashMap();

    /**
     * Returns the role table for a policy ID, creating an empty one only when create is true; with
     * create false an unknown ID returns null. Lookup and creation run under the roleMaps lock so
     * two callers cannot install separate tables for one ID.
     */
    @SuppressWarnings("unchecked")
	public static Map getRoleMap(String policyId, boolean create) {
        synchronized (roleMaps) {
            Map roleMap = (Map)roleMaps.get(policyId);
        
            if(roleMap == null && create) {
                roleMap = new HashMap();
                roleMaps.put(policyId, roleMap);
            }
        
            return roleMap;
        }
    }

    /**
     * Emits web permissions in three passes: each constraint's pattern and method pair goes to the
     * excluded policy, to its roles, or is left uncovered; then every method not covered per
     * pattern is made unchecked; then each servlet gets role-reference permissions. Two maps from
     * raw URL pattern to covered method names track what the first pass claimed.
     */
    @SuppressWarnings("unchecked")
	protected void handleWebApplication(WebConApplication webApp,
                                        PolicyConfiguration policyConf) throws
            PolicyContextException {
        SecurityConstraint[] sc = ((WebApplication)webApp).getSecurityConstraints();

        // Maps each raw pattern to its qualified JACC form; every permission below is built from
        // the qualified form, while the covered maps stay keyed by the raw pattern.
        Map qualifiedUrls = collectQualifiedUrls(sc);

        // "/" is always present so that its uncovered methods end up in the unchecked policy.
        Map coveredByWebResourcesPermissions = new HashMap();
        coveredByWebResourcesPermissions.put("/", new HashSet());

        Map coveredByUserDataPermissions = new HashMap();
        coveredByUserDataPermissions.put("/", new HashSet());

        for(int i = 0; i < sc.length; i++) {
            if(logger.isDebugEnabled()) {
                if(sc[i].getDisplayName() != null) {
                    logger.debug("SecurityConstraint display name: " + sc[i].getDisplayName());
                }
            }

            // Set up WebResourcePermissions and WebUserDataPermissions.
            AuthConstraint authConstraint = sc[i].getAuthConstraint();
            WebResourceCollection[] wrc = sc[i].getWebResourceCollections();

            for(int j = 0; j < wrc.length; j++) {
                String[] methods = wrc[j].getHttpMethods();
                // A collection without http-method (an empty list in the model) covers every method.
                if(methods != null && methods.length == 0) {
                    methods = null;
                }
                String[] urls = wrc[j].getUrlPatterns();

                for(int l = 0; l < urls.length; l++) {
                    // Lookups here always succeed because collectQualifiedUrls scanned the same
                    // constraints and adds "/" itself.
                    String qualifiedUrl = (String)qualifiedUrls.get(urls[l]);

                    if(logger.isDebugEnabled()) {
                        logger.debug("Adding auth constraint " + authConstraint + " for uri "
                                     + urls[l] + ", methods "
                                     + presentHTTPMethods(methods) + ", qualified url "
                                     + qualifiedUrl);
                    }

                    WebResourcePermission resourcePermission =
                            new WebResourcePermission(qualifiedUrl, methods);

                    // Transport guarantees are matched case-insensitively; NONE, a null value and
                    // any unrecognised value all give a null connection type, which the user data
                    // permission reads as no transport requirement.
                    String transportGuarantee = sc[i].getTransportGuarantee();
                    String connectionType;

                    if (transportGuarantee == null
                        || "none".equalsIgnoreCase(transportGuarantee)) {
                        connectionType = null;
                    }
                    else if ("integral".equalsIgnoreCase(transportGuarantee)) {
                        connectionType = "INTEGRAL";
                    }
                    else if ("confidential".equalsIgnoreCase(transportGuarantee)) {
                        connectionType = "CONFIDENTIAL";
                    }
                    else {
                        connectionType = null;
                    }

                    WebUserDataPermission dataPermission =
                            new WebUserDataPermission(qualifiedUrl, methods, connectionType);

                    // A present but empty auth-constraint denies access: both the resource and the
                    // user data permission are excluded, and the methods are marked covered in
                    // both maps so no later unchecked grant overrides them.
                    if (authConstraint != null && authConstraint.isEmpty()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("addToExcludedPolicy(WebResourcePermission(\"" +
                                         qualifiedUrl + "\", " +
                                         presentHTTPMethods(methods) +
                                         "))");
                        }

                        addToCovered(coveredByWebResourcesPermissions, urls[l], methods);

                        policyConf.addToExcludedPolicy(resourcePermission);

                        addToCovered(coveredByUserDataPermissions, urls[l], methods);

                        policyConf.addToExcludedPolicy(dataPermission);
                    }
                    else {
                        // A non-empty auth-constraint grants the resource permission to each
                        // listed role.
                        if(authConstraint != null) {
                            SecurityRole[] roles = authConstraint.getSecurityRoles();

                            for(int r = 0; r < roles.length; r++) {
                                if(logger.isDebugEnabled()) {
                                    logger.debug("addToRole(" + roles[r].getName() +
                                                 ", WebResourcePermission(\"" + qualifiedUrl +
                                                 "\", " + presentHTTPMethods(methods) + "))");
                                }

                                policyConf.addToRole(roles[r].getName(), resourcePermission);
                            }

                            // With a transport guarantee the user data permission is unchecked and
                            // its methods count as covered, so the generic no-transport grant in
                            // the later pass leaves them out.
                            if (connectionType != null) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("addToUnchecked(WebUserDataPermission(\"" +
                                                 qualifiedUrl + "\", " +
                                                 presentHTTPMethods(methods) + ", " +
                                                 connectionType + "))");
                                }

                                policyConf.addToUncheckedPolicy(dataPermission);

                                addToCovered(coveredByUserDataPermissions, urls[l], methods);
                            }
                            else {
                                // Without a transport guarantee the pattern is recorded with no
                                // methods, which the later pass turns into an unchecked
                                // no-transport user data permission for every method unless
                                // another constraint covers some.
                                addToCovered(coveredByUserDataPermissions, urls[l], new String[0]);
                            }

                            addToCovered(coveredByWebResourcesPermissions, urls[l], methods);
                        }
                        else {
                            // Without an auth constraint the pattern is recorded with no methods.
                            // It later becomes unchecked for all methods as a resource permission;
                            // a transport guarantee is kept as an unchecked user data permission.
                            addToCovered(coveredByWebResourcesPermissions, urls[l], new String[0]);
                            if (connectionType != null) {
                                policyConf.addToUncheckedPolicy(dataPermission);
                                addToCovered(coveredByUserDataPermissions, urls[l], methods);
                            }
                            else {
                                addToCovered(coveredByUserDataPermissions, urls[l], new String[0]);
                            }
                        }
                    }
                }
            }
        }


        // An empty covered set means no method was claimed, so a null method list grants all
        // methods; a non-empty set grants its complement. For example, a pattern covered only for
        // DELETE gets an unchecked permission for OPTIONS, GET, HEAD, POST, PUT and TRACE.
        Iterator itor = coveredByWebResourcesPermissions.entrySet().iterator();

        while(itor.hasNext()) {
            Map.Entry entry = (Map.Entry)itor.next();
            String url = (String)entry.getKey();
            Set coveredMethodsSet = (Set)entry.getValue();

            String qualifiedUrl = (String)qualifiedUrls.get(url);

            String[] coveredMethods = (String[])coveredMethodsSet.toArray(new String[0]);
            String[] uncoveredMethods;

            if(coveredMethods.length == 0) {
                uncoveredMethods = (String[])null;
            }
            else {
                uncoveredMethods = complementaryMethods(coveredMethods);
            }

            // All seven methods are covered, so there is nothing left to leave unchecked for this
            // pattern.
            if (uncoveredMethods != null && uncoveredMethods.length <= 0) {
                continue;
            }

            if(logger.isDebugEnabled()) {
                logger.debug("addToUncheckedPolicy(WebResourcePermission(\"" + qualifiedUrl +
                             "\", " + presentHTTPMethods(uncoveredMethods) + "))");
            }

            policyConf.addToUncheckedPolicy(new WebResourcePermission(qualifiedUrl,
                                                                      uncoveredMethods));
        }

        // Same complement rule for user data permissions, always with a null connection type so
        // uncovered methods carry no transport requirement.
        itor = coveredByUserDataPermissions.entrySet().iterator();

        while(itor.hasNext()) {
            Map.Entry entry = (Map.Entry)itor.next();
            String url = (String)entry.getKey();
            Set coveredMethodsSet = (Set)entry.getValue();

            String qualifiedUrl = (String)qualifiedUrls.get(url);

            String[] coveredMethods = (String[])coveredMethodsSet.toArray(new String[0]);
            String[] uncoveredMethods;

            if(coveredMethods.length == 0) {
                uncoveredMethods = (String[])null;
            }
            else {
                uncoveredMethods = complementaryMethods(coveredMethods);
            }

            if (uncoveredMethods != null && uncoveredMethods.length <= 0) {
                continue;
            }

            if(logger.isDebugEnabled()) {
                logger.debug("addToUnchecked(WebUserDataPermission(\"" + qualifiedUrl +
                             "\", " + presentHTTPMethods(uncoveredMethods) + "))");
            }

            policyConf.addToUncheckedPolicy(new WebUserDataPermission(qualifiedUrl,
                                                                      uncoveredMethods, null));
        }

        // The application's declared roles, used below to give each servlet a self-named reference
        // to every role it does not already reference.
        SecurityRole[] securityRoles = ((WebApplication)webApp).getSecurityRoles();
        WebComponent[] servlets = ((WebApplication)webApp).getComponents();

        for(int s = 0; s < servlets.length; s++) {
            // Built-in default servlets get no role references.
            if(((ModelElement)servlets[s]).getName().startsWith("obnefen_default")) {
                continue;
            }

            // Keys are role-reference names used by the servlet; values are the security roles
            // they link to.
            Map roleMap = servlets[s].getSecurityRoleMap();

            // Set up role mapping for all roles in deployment descriptor.
            Set coveredRoles = new HashSet();

            {
                Iterator roleRefIterator = roleMap.entrySet().iterator();

                while(roleRefIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)roleRefIterator.next();
                    String roleName = (String)entry.getKey();
                    SecurityRole roleLink = (SecurityRole)entry.getValue();

                    // The permission is named by the reference, but granted to the linked role; a
                    // reference "mgr" linked to role "manager" puts WebRoleRefPermission(servlet,
                    // "mgr") into "manager".
                    WebRoleRefPermission roleRefPermission =
                            new WebRoleRefPermission(((ModelElement)servlets[s]).getName(), roleName);

                    if(logger.isDebugEnabled()) {
                        logger.debug("addToRole(" + roleLink + ", WebRoleRefPermission(" +
                                     ((ModelElement)servlets[s]).getName() + ", " + roleName +
                                     "))");
                    }

                    policyConf.addToRole(roleLink.getName(), roleRefPermission);

                    // Records the reference name, not the linked role, since the self-reference
                    // loop below compares against reference names.
                    coveredRoles.add(roleName);
                }
            }

            // Roles whose name is not used as a role reference get a reference to themselves.
            for(int r = 0; r < securityRoles.length; r++) {
                String roleName = securityRoles[r].getName();

                // A declared role already used as a reference name keeps only its mapping from the
                // loop above.
                if(!coveredRoles.contains(roleName)) {
                    WebRoleRefPermission roleRefPermission =
                            new WebRoleRefPermission(((ModelElement)servlets[s]).getName(),
                                                     roleName);

                    if(logger.isDebugEnabled()) {
                        logger.debug("addToRole(WebRoleRefPermission(" +
                                     ((ModelElement)servlets[s]).getName() + ", " + roleName + "))");
                    }

                    policyConf.addToRole(roleName, roleRefPermission);
                }
            }
        }
    }

    /**
     * Adds methods to the URL's covered set, creating the set on first use. Null means every
     * method and adds all seven; an empty array only creates the entry, which the final passes
     * treat as "nothing covered".
     */
    private void addToCovered(Map map, String url, String[] methods) {
        Set coveredMethods = (Set)map.get(url);

        if(coveredMethods == null) {
            coveredMethods = new HashSet();
            map.put(url, coveredMethods);
        }

        if(methods == null) {
            methods = ANY_HTTP_METHOD;
        }

        for(int i = 0; i < methods.length; i++) {
            coveredMethods.add(methods[i]);
        }
    }

    /**
     * Returns those of the seven methods that no entry in the given list matches, compared
     * case-insensitively; null or empty input returns all seven. Names outside the seven never
     * remove anything, so a list of only PATCH returns all seven.
     */
    private String[] complementaryMethods(String[] methods) {
        if(methods == null || methods.length == 0) {
            return ANY_HTTP_METHOD;
        }

        ArrayList result = new ArrayList();

        // The labelled continue skips a method as soon as any covered entry matches it.
        outer:
        for(int i = 0; i < ANY_HTTP_METHOD.length; i++) {
            for(int j = 0; j < methods.length; j++) {
                if(methods[j].equalsIgnoreCase(ANY_HTTP_METHOD[i])) {
                    continue outer;
                }
            }

            result.add(ANY_HTTP_METHOD[i]);
        }

        return (String[])result.toArray(new String[result.size()]);
    }

    /**
     * Formats a method list for debug output only; null or empty shows as "*" to match the
     * all-methods meaning.
     */
    private String presentHTTPMethods(String[] methods) {
        if(methods == null || methods.length == 0) {
            return "*";
        }

        StringBuffer sb = new StringBuffer();

        for(int i = 0; i < methods.length; i++) {
            sb.append(methods[i]);

            if(i < methods.length - 1) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    /**
     * Builds the JACC qualified form of every URL pattern: the pattern followed by colon-separated
     * patterns that take precedence over it. Prefix patterns list the longer prefixes and exact
     * paths they subsume, extension patterns list every prefix and the exact paths with that
     * extension, exact paths stand alone, and "/" lists all the others.
     */
    Map collectQualifiedUrls(SecurityConstraint[] sc) {
        Map result = new HashMap();
        ArrayList prefixMappingList = new ArrayList();

        // key on *.jsp
        ArrayList extensionMappingList = new ArrayList();
        ArrayList exactMappingList = new ArrayList();

        // First collect mappings.
        for(int s = 0; s < sc.length; s++) {
            WebResourceCollection[] wrc = sc[s].getWebResourceCollections();

            for(int w = 0; w < wrc.length; w++) {
                String[] urls = wrc[w].getUrlPatterns();

                for(int u = 0; u < urls.length; u++) {
                    String url = urls[u];

                    // The default pattern "/" is qualified separately below.
                    if(url.equals("/")) {
                        continue;
                    }

                    if(url.startsWith("*.")) {
                        String extension = url.substring(2);
                        extensionMappingList.add(extension);
                    }
                    else if(url.startsWith("/") && url.endsWith("/*")) {
                        String keyPrefix = url.substring(0, url.length() - 1);

                        prefixMappingList.add(keyPrefix);
                    }
                    else {
                        exactMappingList.add(url);
                    }
                }
            }
        }

        String[] prefixMappings = new String[prefixMappingList.size()];
        prefixMappingList.toArray(prefixMappings);

        String[] extensionMappings = new String[extensionMappingList.size()];
        extensionMappingList.toArray(extensionMappings);

        String[] exactMappings = new String[exactMappingList.size()];
        exactMappingList.toArray(exactMappings);

        for(int p1 = 0; p1 < prefixMappings.length; p1++) {
            String prefix1 = prefixMappings[p1];
            StringBuffer sb = new StringBuffer(prefix1 + '*');

            for(int p2 = 0; p2 < prefixMappings.length; p2++) {
                String prefix2 = prefixMappings[p2];

                if(subsumes(prefix1, prefix2)) {
                    sb.append(':');
                    sb.append(prefix2);
                    sb.append('*');
                }
            }

            for(int e = 0; e < exactMappings.length; e++) {
                String s = exactMappings[e];

                if(subsumes(prefix1, s)) {
                    sb.append(':');
                    sb.append(s);
                }
            }

            result.put(prefix1 + "*", sb.toString());
        }

        for(int x = 0; x < extensionMappings.length; x++) {
            String extension = extensionMappings[x];
            StringBuffer sb =  new StringBuffer("*.");
            sb.append(extension);

            for(int p = 0; p < prefixMappings.length; p++) {
                sb.append(':');
                sb.append(prefixMappings[p] + '*');
            }

            for(int e = 0; e < exactMappings.length; e++) {
                String s = exactMappings[e];

                if(s.endsWith("." + extension)) {
                    sb.append(':');
                    sb.append(s);
                }
            }

            result.put("*." + extension, sb.toString());
        }

        // Exact patterns need no qualification and map to themselves.
        for(int e = 0; e < exactMappings.length; e++) {
            result.put(exactMappings[e], exactMappings[e]);
        }

        {
            StringBuffer sb = new StringBuffer("/");

            for(int p = 0; p < prefixMappings.length; p++) {
                sb.append(':');
                sb.append(prefixMappings[p]);
                sb.append('*');
            }

            for(int e = 0; e < exactMappings.length; e++) {
                sb.append(':');
                sb.append(exactMappings[e]);
            }

            for(int x = 0; x < extensionMappings.length; x++) {
                sb.append(":*.");
                sb.append(extensionMappings[x]);
            }

            result.put("/", sb.toString());
        }

        return result;
    }

    /**
     * True when prefix s1 strictly covers s2: s2 is longer and starts with s1, or s1 is s2 plus a
     * trailing slash. subsumes("/a/", "/a/b") and subsumes("/a/", "/a") are true; subsumes("/a/",
     * "/ab") and subsumes("/a/", "/a/") are false.
     */
    protected static boolean subsumes(String s1, String s2) {
        if(s1.equals(s2)) {
            return false;
        }

        if(s2.startsWith(s1)) {
            return true;
        }

        // Lets prefix "/a/" qualify the exact path "/a", which startsWith alone would miss.
        if((s1.length() == s2.length() + 1) && (s1.equals(s2 + '/'))) {
            return true;
        }

        return false;
    }

    /**
     * For each EJB component, turns every operation into one EJBMethodPermission that is excluded,
     * granted to its roles or unchecked, and then grants each role reference to its linked role.
     * Operations with no reflective Method are logged and get no permission.
     */
    @SuppressWarnings("unchecked")
	protected void handleEjbJar(EjbJar ejbJar, PolicyConfiguration policyConf) throws
            PolicyContextException {

        // Lazily resolves and caches the EjbComponent class in the static field, used as the type
        // filter for selecting components from the jar.
        Class c = ejbComponentClass;
        if(c == null) {
            try {
                c = Class.forName("com.obnefen.eas.api.metamodel.EjbComponent");
            } catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            ejbComponentClass = c;
        }

        EjbComponent[] components = (EjbComponent[])ejbJar.selectModelElements(new TypePredicate(c), new EjbComponent[0]);

        for(int c1 = 0; c1 < components.length; c1++) {
            EjbOperation[] operations = components[c1].getOperations();

            for(int o = 0; o < operations.length; o++) {
                EjbOperation op = operations[o];

                // Set up EJB method permissions.
                String methodIntf;

                // The remote and home flags select one of the four interface names, so a local
                // home operation gets "LocalHome".
                if(op.isRemoteOperation()) {
                    if(op.isHomeOperation()) {
                        methodIntf = "Home";
                    }
                    else {
                        methodIntf = "Remote";
                    }
                }
                else {
                    if(op.isHomeOperation()) {
                        methodIntf = "LocalHome";
                    }
                    else {
                        methodIntf = "Local";
                    }
                }

                // Get a list of parameter types from the java.lang.reflect.Method instance.
                Method method = op.getMethod();

                if(method == null) {
                    logger.warn("Cannot find method for " + op);
                }
                else {
                    Class[] parameterTypes = method.getParameterTypes();
                    String[] methodParams;

                    // Parameters are given by class name, for example "java.lang.String" or "[I";
                    // a method without parameters passes null rather than an empty array.
                    if(parameterTypes.length == 0) {
                        methodParams = (String[])null;
                    }
                    else {
                        methodParams = new String[parameterTypes.length];

                        for(int m = 0; m < parameterTypes.length; m++) {
                            methodParams[m] = parameterTypes[m].getName();
                        }
                    }

                    // Create the method permission.
                    EJBMethodPermission methodPermission =
                            new EJBMethodPermission(components[c1].getName(), op.getName(), methodIntf,
                                                    methodParams);

                    // Exclusion is checked first, so an operation marked both excluded and
                    // unchecked ends up only in the excluded policy.
                    if(operations[o].isExcluded()) {
                        if(logger.isDebugEnabled()) {
                            logger.debug("addToExcludedPolicy(EJBMethodPermission(" +
                                         components[c1].getName() + ", " + op.getName() + ", " +
                                         methodIntf + ", " + methodParams + "))");
                        }

                        policyConf.addToExcludedPolicy(methodPermission);
                    }
                    else {
                        // A role-bound operation with no roles adds no statement at all.
                        if(!operations[o].isUnchecked()) {
                            SecurityRole[] roles = op.getSecurityRoles();

                            for(int r = 0; r < roles.length; r++) {
                                if(logger.isDebugEnabled()) {
                                    logger.debug("addToRole(EJBMethodPermission(" +
                                                 roles[r].getName() + ", " +
                                                 components[c1].getName() + ", " + op.getName() +
                                                 ", " + methodIntf + ", " + methodParams + "))");
                                }

                                policyConf.addToRole(roles[r].getName(), methodPermission);
                            }
                        }
                        else {
                            if(logger.isDebugEnabled()) {
                                logger.debug("addToUncheckedPolicy(EJBMethodPermission(" +
                                             components[c1].getName() + ", " + op.getName() + ", " +
                                             methodIntf + ", " + methodParams + "))");
                            }

                            policyConf.addToUncheckedPolicy(methodPermission);
                        }
                    }
                }
            }

            // Establish role references.
            Map securityRoles = components[c1].getSecurityRoleMap();
            // As on the web side, the permission carries the reference name and is granted to the
            // linked role's name; no self-references are added for unreferenced roles.
            for(Iterator entries = securityRoles.entrySet().iterator();entries.hasNext();) {
                Map.Entry e = (Map.Entry)entries.next();
                String roleName = (String)e.getKey();
                MOPSecurityRole roleLink = (MOPSecurityRole)e.getValue();

                // Create the role reference permission.
                EJBRoleRefPermission roleRefPermission =
                        new EJBRoleRefPermission(components[c1].getName(), roleName);

                policyConf.addToRole(roleLink.getName(), roleRefPermission);
            }
        }
    }

    /**
     * Command-line aid that prints the qualified form of each given URL pattern, or of a built-in
     * sample when none are given; the output order follows the HashMap and is not fixed.
     */
    public static void main(String[] urlPatterns) throws Exception {
        if(urlPatterns.length == 0) {
            urlPatterns = new String[] {
                "/a/*", "/b/*", "/a", "/b", "*.asp"
            };
        }

        DefaultWebResourceCollection collection = new DefaultWebResourceCollection();
        collection.setUrlPatterns(urlPatterns);
        DefaultSecurityConstraint constraint = new DefaultSecurityConstraint();
        constraint.addModelElement(collection);
        // Constructing an instance also obtains the policy configuration factory, so this needs a
        // JACC provider available even though only pattern qualification is run.
        Map qualified = new JACCPolicyConfigurator().collectQualifiedUrls(new SecurityConstraint[] {constraint});
        for(Iterator i = qualified.keySet().iterator(); i.hasNext();) {
            String pattern = (String)i.next();
            System.out.println(pattern + " -> " + qualified.get(pattern));
        }
    }
}
