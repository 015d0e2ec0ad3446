/*
 * Turns a J2EE deployment model, which is an enterprise archive, a lone web application or a lone
 * EJB jar, into a DOM document rooted at an obnefen-app-conf element. dump checks the module type,
 * prepares the document and hands the root to a chain of handle methods. Each handler appends one
 * kind of child element, so the order of the calls fixes the element order. Most handlers query
 * the model through selectModelElements with a predicate and emit one element per match. The
 * cmpResourceWritten flag is shared between handleEnterpriseBeans and handleCmpResource so that
 * each dump writes at most one cmp-resource.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EjbStatefulSessionComponent;
import com.obnefen.eas.api.metamodel.EmptyMetaModelVisitor;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.IORSecurityConfig;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.MailResourceConf;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.Query;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebserviceEndpoint;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Relies on the inherited createDocument, doc, newElement, appendAttribute, appendPCData and
 * appendPCDataOpt members; this class decides which elements appear, in what order and from which
 * model values.
 */
public class ObnefenAppConfModelDumper extends ModelDumper {    
    
    /**
     * handleCmpResource sets this to true once a cmp-resource element exists, and
     * handleEnterpriseBeans resets it to false before each pass over the table layouts. Because it
     * is instance state, two dumps running at once on one instance would share it.
     */
    transient boolean cmpResourceWritten;

    /**
     * Any other module type is rejected with IllegalArgumentException, because the handlers cast
     * to EnterpriseArchive whenever a module is neither a WebApplication nor an EjbJar. A null
     * argument fails with NullPointerException, since every instanceof test is false and the
     * message then calls getClass on it. createDocument runs first because handleObnefenSystemConf
     * appends the root to doc.
     */
    public Document dump(J2EEModule j2eeModule) {
        if (!(j2eeModule instanceof EnterpriseArchive) && !(j2eeModule instanceof WebApplication) && !(j2eeModule instanceof EjbJar)) {
            throw new IllegalArgumentException("Argument must be of type " + EnterpriseArchive.class.getName() + " or " + EjbJar.class.getName() + " or " + WebApplication.class.getName() + " (was " + j2eeModule.getClass().getName() + ")");
        }
        createDocument();
        handleObnefenSystemConf(doc, j2eeModule);
        return doc;
    }

    /**
     * The call order fixes the order of the child elements under obnefen-app-conf: role-mapping,
     * then web-app, enterprise-beans and application-client.
     */
    void handleObnefenSystemConf(Document doc, J2EEModule j2eeModule) {
        Element enterpriseArchiveElement = doc.createElement("obnefen-app-conf");
        doc.appendChild(enterpriseArchiveElement);
        // handleSystemName and handleConnector have empty bodies, so the root's children come only
        // from the other four calls.
        handleSystemName(enterpriseArchiveElement, j2eeModule);
        handleRoleMapping(enterpriseArchiveElement, j2eeModule);
        handleWebApp(enterpriseArchiveElement, j2eeModule);
        handleEnterpriseBeans(enterpriseArchiveElement, j2eeModule);
        handleApplicationClient(enterpriseArchiveElement, j2eeModule);
        handleConnector(enterpriseArchiveElement, j2eeModule);
    }

    void handleSystemName(Element enterpriseArchiveElement, J2EEModule j2eeModule) {
    }

    /**
     * Merges the security roles of every relevant module into one role element per distinct role
     * name. For an enterprise archive all contained modules are read; otherwise only the module
     * itself is read. The role-mapping element is written even when no role is found. Each module
     * is cast to Namespace, so a module that is not one fails with ClassCastException.
     */
    void handleRoleMapping(Element enterpriseArchiveElement, J2EEModule j2eeModule) {
        Element roleMappingElement = newElement(enterpriseArchiveElement, "role-mapping");
        J2EEModule[] modules = new J2EEModule[] { j2eeModule };
        if (j2eeModule instanceof EnterpriseArchive) {
            modules = ((EnterpriseArchive) j2eeModule).getModules();
        }
        // The TreeMap keeps role names in natural String order, so role elements come out sorted
        // whatever the module order.
        Map<String, Set<String>> m = new TreeMap<String, Set<String>>();
        for (int i = 0; i < modules.length; i++) {
            Namespace namespace = (Namespace) modules[i];
            SecurityRole[] securityRoles = (SecurityRole[]) namespace.selectModelElements(new TypePredicate(SecurityRole.class), new SecurityRole[0]);
            for (int j = 0; j < securityRoles.length; j++) {
                String name = securityRoles[j].getName();
                String[] names = securityRoles[j].getPrincipalNames();
                // The set of a role already seen in an earlier module is reused, so principals
                // accumulate. For example, "admin" with {u1, u2} in one module and {u2, u3} in
                // another gives one admin role with three principals.
                Set<String> s = m.get(name);
                if (s == null) {
                    s = new HashSet<String>();
                }
                for (int k = 0; k < names.length; k++) {
                    s.add(names[k]);
                }
                // The put matters only for a newly created set; for a reused set it stores the
                // same object again.
                m.put(name, s);
            }
        }
        for (Iterator i = m.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry) i.next();
            String roleName = (String) me.getKey();
            Set<String> s = (Set<String>) me.getValue();
            Element roleElement = newElement(roleMappingElement, "role");
            appendAttribute(roleElement, "name", roleName);
            Element principalsElement = newElement(roleElement, "principals");
            // Principals come from a HashSet, so duplicates are gone and the element order follows
            // HashSet iteration rather than insertion or alphabetical order.
            for (Iterator j = s.iterator(); j.hasNext();) appendPCDataOpt(principalsElement, "principal", (String) j.next());
        }
    }

    /**
     * Writes nothing for a lone EJB jar. A lone web application gives one web-app element. An
     * enterprise archive gives one per contained WebApplication, in module order, and none if it
     * holds no web application.
     */
    void handleWebApp(Element enterpriseArchiveElement, J2EEModule j2eeModule) {
        if (j2eeModule instanceof EjbJar) return;
        WebApplication[] webApps;
        if (j2eeModule instanceof WebApplication) {
            webApps = new WebApplication[] { (WebApplication) j2eeModule };
        } else {
            ArrayList al = new ArrayList();
            J2EEModule[] modules = ((EnterpriseArchive) j2eeModule).getModules();
            for (int i = 0; i < modules.length; i++) {
                if (modules[i] instanceof WebApplication) {
                    al.add(modules[i]);
                }
            }
            webApps = new WebApplication[al.size()];
            al.toArray(webApps);
        }
        for (int i = 0; i < webApps.length; i++) {
            // The call sequence fixes the child order in each web-app: uri, context-root, endpoint
            // names, then the env-entry, ejb-ref, resource-ref and resource-env-ref elements.
            Element webAppElement = newElement(enterpriseArchiveElement, "web-app");
            handleUriName(webAppElement, webApps[i]);
            handleContextRoot(webAppElement, webApps[i]);
            handleEndPoint(webAppElement, webApps[i]);
            handleEnvEntry(webAppElement, webApps[i]);
            handleEjbRef(webAppElement, webApps[i]);
            handleResourceRef(webAppElement, webApps[i]);
            handleResourceEnvRef(webAppElement, webApps[i]);
        }
    }

    /**
     * A null or whitespace-only context root becomes "/". Any other value is written untrimmed, so
     * " /shop " keeps its spaces.
     */
    void handleContextRoot(Element webAppElement, WebApplication webApplication) {
        String ctx = webApplication.getContextRoot();
        if (ctx == null || ctx.trim().length() == 0) ctx = "/";
        appendPCDataOpt(webAppElement, "context-root", ctx);
    }

    /**
     * Writes one endpoint element per name, in the order getEndpointNames returns them; an empty
     * array adds nothing.
     */
    void handleEndPoint(Element webAppElement, WebApplication webApplication) {
        String[] en = webApplication.getEndpointNames();
        for (int i = 0; i < en.length; i++) {
            appendPCDataOpt(webAppElement, "endpoint", en[i]);
        }
    }

    void handleUriName(Element webAppElement, WebApplication webApplication) {
        appendPCDataOpt(webAppElement, "uri", webApplication.getURI());
    }

    /**
     * Skipped for a lone web application. For an EJB jar or an enterprise archive the
     * enterprise-beans element is always written, even with no beans. Only EjbJar modules
     * contribute ejb elements, in module order and then in selection order within each module.
     */
    void handleEnterpriseBeans(Element enterpriseArchiveElement, J2EEModule j2eeModule) {
        if (j2eeModule instanceof WebApplication) return;
        Element enterpriseBeansElement = newElement(enterpriseArchiveElement, "enterprise-beans");
        // The cast to EnterpriseArchive is reached only for a module that is neither a
        // WebApplication nor an EjbJar, and dump restricts that case to EnterpriseArchive.
        J2EEModule[] modules = j2eeModule instanceof EjbJar ? new J2EEModule[] { j2eeModule } : ((EnterpriseArchive) j2eeModule).getModules();
        for (int i = 0; i < modules.length; i++) {
            if (modules[i] instanceof EjbJar) {
                Namespace namespace = (Namespace) modules[i];
                EjbComponent[] ejbs = (EjbComponent[]) namespace.selectModelElements(new TypePredicate(EjbComponent.class), new EjbComponent[0]);
                for (int j = 0; j < ejbs.length; j++) {
                    handleEjb(enterpriseBeansElement, ejbs[j]);
                }
            }
        }
        
        // A single <cmp-resource> is written after all <ejb> elements, taken from the first table layout with a data source.
        final ArrayList tableLayoutList = new ArrayList();
        for (int i = 0; i < modules.length; i++) {
            // The visitor runs over every module, not only EJB jars, and collects each TableLayout
            // it reaches in visiting order; that order decides which layout supplies the
            // cmp-resource.
            new EmptyMetaModelVisitor() {
                public void visit(TableLayout tableLayout) {
                    tableLayoutList.add(tableLayout);
                }
            }.applyTo(modules[i]);
        }
        // The reset must come before the loop, otherwise a second dump on the same instance would
        // find the flag still true and write no cmp-resource.
        cmpResourceWritten = false;
        for(Iterator i = tableLayoutList.iterator(); i.hasNext();) {
            handleCmpResource(enterpriseBeansElement, (TableLayout) i.next());
        }
        
    }

    /**
     * The call sequence fixes the child order of an ejb element. The cmp, MDB connection factory
     * and idle-timeout handlers return without writing for beans of other kinds, and
     * webservice-endpoint elements always come last.
     */
    void handleEjb(Element enterpriseBeansElement, EjbComponent ejbComponent) {
        Element ejbElement = newElement(enterpriseBeansElement, "ejb");
        handleEjbName(ejbElement, ejbComponent);
        handleJndiName(ejbElement, ejbComponent);
        handleCmp(ejbElement, ejbComponent);
        handlePrincipal(ejbElement, ejbComponent);
        handleMdbConnectionFactory(ejbElement, ejbComponent);
        handleIorSecurityConfig(ejbElement, ejbComponent);
        handleMaxPoolSize(ejbElement, ejbComponent);
        handleDefaultPoolSize(ejbElement, ejbComponent);
        handlePoolTimeout(ejbElement, ejbComponent);
        handleIdleTimeout(ejbElement, ejbComponent);
        handleEnvEntry(ejbElement, ejbComponent);
        handleEjbRef(ejbElement, ejbComponent);
        handleResourceRef(ejbElement, ejbComponent);
        handleResourceEnvRef(ejbElement, ejbComponent);
        WebserviceEndpoint[] wsEndpoints = (WebserviceEndpoint[]) ejbComponent.selectModelElements(new TypePredicate(WebserviceEndpoint.class), new WebserviceEndpoint[0]);
        for (int i = 0; i < wsEndpoints.length; i++) {
            handleWebserviceEndpoint(ejbElement, wsEndpoints[i]);
        }
    }

    /**
     * port-component-name goes through appendPCData, while the address and transport guarantee go
     * through appendPCDataOpt.
     */
    void handleWebserviceEndpoint(Element parent, WebserviceEndpoint wsEndpoint) {
        Element wsEndpointElm = newElement(parent, "webservice-endpoint");
        appendPCData(wsEndpointElm, "port-component-name", wsEndpoint.getPortComponentName());
        appendPCDataOpt(wsEndpointElm, "endpoint-address-uri", wsEndpoint.getEndpointAddressURI());
        appendPCDataOpt(wsEndpointElm, "transport-guarantee", wsEndpoint.getTransportGuarantee());
        String authMethod = wsEndpoint.getAuthMethod();
        // login-config is written only when an auth method is set. The check does not trim, so a
        // whitespace-only method still produces one, with realm added inside it.
        if (authMethod == null || authMethod.length() == 0) return;
        Element loginConfigElm = newElement(wsEndpointElm, "login-config");
        appendPCData(loginConfigElm, "auth-method", authMethod);
        appendPCDataOpt(loginConfigElm, "realm", wsEndpoint.getRealm());
    }

    /**
     * Only CMP entity beans that have a table layout get a cmp element. Inside it the order is
     * table-name, one cmp-field per table field, the sql-statement elements, the two table flags
     * and, when one is set, is-modified-method.
     */
    void handleCmp(Element beanElement, EjbComponent bean) {
        if (!(bean instanceof EjbCmpEntityComponent)) return;
        EjbCmpEntityComponent cmp = (EjbCmpEntityComponent) bean;
        TableLayout tl = cmp.getTableLayout();
        if (tl == null) return;
        Element cmpElement = newElement(beanElement, "cmp");
        appendPCDataOpt(cmpElement, "table-name", tl.getName());
        TableField[] tfs = tl.getFields();
        for (int i = 0; i < tfs.length; i++) {
            TableField tf = tfs[i];
            Element fieldElement = newElement(cmpElement, "cmp-field");
            appendPCDataOpt(fieldElement, "field-name", tf.getName());
            // db-field-name is taken from the mangled column name, not from the bean field name
            // written just above.
            appendPCDataOpt(fieldElement, "db-field-name", tf.getMangledName());
            appendPCDataOpt(fieldElement, "db-field-type", tf.getSQLType());
        }
        handleSql(cmpElement, cmp);
        // The boolean flags are written as the strings "true" or "false".
        appendPCDataOpt(cmpElement,"create-table-deploy", new Boolean(tl.getCreateOnDeploy()).toString());
        appendPCDataOpt(cmpElement,"delete-table-undeploy", new Boolean(tl.getDeleteOnUndeploy()).toString());
        if (cmp.getIsModifiedMethod() != null) {
            appendPCDataOpt(cmpElement, "is-modified-method", cmp.getIsModifiedMethod().getName());
        }
    }

    /**
     * Called once per collected layout. The first layout with a non-blank data source JNDI name
     * writes the element and sets the flag, and later calls return at once. Layouts with a null or
     * blank name are passed over without setting the flag. For example, with layouts named blank,
     * "jdbc/a" and "jdbc/b", only "jdbc/a" is written.
     */
    void handleCmpResource(Element enterpriseBeansElement, TableLayout layout) {
        if (cmpResourceWritten) return;
        if (layout.getDataSourceJndiName() != null && layout.getDataSourceJndiName().trim().length() > 0) {
            Element cmpResElement = newElement(enterpriseBeansElement, "cmp-resource");
            appendPCDataOpt(cmpResElement, "jndi-name", layout.getDataSourceJndiName());
            Element prinEle = newElement(cmpResElement, "resource-principal");
            appendPCDataOpt(prinEle, "principal", layout.getDataSourcePrincipal());
            appendPCDataOpt(prinEle, "password", layout.getDataSourcePassword());
            cmpResourceWritten = true;
        }
    }

    void handleEjbName(Element ejbElement, EjbComponent ejbComponent) {
        appendPCDataOpt(ejbElement, "ejb-name", ejbComponent.getName());
    }

    /**
     * A message-driven bean uses the JNDI name of its message destination. The cast needs
     * isMessageDrivenComponent to be true only for EjbMessageDrivenComponent instances, and
     * getMessageDestination must return a value. Other beans use their home JNDI name.
     */
    void handleJndiName(Element ejbElement, EjbComponent ejbComponent) {
        if (ejbComponent.isMessageDrivenComponent()) {
            appendPCDataOpt(ejbElement, "jndi-name", ((EjbMessageDrivenComponent) ejbComponent).getMessageDestination().getJndiName());
        } else {
            appendPCDataOpt(ejbElement, "jndi-name", ejbComponent.getHomeJndiName());
        }
    }
    
    /**
     * Emits one sql-statement per Query that has both a non-blank SQL expression and a query
     * method; a query lacking either is skipped.
     */
    void handleSql(Element cmpElement,  EjbComponent ejbComponent) {
        Query[] queries = (Query[]) ejbComponent.selectModelElements(new TypePredicate(Query.class), new Query[0]);
        for (int i=0; i<queries.length; i++) {
            Query que = queries[i];
            if(que.getSQLExpression() == null || que.getSQLExpression().trim().length() <= 0 || que.getQueryMethod() == null) continue;
            Element sqlStatementElement = newElement(cmpElement, "sql-statement");
            Method method = queries[i].getQueryMethod();
            Element methodElement = newElement(sqlStatementElement, "method");
            appendPCDataOpt(methodElement, "method-name", method.getName());
            Element methodParamsElement = newElement(methodElement, "method-params");
            // Parameter types are written with Class.getName. For example, findByName(String, int)
            // yields the method-param values "java.lang.String" and "int", and a String[]
            // parameter yields "[Ljava.lang.String;".
            Class[] params = method.getParameterTypes();
            for(int j=0; j<params.length; j++) {
                appendPCDataOpt(methodParamsElement, "method-param", params[j].getName()); 
            }
            appendPCDataOpt(sqlStatementElement, "sql", queries[i].getSQLExpression());
        }
    }   

    /**
     * The run-as principal name becomes the principal element of the bean.
     */
    void handlePrincipal(Element ejbElement, EjbComponent ejbComponent) {
        appendPCDataOpt(ejbElement, "principal", ejbComponent.getRunAsPrincipalName());
    }

    /**
     * Only message-driven beans get these elements. The durable subscription name is added only
     * when it is non-blank, while mdb-connection-factory with its resource-principal is always
     * written for such a bean.
     */
    void handleMdbConnectionFactory(Element ejbElement, EjbComponent ejbComponent) {
        if (!(ejbComponent instanceof EjbMessageDrivenComponent)) return;
        EjbMessageDrivenComponent msg = (EjbMessageDrivenComponent) ejbComponent;
        if(msg.getDurableSubscriptionName()!=null && msg.getDurableSubscriptionName().trim().length() > 0) {
            appendPCDataOpt(ejbElement, "mdb-durable-subscription-name", msg.getDurableSubscriptionName());
        }
        Element mdbConnectionFactoryElement = newElement(ejbElement, "mdb-connection-factory");
        appendPCDataOpt(mdbConnectionFactoryElement, "jndi-name", msg.getConnectionFactoryJndiName());
        Element principalElement = newElement(mdbConnectionFactoryElement, "resource-principal");
        appendPCDataOpt(principalElement, "principal", msg.getResourceAdapterPrincipal());
        appendPCDataOpt(principalElement, "password", msg.getResourceAdapterPassword());
    }

    /**
     * Nothing is written when there is no IORSecurityConfig. Otherwise ior-security-config is
     * always added, followed by at most one of transport-config, as-context or sas-context, tried
     * in that order. If none of their conditions holds, the element stays empty.
     */
    void handleIorSecurityConfig(Element ejbElement, EjbComponent ejbComponent) {
        IORSecurityConfig ior = ejbComponent.getIORSecurityConfig();
        if (ior == null) return;
        Element iorElement = newElement(ejbElement, "ior-security-config");
        // The "none" comparison is case-sensitive, so "NONE" still selects transport-config. Once
        // transport-config is chosen, AS and SAS settings are not written even if they are set.
        if (ior.getTransportIntegrity() != null && !"none".equals(ior.getTransportIntegrity())) {
            Element tr = newElement(iorElement, "transport-config");
            appendPCDataOpt(tr, "integrity", ior.getTransportIntegrity());
            appendPCDataOpt(tr, "confidentiality", ior.getTransportConfidentiality());
            appendPCDataOpt(tr, "establish-trust-in-target", ior.getTransportTrustInTarget());
            appendPCDataOpt(tr, "establish-trust-in-client", ior.getTransportTrustInClient());
        } else if (ior.getASAuthMethod() != null && !"none".equals(ior.getASAuthMethod())) {
            Element as = newElement(iorElement, "as-context");
            appendPCDataOpt(as, "auth-method", ior.getASAuthMethod());
            if (ior.getASRealm() != null) {
                appendPCDataOpt(as, "realm", ior.getASRealm());
            }
            // The required flag is written as "true" or "false" whenever as-context is chosen;
            // realm appears only when it is non-null.
            appendPCDataOpt(as, "required", new Boolean(ior.getASRequired()).toString());
        } else if (ior.getSASCallerPropagation() != null) {
            Element sas = newElement(iorElement, "sas-context");
            appendPCDataOpt(sas, "caller-propagation", new Boolean(ior.getSASCallerPropagation()).toString());
        }
    }

    /**
     * Pool settings are written as decimal strings on every bean, including zero or negative
     * values.
     */
    void handleMaxPoolSize(Element ejbElement, EjbComponent ejbComponent) {
        appendPCDataOpt(ejbElement, "max-pool-size", Integer.toString(ejbComponent.getMaxPoolSize()));
    }

    void handleDefaultPoolSize(Element ejbElement, EjbComponent ejbComponent) {
        appendPCDataOpt(ejbElement, "default-pool-size", Integer.toString(ejbComponent.getDefaultPoolSize()));
    }

    void handlePoolTimeout(Element ejbElement, EjbComponent ejbComponent) {
        // The pool-timeout value comes from getIdleTimeout.
        appendPCDataOpt(ejbElement, "pool-timeout", Integer.toString(ejbComponent.getIdleTimeout()));
    }

    /**
     * Only stateful session beans get idle-timeout, taken from getIdleTime as a long.
     */
    void handleIdleTimeout(Element ejbElement, EjbComponent ejbComponent) {
        if (ejbComponent instanceof EjbStatefulSessionComponent) {
            appendPCDataOpt(ejbElement, "idle-timeout", Long.toString(((EjbStatefulSessionComponent) ejbComponent).getIdleTime()));
        }
    }

    /**
     * Overload for a whole namespace: selects every EnvironmentEntry under it and writes one
     * env-entry for each through the element overload below.
     */
    void handleEnvEntry(Element parentElement, Namespace parentComponent) {
        EnvironmentEntry[] envEntries = (EnvironmentEntry[]) parentComponent.selectModelElements(new TypePredicate(EnvironmentEntry.class), new EnvironmentEntry[0]);
        for (int i = 0; i < envEntries.length; i++) {
            handleEnvEntry(parentElement, envEntries[i]);
        }
    }

    void handleEnvEntry(Element parentElm, EnvironmentEntry entry) {
        Element envEntryElm = newElement(parentElm, "env-entry");
        // Name and type go through appendPCData, while the value goes through appendPCDataOpt.
        appendPCData(envEntryElm, "env-entry-name", entry.getName());
        appendPCData(envEntryElm, "env-entry-type", entry.getType());
        appendPCDataOpt(envEntryElm, "env-entry-value", entry.getValue());
    }

    /**
     * Selects every EjbReference under the namespace; the element overload then decides whether
     * each one is written.
     */
    void handleEjbRef(Element parentElement, Namespace parentComponent) {
        EjbReference[] ejbRefs = (EjbReference[]) parentComponent.selectModelElements(new TypePredicate(EjbReference.class), new EjbReference[0]);
        for (int i = 0; i < ejbRefs.length; i++) {
            handleEjbRef(parentElement, ejbRefs[i]);
        }
    }

    void handleEjbRef(Element parentElm, EjbReference ref) {
        // A reference without a non-blank JNDI name is dropped and produces no ejb-ref element at
        // all.
        if (ref.getJndiName() == null || ref.getJndiName().trim().length() <= 0)return;
        Element ejbRefElm = newElement(parentElm, "ejb-ref");
        appendPCData(ejbRefElm, "ejb-ref-name", ref.getName());
        appendPCDataOpt(ejbRefElm, "jndi-name", ref.getJndiName());
    }

    void handleResourceRef(Element parentElement, Namespace parentComponent) {
        // This predicate keeps references with a non-null authorization, and handleResourceEnvRef
        // uses the opposite test, so each ResourceReference lands in exactly one of resource-ref
        // or resource-env-ref.
        Predicate pre = new Predicate() {
            public boolean eval(Object arg) {
                if (arg instanceof ResourceReference && ((ResourceReference) arg).getAuthorization() != null) {
                    return true;
                } else {
                    return false;
                }
            }
            
            public Class baseType() {
                return ResourceReference.class;
            }
        };
        ResourceReference[] resRefs = (ResourceReference[]) parentComponent.selectModelElements(pre);
        for (int i = 0; i < resRefs.length; i++) {
            handleResourceRef(parentElement, resRefs[i]);
        }
    }

    void handleResourceRef(Element parentElm, ResourceReference ref) {
        Element resRefElm = newElement(parentElm, "resource-ref");
        appendPCDataOpt(resRefElm, "res-ref-name", ref.getName());
        appendPCDataOpt(resRefElm, "jndi-name", ref.getJndiName());
        // resource-principal is written only when both username and password are non-null; with
        // only one of them set, neither is written.
        if(ref.getUsername() != null && ref.getPassword() != null) {
            Element principalElement = newElement(resRefElm, "resource-principal");
            appendPCDataOpt(principalElement, "principal", ref.getUsername());
            appendPCDataOpt(principalElement, "password", ref.getPassword());
        }
        // The mail settings are added only when the reference carries a MailResourceConf.
        if(ref.getMailResourceConf() != null) {
            MailResourceConf mrc = ref.getMailResourceConf();
            Element mrcElm = newElement(resRefElm, "mail-resource-conf");
            appendPCDataOpt(mrcElm, "name", mrc.getName());
            appendPCDataOpt(mrcElm, "mail-from", mrc.getMailFrom());
            appendPCDataOpt(mrcElm, "mail-host", mrc.getMailHost());
        }
    }

    void handleResourceEnvRef(Element parentElement, Namespace parentComponent) {
        // Keeps references whose authorization is null, which is the complement of the
        // handleResourceRef selection.
        Predicate pre = new Predicate() {
            public boolean eval(Object arg) {
                if (arg instanceof ResourceReference && ((ResourceReference) arg).getAuthorization() == null) {
                    return true;
                } else {
                    return false;
                }
            }
            
            public Class baseType() {
                return ResourceReference.class;
            }
        };
        ResourceReference[] resRefs = (ResourceReference[]) parentComponent.selectModelElements(pre);
        for (int i = 0; i < resRefs.length; i++) {
            handleResourceEnvRef(parentElement, resRefs[i]);
        }
    }

    /**
     * Only the name and JNDI name are written here; the credentials and mail settings of the
     * reference are not.
     */
    void handleResourceEnvRef(Element parentElement, ResourceReference ref) {
        Element resRefElm = newElement(parentElement, "resource-env-ref");
        appendPCDataOpt(resRefElm, "resource-env-ref-name", ref.getName());
        appendPCDataOpt(resRefElm, "jndi-name", ref.getJndiName());
    }

    /**
     * Only enterprise archives can hold application clients. Each ApplicationClient module gets
     * its own element with its URI, followed by the same four reference lists a web-app gets, in
     * the same order.
     */
    void handleApplicationClient(Element enterpriseArchiveElement, J2EEModule j2eeModule) {
        if(!(j2eeModule instanceof EnterpriseArchive)) return;
        J2EEModule[] modules = ((EnterpriseArchive) j2eeModule).getModules();
        for (int i = 0; i < modules.length; i++) {
            if (modules[i] instanceof ApplicationClient) {
                ApplicationClient applicationClient = (ApplicationClient) modules[i];
                Element applicationClientElement = newElement(enterpriseArchiveElement, "application-client");
                appendPCDataOpt(applicationClientElement, "uri", applicationClient.getURI());
                handleEnvEntry(applicationClientElement, applicationClient);
                handleEjbRef(applicationClientElement, applicationClient);
                handleResourceRef(applicationClientElement, applicationClient);
                handleResourceEnvRef(applicationClientElement, applicationClient);
            }
        }
    }
    
    /**
     * The empty body leaves the root without connector content.
     */
    void handleConnector(final Element enterpriseArchiveElement, J2EEModule j2eeModule) {
    }
}
