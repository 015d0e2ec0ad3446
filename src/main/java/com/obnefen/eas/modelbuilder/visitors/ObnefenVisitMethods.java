/*
 * Applies the settings of the server-specific descriptor to a metamodel already built from the
 * portable deployment descriptors. The constructor indexes the module's ejb jars, connectors, web
 * applications and application clients, keeping both arrays and URI-keyed maps. Each public visit
 * method receives one DOM element. It finds its target model element through getBean, getRelation,
 * getNamespace or the URI lookup helpers, then sets values such as JNDI names, principals, pool
 * limits, CMP table mappings, SQL finders, IOR security and connector properties. A lookup that
 * fails is logged and that element is skipped. The ObnefenSystemConfVerifier must be injected
 * before visitEjb, visitWebserviceDescription or visitServiceRef runs, because each of them calls
 * it.
 */
package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.cmp.ForeignKeyRelationRep;
import com.obnefen.eas.api.cmp.JXTableRelationRep;
import com.obnefen.eas.api.cmp.RelationRep;
import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableKey;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.metamodel.ActivationConfigProperty;
import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.CMPCacheConfig;
import com.obnefen.eas.api.metamodel.CMPField;
import com.obnefen.eas.api.metamodel.ConfigProperty;
import com.obnefen.eas.api.metamodel.ConnectionDefinition;
import com.obnefen.eas.api.metamodel.Connector;
import com.obnefen.eas.api.metamodel.ConnectorConfigPropertyHolder;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EjbRelation;
import com.obnefen.eas.api.metamodel.EjbRelationshipRole;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EjbStatefulSessionComponent;
import com.obnefen.eas.api.metamodel.EmptyMetaModelVisitor;
import com.obnefen.eas.api.metamodel.EnterpriseArchive;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.IORSecurityConfig;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.MailResourceConf;
import com.obnefen.eas.api.metamodel.MessageDestination;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.NameTypePredicate;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.OutboundResourceAdapter;
import com.obnefen.eas.api.metamodel.PortInfo;
import com.obnefen.eas.api.metamodel.Predicate;
import com.obnefen.eas.api.metamodel.QNameWrapper;
import com.obnefen.eas.api.metamodel.Query;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.StubProperty;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.api.metamodel.WebService;
import com.obnefen.eas.api.metamodel.WebServiceReference;
import com.obnefen.eas.api.metamodel.WebserviceEndpoint;
import com.obnefen.eas.modelbuilder.ModelBuilder;
import com.obnefen.eas.modelbuilder.newverifier.EntityBeanVerifier;
import com.obnefen.eas.modelbuilder.newverifier.MessageDrivenBeanVerifier;
import com.obnefen.eas.modelbuilder.newverifier.SessionBeanVerifier;
import com.obnefen.eas.modelbuilder.newverifier.ObnefenSystemConfVerifier;
import com.obnefen.util.MethodUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * Implements setup of those parts of the model that are 
 * only contained in the obnefen-specific descriptor.
 */

public class ObnefenVisitMethods extends AbstractVisitMethods
{
    private static final Category log = Category.getInstance
    ( ObnefenVisitMethods.class );
    
    /**
     * Stays null until setObnefenSystemConfVerifier is called. visitEjb,
     * visitWebserviceDescription and visitServiceRef call it without a null check, so it must be
     * set before any of them runs.
     */
    protected ObnefenSystemConfVerifier obnefenSystemConfVerifier;
    protected SessionBeanVerifier sessionBeanVerifier;
    protected EntityBeanVerifier entityBeanVerifier;
    protected MessageDrivenBeanVerifier messageDrivenBeanVerifier;
    
    /**
     * Maps each web application's URI to its model element. The constructor fills it once.
     * getWebApplication reads it, and its size decides whether a missing or unknown URI can fall
     * back to the only entry.
     */
    protected HashMap webApps;
    /**
     * Maps ejb jar URI to EjbJar and backs getEjbJar. Jars sharing a URI collapse to the last one
     * put, while the ejbJars array still holds every jar.
     */
    protected HashMap ejbJarsMap;
    /**
     * Maps application client URI to ApplicationClient. It is only filled for an
     * EnterpriseArchive, so for any other module type getAppClient always sees an empty map.
     */
    protected HashMap appClients;
    /**
     * Maps connector URI to Connector and backs getConnector, whose fallback to the sole connector
     * applies only when no URI is given.
     */
    protected HashMap connectorMap;
    /**
     * Holds the ejb jars in the order the module returned them. getBean, getRelation, visitRole,
     * visitCmpResource, visitMessageDestination and visitWebserviceDescription scan it linearly,
     * and the last two stop at the first jar that matches.
     */
    protected EjbJar[] ejbJars;
    /**
     * Holds all beans of all jars in one array. The empty initializer is replaced in the
     * constructor by the collected components.
     */
    protected EjbComponent[] ejbs = new EjbComponent[0];
    protected Connector[] connectors;
    protected WebApplication[] wars;            
    /**
     * The module the descriptor applies to. visitAppName writes the deployed application name onto
     * it, whatever kind of module it is.
     */
    protected J2EEModule j2eeModule;
    
    
    /**
     * Sorts the module's contents by kind. An EnterpriseArchive contributes every nested EjbJar,
     * Connector, WebApplication and ApplicationClient found by type. A standalone EjbJar,
     * Connector or WebApplication contributes only itself to its own kind. Every other kind gets
     * an empty array, so later loops never see null.
     */
    public ObnefenVisitMethods( MetaModelFactory factory, 
        ModelBuilder modelBuilder, J2EEModule j2eeModule )
    {
        super( factory, modelBuilder );
        this.j2eeModule = j2eeModule;
        
        if ( j2eeModule instanceof EnterpriseArchive )
        {
            ejbJars = (EjbJar[])j2eeModule.selectModelElements
            ( new TypePredicate( EjbJar.class ), new EjbJar[0] );
        }
        else if ( j2eeModule instanceof EjbJar )
        {
            ejbJars = new EjbJar[] { (EjbJar)j2eeModule };
        }
        else
        {
            ejbJars = new EjbJar[0];
        }
        
        this.ejbJarsMap = new HashMap();
        ArrayList tmp = new ArrayList();
        // Also flattens the components of every jar into a temporary list, so ejbs ends up with
        // every bean across jars in jar order.
        for ( int i = 0 ; i < ejbJars.length ; i++ )
        {
            this.ejbJarsMap.put( ejbJars[i].getURI(), ejbJars[i] );
            EjbComponent[] tmp1 = ejbJars[i].getEjbComponents();
            // A jar whose getEjbComponents returns null adds no beans instead of failing the loop.
            if ( tmp1 != null ) {
                for ( int j = 0 ; j < tmp1.length ; j++ ) tmp.add( tmp1[j] ); 
            }
        }
        
        // The array is sized exactly to the list, so toArray fills it in place and ejbs has no
        // trailing nulls.
        this.ejbs = new EjbComponent[tmp.size()];
        tmp.toArray( ejbs );
            
        if ( j2eeModule instanceof EnterpriseArchive )
        {
            connectors = (Connector[])j2eeModule.selectModelElements
            ( new TypePredicate( Connector.class ), new Connector[0] );
        }
        else if ( j2eeModule instanceof Connector )
        {
            connectors = new Connector[] { (Connector)j2eeModule };
        }
        else
        {
            connectors = new Connector[0];
        }
        
        this.connectorMap = new HashMap();
        for ( int i = 0 ; i < connectors.length ; i++ )
        {
            this.connectorMap.put( connectors[i].getURI(), connectors[i] );
        }
        
        // Uses the same three-way classification as for jars and connectors: an ear yields all
        // nested wars, and a standalone web module yields only itself.
        if ( j2eeModule instanceof EnterpriseArchive )
        {
            wars = (WebApplication[])j2eeModule.selectModelElements
            ( new TypePredicate( WebApplication.class ), new WebApplication[0] );
        }
        else if ( j2eeModule instanceof WebApplication )
        {
            wars = new WebApplication[] { (WebApplication)j2eeModule };
        }
        else
        {
            wars = new WebApplication[0];
        }
        this.webApps = new HashMap();
        for ( int i = 0 ; i < wars.length ; i++ )
        {
            this.webApps.put( wars[i].getURI(), wars[i] );
        }
        
        // Application clients are gathered only from an EnterpriseArchive. For every other module
        // type the map stays empty, and env entries or refs under application-client then resolve
        // to null.
        ApplicationClient[] clientJars;
        if (j2eeModule instanceof EnterpriseArchive) {
            clientJars = (ApplicationClient[]) j2eeModule.selectModelElements (
                    new TypePredicate(ApplicationClient.class),
                    new ApplicationClient[0] );
        } else {
            clientJars = new ApplicationClient[0];
        }
        
        appClients = new HashMap ();
        for (int i = 0 ; i < clientJars.length ; i++)
        {
            appClients.put (clientJars[i].getURI (), clientJars[i]);
        }
    }
    
   
    
    /**
     * Applies one ejb entry of obnefen-app-conf.xml to the bean named by ejb-name. An unknown bean
     * name is logged and the rest of the entry is skipped.
     */
    public void visitEjb ( Element elm )
    {
        if ( log.isDebugEnabled() ) log.debug("Visiting " + getTextChild(elm, "ejb-name") );
        // The name may carry a jar prefix, as in "ejbs.jar#Account". getBean returns null for a
        // name that is unknown or matches beans in several jars, and both cases end in the error
        // below.
        String ejbName = getTextChild( elm, "ejb-name" );
        EjbComponent bean = getBean( ejbName );
        obnefenSystemConfVerifier.verifyEnvEntries(bean);
        
        if ( bean == null )
        {
            log.error
            ( 
                "Undefined ejb \"" + ejbName + "\" referenced from " + 
                "META-INF" + File.separator + "obnefen-app-conf.xml"
            );
            return;
        }

        // A missing jndi-name only produces a warning; the null still flows on into the
        // destination or the home JNDI name below.
        String jndiName = getTextChild( elm, "jndi-name" );
        if ( jndiName == null )
        {
            log.warn( "No jndi-name specified for entity " + ejbName );
        }
        
        EjbMessageDrivenComponent 
        mdbean = null;
        // For a message-driven bean the jndi-name names its destination, and a destination is
        // created only when none exists yet. A destination that came from the portable descriptor
        // keeps its own JNDI name, so here the value only reaches the debug log.
        if ( bean.isMessageDrivenComponent() )
        {
            // message driven bean
            mdbean = (EjbMessageDrivenComponent)bean;
            if ( mdbean.getMessageDestination() == null )
            {
                MessageDestination dest = factory.createMessageDestination();
                dest.setJndiName( jndiName );
                mdbean.setMessageDestination( dest );
            }
            if ( log.isDebugEnabled() ) log.debug
            ( "Setting destinationJndiName: " + jndiName );
        }
        else
        {
            if ( log.isDebugEnabled() ) log.debug
            ( "Setting homeJndiName: " + jndiName );
            // Every other bean kind takes the jndi-name as its home JNDI name, overwriting any
            // earlier value, null included.
            bean.setHomeJndiName( jndiName );
        }
        
        // A run-as principal is chosen only when the bean has a run-as identity. An explicit
        // principal element wins. Otherwise the first principal mapped to the run-as role is used:
        // a role mapped to {"p1","p2"} yields "p1" along with a warning. A role with no mapped
        // principals leaves the principal unset and logs an error.
        if( bean.getRunAsIdentity() != null ) 
        {
            String principalName = getTextChild( elm, "principal" );
            if ( principalName != null ){
                bean.setRunAsPrincipalName( principalName );   
            } else {
                SecurityRole runAsIdentity = bean.getRunAsIdentity();
                if( runAsIdentity != null ) {
                    String[] principalNames = runAsIdentity.getPrincipalNames();
                    
                    if( principalNames == null || principalNames.length == 0) {
                        log.error( "run-as principal cannot be determined for bean " +    
                                "\"" + bean.getName() + "\"" +
                                " for run-as identity " +
                                "\"" + bean.getRunAsIdentity() + "\"");
                    } else {
                        if(principalNames.length > 1) {
                            log.warn( "run-as identity maps to multiple principals, " +
                                    "choosing \"" + principalNames[0] + "\"" );
                        }    
                        bean.setRunAsPrincipalName(principalNames[0]);   
                    }
                }
            }
                
        }   

        // Everything in this block applies only to message-driven beans, since mdbean stays null
        // for all other kinds.
        if (mdbean!=null) {
            // The connection factory's JNDI name is added as a new activation config property
            // named "connectionFactoryJndiName" each time this runs. The optional
            // resource-principal supplies the user name and password for the resource adapter.
            Element cf_elm = getChild(elm, "mdb-connection-factory");
            if (cf_elm!=null) {
                String cf_jndi_name = getTextChild(cf_elm, "jndi-name");
                ActivationConfigProperty 
                prop = factory.createActivationConfigProperty();
                prop.setName("connectionFactoryJndiName");
                prop.setValue(cf_jndi_name);
                mdbean.addModelElement( prop );
                Element cf_principal = getChild(cf_elm, "resource-principal");
                if (cf_principal!=null) {
                    mdbean.setResourceAdapterPrincipal(getTextChild(cf_principal, "principal"));
                    mdbean.setResourceAdapterPassword(getTextChild(cf_principal, "password"));
                }
            }
            
            // The durable subscription name is registered as the
            // activation config property "subscriptionName".
            String subname = getTextChildTrim( elm, "mdb-durable-subscription-name" );
            // The property is added only when the trimmed element text exists, and the value is
            // the trimmed subscription name.
            if (subname != null) {
                ActivationConfigProperty 
                    prop = factory.createActivationConfigProperty();
                prop.setName("subscriptionName");
                prop.setValue(subname);

                mdbean.addModelElement( prop );
            }
            
            // The activation-config element can only override properties that the portable
            // descriptor already declares. An unknown property name is warned about and dropped,
            // and an absent value element sets the existing property's value to null.
            Element activationConfig = getChild(elm, "activation-config");
            if (activationConfig != null) {
            	String adapter = getTextChildTrim(activationConfig, "resource-adapter-name");
            	if (adapter != null) mdbean.setResourceAdapterName(adapter);
            	
            	Element[] configProps = getChildren(activationConfig, "activation-config-property");
            	for (int i = 0; i < configProps.length; i++) {
            		Element configProp = configProps[i];
            		String name = getTextChildTrim(configProp, "activation-config-property-name");
            		String value = getTextChildTrim(configProp, "activation-config-property-value");
            		
            		ActivationConfigProperty prop = mdbean.getActivationConfigProperty(name);
            		if (prop != null) {
            			prop.setValue(value);
            		} else {
                        log.warn("obnefen-app-conf refers to unknown activation-config-property " + 
                        		"\"" + name +"\"");
            		}
            	}
            }
        }
        
        // The whole ior-security-config subtree becomes one new IORSecurityConfig on the bean; see
        // handleIORSecurity.
        Element ior_elem = getChild(elm, "ior-security-config");
        if (ior_elem!=null) {
            handleIORSecurity(bean, ior_elem);
        }
        
        // Integer.parseInt is not guarded here or for default-pool-size, so non-numeric text
        // raises NumberFormatException out of visitEjb, after all the settings above have been
        // applied.
        String max_pool_size = getTextChildTrim(elm, "max-pool-size");
        if (max_pool_size != null){
            bean.setMaxPoolSize(Integer.parseInt(max_pool_size));
        }

        String default_pool_size = getTextChildTrim(elm, "default-pool-size");
        if (default_pool_size != null){
            bean.setDefaultPoolSize(Integer.parseInt(default_pool_size));
        }
        
        // pool-timeout feeds setIdleTimeout and takes effect only for stateful session beans. For
        // those a non-numeric value is logged as an error; for any other bean the element produces
        // only a warning.
        String pool_timeout = getTextChildTrim(elm, "pool-timeout");
        if (pool_timeout != null){
            if ( bean.isSessionComponent() && 
                EjbSessionComponent.SESSION_TYPE_STATEFUL.equals(
                (((EjbSessionComponent)bean).getSessionType())) )
            {
                try {
                    bean.setIdleTimeout(Integer.parseInt(pool_timeout));
                } catch (NumberFormatException ne) {
                    log.error("Illegal value of <pool-timeout>: "+
                              "\"" + pool_timeout + "\"");
                }
            } else {
                log.warn("pool-timeout only has effect on stateful session beans");
            }
        }
        
        // idle-timeout sets a different property (setIdleTime on the stateful component) than
        // pool-timeout does, so a stateful bean may carry both. It has the same stateful-only rule
        // and the same error logging for non-numeric text.
        String idle_timeout = getTextChildTrim(elm, "idle-timeout");
        if (idle_timeout != null){
            if ( bean.isSessionComponent() && 
                EjbSessionComponent.SESSION_TYPE_STATEFUL.equals(((EjbSessionComponent)bean).getSessionType()))
                {
                try {
                    log.debug("Setting idle-timeout for bean " + bean.toString() + " to " + idle_timeout);
                    ((EjbStatefulSessionComponent)bean).setIdleTime(Integer.parseInt(idle_timeout));
                } catch (NumberFormatException ne) {
                    log.error("Illegal value of <idle_timeout>: "+
                              "\"" + idle_timeout + "\"");
                }            
            } else {
                log.warn("idle_timeout only has effect on stateful session beans");
            }
        }
        
        // max-concurrent-instances applies to message-driven beans only and is silently ignored
        // for other kinds. Its parse is unguarded, like the pool sizes.
        if ( bean.isMessageDrivenComponent() )
        {
            String maxInstances = 
            getTextChildTrim(elm, "max-concurrent-instances");
            if ( maxInstances != null )
            {
                ((EjbMessageDrivenComponent)bean).setMaxConcurrentInstances( 
                Integer.parseInt( maxInstances ) );
            }
        }
        
        // A webservice-endpoint element always builds a fresh endpoint that replaces the bean's
        // current one. The port component name and address URI are set even when null. Auth method
        // and realm come only from a nested login-config, and the three optional values are set
        // only when present.
        Element webserviceEndpointElement = getChild(elm, "webservice-endpoint");
        if ( webserviceEndpointElement != null )
        {
            String portComponentName = getTextChildTrim( webserviceEndpointElement, "port-component-name" );
            String endpointAddressUri = getTextChildTrim( webserviceEndpointElement, "endpoint-address-uri" );
            Element loginConfigElement = getChild(webserviceEndpointElement, "login-config");
            String authMethod = null;
            String realm = null;
            if (loginConfigElement != null) {
                authMethod = getTextChildTrim( loginConfigElement, "auth-method" );
                realm = getTextChildTrim( loginConfigElement, "realm" );
            }
            String transportGuarantee = getTextChildTrim( webserviceEndpointElement, "transport-guarantee" );

            WebserviceEndpoint  wsEndpoint = factory.createWebserviceEndpoint();
            wsEndpoint.setPortComponentName(portComponentName);
            wsEndpoint.setEndpointAddressURI(endpointAddressUri);
            if (authMethod != null) wsEndpoint.setAuthMethod(authMethod);
            if (realm != null) wsEndpoint.setRealm(realm);
            if (transportGuarantee != null) wsEndpoint.setTransportGuarantee(transportGuarantee);
            bean.setWebserviceEndpoint(wsEndpoint);
            
        }
        
        // Clustering is accepted only for stateless session beans. The call router class name is
        // optional and is read untrimmed.
        Element clustered = getChild(elm, "clustered");
        if (clustered != null) {
            if (bean.isSessionComponent() && 
                    EjbSessionComponent.SESSION_TYPE_STATELESS.equals(((EjbSessionComponent)bean).getSessionType()))
            {
                bean.setClustered(true);
                
                String callRouterClassName = getTextChild(clustered, "callrouter-classname");
                if (callRouterClassName!=null) {
                    bean.setCallRouterClassName(callRouterClassName);
                }
            } else {
                log.warn("clustered only has effect on stateless session beans");
            }
        }
        // The verifiers run last, so they check the bean after every setting above has been
        // applied.
        obnefenSystemConfVerifier.verifyNameOverlap(bean);
        obnefenSystemConfVerifier.verifyJndiSettings(bean);
        obnefenSystemConfVerifier.verifyWebServiceEndpoint(bean);
    }
    
    /**
     * Resolves the relation by name across all jars; getRelation has already logged an unknown or
     * ambiguous name. A non-empty table-name renames the junction table, which exists only for a
     * JXTableRelationRep, the many-to-many case. Any other representation logs an error, and an
     * empty or missing table-name does nothing.
     */
    public void visitEjbRelation ( Element elm )
    {
        String relationName = getTextChild( elm, "ejb-relation-name" );
        EjbRelation relation = getRelation( relationName );
        if ( relation == null )
        {
            return;
        }
        String tableName = getTextChild( elm, "table-name" );

        if ( tableName != null && tableName.length() > 0 )
        {
            RelationRep rep = relation.getRepresentation();
            if ( rep instanceof JXTableRelationRep )
            {
                ((JXTableRelationRep)rep).getJunctionTable().setName( tableName );
            }
            else
            {
                log.error
                ( 
                    "table-name (was specified as \"" + tableName + 
                    "\") cannot be specified on relation \"" + 
                    relationName + "\" since this is not " +
                    "a many-to-many relation"
                );
            }
        }
    }
    
    
    /**
     * Maps the destination-key columns of one role of a CMP relation. The role is picked by its
     * source bean, and the relation name comes from the enclosing ejb-relation element. Each
     * listed cmp-field is matched by name to a field of the relation's table key, which then
     * receives its column name and SQL type.
     */
    public void visitEjbRelationshipRole( Element elm )
    {
        // The ejb-name sits inside relationship-role-source, and the result is cast to a CMP
        // entity, since only CMP entities own table layouts.
        String roleSource = getTextChild( getChild( elm, "relationship-role-source"), "ejb-name" );
        final EjbCmpEntityComponent sourceEjb = (EjbCmpEntityComponent)getBean( roleSource );
        if ( sourceEjb == null )
        {
            log.error
            (
                "relationship-role-source refers to undefined ejb-name " +
                "\"" + roleSource + "\""
            );
            return;
        }
        String parentName = getTextChild( getParent(elm), "ejb-relation-name" );
        EjbRelation relation = getRelation ( parentName );
        if ( relation == null )
        {
            return;
        }
        
        // Picks the first role of the relation whose role source equals the source bean found
        // above.
        EjbRelationshipRole 
        role = (EjbRelationshipRole)relation.selectModelElement
        (
            new Predicate()
            {
                public boolean eval(Object arg)
                {
                    return 
                    sourceEjb.equals( ((EjbRelationshipRole)arg).getRoleSource() );
                }
                public Class baseType() { return EjbRelationshipRole.class; }
            }
        );
        
        if ( role == null )
        {
            log.error
            (
                "Did not find an ejb-relationship-role matching relationship-role-source \"" + roleSource + "\""
            );    
            return;
        }
        
        // Only roles whose representation is "foreignKey" or "junctionTable" hold a table key; any
        // other role is rejected with an error before a key is looked up.
        if ( role.getRepresentation() != "foreignKey" &&
             role.getRepresentation() != "junctionTable" )
        {
            log.error
            ( 
                "Role " + role.getName() + " of relation " + relation.getName() + 
                " holds no representation key, thus it is not possible to specify an SQL mapping"
            );
            return;
        }
        
        TableKey tableKey = null;
        RelationRep rep = relation.getRepresentation();
        // A foreign-key representation has exactly one table key, so it is used directly.
        if ( rep instanceof ForeignKeyRelationRep )
        {
            ForeignKeyRelationRep fkRep = (ForeignKeyRelationRep)rep;
            tableKey = fkRep.getTableKey();
        }
        else if ( rep instanceof JXTableRelationRep )
        {
            JXTableRelationRep jxRep = (JXTableRelationRep)rep;
            // A junction table holds two keys, one pointing at each side. The key chosen is the
            // one whose target is not the source bean's table. With keys [A, B] and source table
            // A, key B is used. If neither key targets the source table, an error is logged and
            // nothing is mapped.
            TableKey[] jxKeys = jxRep.getTableKeys();
            if ( jxKeys[0].getTargetTable().equals( sourceEjb.getTableLayout()) )
            {
                tableKey = jxKeys[1];
            }
            else if ( jxKeys[1].getTargetTable().equals( sourceEjb.getTableLayout()) )
            {
                tableKey = jxKeys[0];
            }
            else
            {
                log.error( "Did not find matching table key for relation " + relation + ", source ejb " + sourceEjb );
                return;
            }
        }
        
        TableField[] fields = tableKey.getFields();
        Element destinationKeyElm = getChild( elm, "destination-key" );
        Element[] cmpFieldElements = getChildren( destinationKeyElm, "cmp-field" );
        for ( int c = 0 ; c < cmpFieldElements.length ; c++ )
        {
            TableField dbField = null; 
            
            String fieldName = getTextChild( cmpFieldElements[c], "field-name" );
            String dbFieldName = getTextChild( cmpFieldElements[c], "db-field-name" );
            // Only the text after the first dot is kept as the column name: "T.COL" becomes "COL",
            // and "S.T.COL" becomes "T.COL".
            if ( dbFieldName != null ) {
                int idx = dbFieldName.indexOf('.');
                if ( idx != -1 ) {
                    dbFieldName = dbFieldName.substring(idx+1);
                }
            }
            String dbFieldType = getTextChild( cmpFieldElements[c], "db-field-type" );
            
            // Fields are matched by their logical name against field-name, not by column name. The
            // first match wins.
            for ( int f = 0 ; f < fields.length ; f++ )
            {
                if ( fields[f].getName().equals(fieldName) )
                {
                    dbField = fields[f];
                    break;
                }
            }
            
            // An unknown key field ends the whole method, so cmp-field entries after it are not
            // processed even if they are valid.
            if ( dbField == null )
            {
                log.error
                ( 
                 "CMP entity relation " + 
                 relation.getName() +
                 " involves no key field named \"" + 
                 fieldName + "\"" 
                );  
                return;
            }
            
            // For a foreign key, if another column of the owning table already has the requested
            // column name, that regular column takes over the key's role. The generated key field
            // is removed from both the table and the key, so the table does not get two columns
            // with the same name.
            if ( rep instanceof ForeignKeyRelationRep )
            {
                
                TableLayout table = (TableLayout)tableKey.getOwner();
                TableField[] tableFields = table.getFields();
                for (int t = 0; t < tableFields.length; t++) {
                    if ( tableFields[t] != dbField && dbFieldName != null && dbFieldName.equals(tableFields[t].getMangledName()) ) {
                        if ( log.isDebugEnabled() ) log.debug
                        (
                         "db-field-name (" + dbFieldName + ") configured for foreign key representation of relation " + 
                         relation.getName() + 
                         " coincides with db-field-name for regular field " + 
                         tableFields[t].getName() + ". Will represent foreign key in this regular field"
                        );
                        
                        table.removeModelElement( dbField );
                        tableKey.removeField( dbField );
                        tableKey.addField( tableFields[t] );
                        dbField = tableFields[t];
                    }
                }
                
            }
            
                       
            // Column name and SQL type are applied to whichever field now represents the key
            // field, which is the reused regular column after a swap.
            if ( dbFieldName != null ) {
                dbField.setMangledName( dbFieldName );
            }
            if ( dbFieldType != null ) {
                dbField.setSQLType( dbFieldType );
            }
        }
    }
    
    protected void setCmpFieldMapping( TableField tableField, String dbFieldName,
        String dbFieldType )
    {
    }

    /**
     * The env entry's owner is chosen by the parent element: ejb resolves by ejb-name, while
     * web-app and application-client resolve by uri through helpers that can fall back to the only
     * module of that kind. Any other parent, or a failed lookup, skips the entry.
     */
    public void visitEnvEntry( Element elm ) {
        Element parent = getParent(elm);
        Namespace ns;
        
        if(parent.getNodeName().equals("ejb")) {
            String parentName = getTextChild(parent, "ejb-name");
            ns = getBean(parentName);
        } else if(parent.getNodeName().equals("web-app")) {
            String parentUri = getTextChild(parent, "uri");
            ns = getWebApplication(parentUri);
        } else if(parent.getNodeName().equals("application-client")) {
            String parentUri = getTextChild(parent, "uri");
        	ns = getAppClient(parentUri);
        } else {
            log.error("Unknown parent type to ejb-ref: " + parent.getNodeName());
            ns = null;
        }
        
        if (ns == null) {
            return;
        }
        
    	String name = getTextChild( elm, "env-entry-name");
        // An entry named in the portable descriptor is updated in place. An unknown name creates a
        // new entry and adds it to the owner, so this descriptor can introduce env entries of its
        // own.
        EnvironmentEntry envEntry = (EnvironmentEntry)ns.selectModelElement(new NameTypePredicate(name,EnvironmentEntry.class));
     
        if (envEntry == null){
        	envEntry = factory.createEnvironmentEntry();
            envEntry.setName( getTextChild( elm, "env-entry-name" ) );
            ns.addModelElement( envEntry );
        }
        
        // Each attribute overwrites only when its element is present, so an absent description,
        // type, value or binding keeps whatever the portable descriptor set.
        String description = getTextChild( elm, "description" );
        if ( description != null ) {
    		envEntry.setDescription( description );
        }
        String type = getTextChild( elm, "env-entry-type" );
        if ( type != null ) {
            envEntry.setType( type );
        }
        String value = getTextChild( elm, "env-entry-value" );
        if ( value != null ) {
            envEntry.setValue( value );
        }
        String propertyBinding = getTextChild( elm, "env-entry-property-binding" );
        if ( propertyBinding != null ) {
            envEntry.setPropertyBinding( propertyBinding );
        }
    }
    
    /**
     * The resource-ref must already exist on the owning component under the trimmed res-ref-name.
     * Only its JNDI name and credentials are taken from here, and a missing ref is logged as an
     * error and skipped.
     */
    public void visitResourceRef( Element elm ) {
        Namespace ns = getNamespace(getParent(elm));
        ResourceReference resourceRef = null;
        if (ns != null) {
            resourceRef =
                (ResourceReference)ns.selectModelElement(
                                                         new NameTypePredicate(
                                                                               getTextChildTrim(elm, "res-ref-name"),
                                                                               ResourceReference.class));
        }

        if (resourceRef == null) {
            if (ns != null) {
                log.error(ns.getName() + " has no resource-ref named " + getTextChild(elm, "res-ref-name"));
            } else {
                log.error("Component has no resource-ref named " + getTextChild(elm, "res-ref-name"));
            }
            return;
        }

        // The JNDI name is always assigned, so an absent jndi-name element sets it to null.
        // Principal and password are set only when a resource-principal element exists.
        resourceRef.setJndiName( getTextChildTrim( elm, "jndi-name" ) );
        Element principal = getChild( elm, "resource-principal" );
        if ( principal != null ) {
            resourceRef.setUsername( getTextChildTrim( principal, "principal" ) );
            resourceRef.setPassword( getTextChildTrim( principal, "password" ) );
        }
    }
    
    /**
     * A destination outside a web-app is looked up in every ejb jar in order, and the first jar
     * that declares the name wins, whatever component encloses the element. Inside a web-app only
     * that web application's own namespace is searched. A name found nowhere produces only a
     * warning.
     */
    public void visitMessageDestination( Element elm ) {
        String destinationName = getTextChildTrim(elm, "message-destination-name");
        MessageDestination destination = null;
        Namespace ns = null;

        if(!getParent(elm).getNodeName().equals("web-app")) {
            int i = 0;
            while (i < ejbJars.length) {
                Namespace namespace = ejbJars[i];
                destination =
                    (MessageDestination)namespace.selectModelElement(
                                                                     new NameTypePredicate(
                                                                                           destinationName,
                                                                                           MessageDestination.class));
                if (destination != null) {
                    break;
                }
                i++;
            }
        } else {
            // Handle message-destination for web-app
            ns = getNamespace(getParent(elm));
            if (ns != null) {
                destination =
                    (MessageDestination)ns.selectModelElement(
                                                              new NameTypePredicate(
                                                                                    destinationName,
                                                                                    MessageDestination.class));

            }
        }

        if (destination != null) {
            destination.setJndiName(getTextChildTrim(elm, "jndi-name"));
        } else {
            log.warn("message destination \"" + destinationName + "\" not found.");
        }
    }
    
    /**
     * Resolves the web service the same way as message destinations: the first ejb jar whose
     * findWebService matches, or the enclosing web application. Then it sets the WSDL publish
     * location, null if the element is absent, and runs the verifier.
     */
    public void visitWebserviceDescription( Element elm ) {
        WebService webService = null;
        String webServiceName = getTextChildTrim( elm, "webservice-description-name");
        Namespace ns = null;
        
        if(!getParent(elm).getNodeName().equals("web-app")) {
            
            int i = 0;
            while ( i < ejbJars.length ) {
                webService = ejbJars[i].findWebService(webServiceName);
                if ( webService != null ) {
                    break;
                }
                
                i++;
            }
        } else {
            // Handle WebService for web-app
            ns = getNamespace( getParent(elm) );
            if ( ns != null ) {
                webService = 
                    (WebService)ns.selectModelElement
                        ( new NameTypePredicate
                            ( webServiceName, WebService.class ) );
            }
            
        }
        
        // ns is non-null only on the web-app path, so the error names the web application there
        // and uses a generic text for ejb jars.
        if ( webService == null ) {
            if ( ns != null ) {
                log.error( ns.getName() + 
                    " has no webservice-description-name named " + 
                    getTextChild( elm, "webservice-description-name") );
            } else {
                log.error( "Component has no webservice-description-name named " + 
                        getTextChild( elm, "webservice-description-name") );
            }
            return;
        }
     
        webService.setWsdlPublishLocation( getTextChildTrim( elm, "wsdl-publish-location" ) );
        
        obnefenSystemConfVerifier.verifyWebService( webService );
    }
    
    /**
     * Completes an existing service-ref from the portable descriptor. It sets the WSDL override,
     * null if the element is absent, and appends one PortInfo per port-info element.
     */
    public void visitServiceRef( Element elm ) {
        Namespace ns = getNamespace(getParent(elm));
        WebServiceReference serviceRef = null;
        if (ns != null) {
        serviceRef =
            (WebServiceReference)ns.selectModelElement(
                                                       new NameTypePredicate(
                                                                             getTextChildTrim(elm, "service-ref-name"),
                                                                             WebServiceReference.class));
        }

        if (serviceRef == null) {
            if (ns != null) {
                log.error(ns.getName() + " has no service-ref named " + getTextChild(elm, "service-ref-name"));
            } else {
                log.error("Component has no service-ref named " + getTextChild(elm, "service-ref-name"));
            }
            return;
        }

        serviceRef.setWsdlOverride( getTextChildTrim( elm, "wsdl-override" ) );

        Element[] portInfoElements = getChildren( elm, "port-info" );
        for ( int i = 0; i < portInfoElements.length; i++ ) {
            // Each port-info element creates a new PortInfo whose name is its service endpoint
            // interface. Repeating a visit therefore appends duplicates instead of replacing them.
            PortInfo portInfo = factory.createPortInfo();
            String sei = getTextChildTrim( portInfoElements[i], "service-endpoint-interface");
            portInfo.setServiceEndpointInterface( sei );
            portInfo.setName( sei );

            // The WSDL port is built as a qualified name from the namespaceURI and localpart
            // children. Without a wsdl-port element the port info has none.
            Element wsdlPortElement = getChild( portInfoElements[i], "wsdl-port");
            if ( wsdlPortElement != null ) {
                QNameWrapper wsdlPort = factory.createQNameWrapper();
                wsdlPort.setNamespaceURI( getTextChildTrim( wsdlPortElement, "namespaceURI" ) );
                wsdlPort.setLocalPart( getTextChildTrim( wsdlPortElement, "localpart" ) );
                portInfo.setWSDLPort( wsdlPort );
            }
            
            // Every stub-property becomes a name/value pair on this port info, and both parts are
            // trimmed.
            Element[] stubPropertyElements = getChildren( portInfoElements[i], "stub-property" );
            for( int j = 0; j < stubPropertyElements.length; j++ ) {
                StubProperty stubProperty = factory.createStubProperty();
                stubProperty.setName( getTextChildTrim( stubPropertyElements[j], "name") );
                stubProperty.setValue( getTextChildTrim( stubPropertyElements[j], "value") );
                portInfo.addStubProperty( stubProperty );
            }
            
            serviceRef.addPortInfo( portInfo );
        }

        obnefenSystemConfVerifier.verifyWebServiceReference( serviceRef );
    }   
    
    /**
     * A mail configuration is nested inside a resource-ref, which is nested inside a component.
     * The owning namespace therefore comes from the grandparent element and the reference name
     * from the parent element.
     */
    public void visitMailResourceConf( Element elm ) {
        Element parent = getParent(elm);
        Namespace ns = getNamespace( getParent( parent ) );
        ResourceReference resourceRef = null;
        if (ns != null) {
            String textChild = getTextChild(parent, "res-ref-name");
            resourceRef =
                (ResourceReference)ns.selectModelElement(
                                                         new NameTypePredicate(
                                                                               textChild,
                                                                               ResourceReference.class));
        }

        if (resourceRef == null) {
            if (ns != null) {
                log.error(ns.getName() + " has no resource-ref named " + getTextChild(parent, "res-ref-name"));
            } else {
                log.error("Component has no resource-ref named " + getTextChild(parent, "res-ref-name"));
            }
            return;
        }
        
        // A new MailResourceConf is added under the resource reference on each visit, holding the
        // name, sender address and mail host exactly as written (untrimmed).
        MailResourceConf mailResourceConf = factory.createMailResourceConf();
        
        mailResourceConf.setName( getTextChild( elm, "name" ) );
        mailResourceConf.setMailFrom( getTextChild( elm, "mail-from" ) );
        mailResourceConf.setMailHost( getTextChild( elm, "mail-host" ) );
        resourceRef.addModelElement(mailResourceConf);
    }    
    
    /**
     * Assigns a JNDI name to an ejb-ref the portable descriptor already declares on an ejb,
     * web-app or application-client.
     */
    public void visitEjbRef ( Element elm )
    {
        
        Element parent = getParent( elm );
        Namespace ns = getNamespace(parent);
        
        // getNamespace or its helpers have already logged why no owner was found.
        if (ns==null) {
            return;
        }
        String parentName = ns.getName();
        EjbReference ejbRef = null;
        if (ns != null) {
            String textChild = getTextChild( elm, "ejb-ref-name" );
            ejbRef = (EjbReference) ns.selectModelElement( new NameTypePredicate( textChild,
                                                                                  EjbReference.class ) );
        }

        if ( ejbRef == null ) {
            log.error( parentName + " has no ejb-ref named " + getTextChild( elm, "ejb-ref-name" ) );
            return;
        }

        // A missing or empty jndi-name leaves the reference's current JNDI name unchanged.
        String jndiName = getTextChild( elm, "jndi-name" );
        if (jndiName!=null && jndiName.length()>0) {
            ejbRef.setJndiName( jndiName );
        }
    }

    /**
     * Applies connector settings. The top-level config-property elements go to the connector
     * itself, and each connection-definition element under outbound-resourceadapter goes to the
     * connection definition at the same position in the model.
     */
    public void visitConnector( Element elm )
    {
        String uri = getTextChildTrim( elm, "uri" );
        // getConnector falls back to the only connector only when uri is absent; an unknown
        // non-null uri yields null and the warning below.
        Connector con = getConnector( uri );
        
		if (con == null) {
			if (uri != null) {
				log.warn("No connector found with the uri \"" + uri + "\" as specified in the server-specific descriptor.");
			} else {
				log.warn("No connector found");
			}
			return;
		}
        
        Element[] configProps = getChildren( elm, "config-property" );
        for ( int i = 0; i < configProps.length; i++ ) {
            handleConfigProperty( con, configProps[i] );
        }
        
        Element outboundElem = getChild( elm, "outbound-resourceadapter" );
        
        OutboundResourceAdapter outbound = con.getOutboundResourceAdapter();
        
        // Returns silently when the descriptor has no outbound section. When the descriptor has
        // one but the connector has no outbound adapter, it warns before returning.
        if( outboundElem == null || outbound == null )
        {
            if ( outboundElem != null ) {
                log.warn( "obnefen-app-conf references a missing resource adapter: " + con );
            }
            return;
        }
        
        Element[] connectionDefElems = getChildren( outboundElem, "connection-definition" );
        ConnectionDefinition [] connectionDefs = outbound.getConnectionDefinitions();
        
        // Elements are paired with model definitions by index, not by name. With three
        // connection-definition elements and two model definitions, the third element is skipped.
        for(int i = 0; i < connectionDefElems.length; i++ ) {
            if ( connectionDefs == null || i >= connectionDefs.length || connectionDefs[i] == null ) {
                continue;
            }
            Element connectionDefElem = connectionDefElems[i];
            ConnectionDefinition connectionDef = connectionDefs[i];
            
            configProps = getChildren( connectionDefElem, "config-property" );
            for ( int j = 0; j < configProps.length; j++ ) {
                handleConfigProperty( connectionDef, configProps[j] );
            }
            String jndiName = getTextChild( connectionDefElem, "jndi-name" );
            // The JNDI name is set even when the element is missing, in which case it becomes
            // null.
            connectionDef.setJndiName( jndiName );  
        }
    }    
 
    public void visitAppName( Element elm )  {
        String appName =  getTextTrim( elm );
        j2eeModule.setDeployedAppName( appName );
    }
    
    /**
     * Finds the web application by the parent's uri, falling back to the only web application, and
     * sets the trimmed text as its context root.
     */
    public void visitContextRoot( Element elm ) {
        Element parent = getParent( elm );
        String parentUri = getTextChild( parent, "uri" );
        WebApplication webApp = getWebApplication( parentUri );
        if ( webApp == null ) {
            return;
        }
        webApp.setContextRoot( getTextTrim( elm ) );
    }
    
    public void visitPersistentSessions( Element elm ) {
        Element parent = getParent(elm);
        String parentName = getTextChild(parent, "uri");
        WebApplication webApp = getWebApplication(parentName);
        if(webApp == null) {
            return;
        }
        // Only "true" in any letter case enables persistent sessions; any other text, such as
        // "yes", sets false.
        webApp.setPersistentSessions( "true".equalsIgnoreCase( getTextTrim( elm ) ) );
    }
    
    /**
     * Each endpoint element adds one endpoint name, trimmed, to the web application found by the
     * parent's uri.
     */
    public void visitEndpoint (Element elm) {
        Element webAppElm = getParent(elm);
        String parentUri = getTextChild(webAppElm, "uri");
        WebApplication webApp = getWebApplication(parentUri);
        
        if (webApp == null) {
            return;
        }
        
        String endpointName = getTextTrim (elm);
        webApp.addEndpointName (endpointName);
    }    
    
    /**
     * Applies CMP table and caching options to the bean named by the enclosing ejb element.
     * Unknown beans are logged as errors, and beans that are not CMP entities are skipped with a
     * warning.
     */
    public void visitCmp( Element elm ) {
	Element parent = getParent( elm );
	String parentName = getTextChild( parent, "ejb-name" );

	if (getBean(parentName) == null) {
	    log.error("No ejbs found with ejb-name \"" + parentName +
		      "\" as specified in server-specific descriptor");
	    return;
	}
	if (!(getBean(parentName) instanceof EjbCmpEntityComponent)) {
	    log.warn("The ejb with ejb-name \"" + parentName +
		     "\" specified in server-specific descriptor, is not a CMP type bean. cmp tag ignored.");
	    return;
	}

	EjbCmpEntityComponent component = (EjbCmpEntityComponent)getBean(parentName);
    
        // Only "true" in any case enables create-on-deploy, and any other text disables it.
        // Without a table layout the error is logged and the flag is not stored.
        String createTableDeploy = getTextChild( elm, "create-table-deploy" );
	if ( createTableDeploy != null ) {
	    if ( component.getTableLayout() == null ) {
		log.error( "Component " + component + " has no table" );
	    } else {
		component.getTableLayout().setCreateOnDeploy( "true".equalsIgnoreCase( createTableDeploy) );
	    }
	}
    
	String deleteTableUndeploy = getTextChild (elm, "delete-table-undeploy");
	if (deleteTableUndeploy != null) {
	    if (component.getTableLayout () == null) {
		log.error ("Component " + component + " has no table");
	    } else {
		component.getTableLayout ().setDeleteOnUndeploy ("true".equalsIgnoreCase (deleteTableUndeploy));
	    }
	}
    
	// The is-modified method is looked up on the bean's implementation class with an empty
	// parameter list, through the owning module's resolveMethod.
	String isModifiedMethodName = getTextChildTrim( elm,
							"is-modified-method" );
	if ( isModifiedMethodName != null ) {
	    Method isModifiedMethod =
		((J2EEModule)component.getOwner()).resolveMethod
		( component.getImplementationClass().getName(),
		  isModifiedMethodName,
		  new String[0] );
	    component.setIsModifiedMethod( isModifiedMethod );
	}

	String tableName = getTextChild (elm, "table-name");
	if (tableName != null && tableName.length() > 0) {
	    if (component.getTableLayout() == null) {
		log.error ("Component " + component + " has no table");
	    } else {
		component.getTableLayout().setName( tableName );
	    }
	}
    
        // Select for update, finder prefetch, and tx-local-cache 
        // are optional tags; illegal values are logged and ignored
	String enableSelectForUpdate = 
            getTextChildTrim( elm, "cmp-select-for-update" );
	if ( enableSelectForUpdate != null ) {
            // The check is case-sensitive, so "enable" is warned about and ignored. Only the exact
            // "Enable" turns select-for-update on.
            if ( "Enable".equals( enableSelectForUpdate ) || 
                 "Disable".equals( enableSelectForUpdate ) ) 
            {
               component.setUseSelectForUpdate(
                   "Enable".equalsIgnoreCase( enableSelectForUpdate ) );
            } else {
                log.warn( "illegal value for tag cmp-select-for-update: " + 
                	  enableSelectForUpdate + 
                	  "; must be Enable or Disable (default)" );
            }
	}
        
	String enableFinderPrefetch = 
            getTextChildTrim( elm, "cmp-finder-prefetch" );
	if ( enableFinderPrefetch != null ) {
            if ( "Enable".equals( enableFinderPrefetch ) || 
                 "Disable".equals( enableFinderPrefetch ) ) 
            {
                // Because only "Enable" or "Disable" pass the check above, this turns prefetch on
                // for "Enable" and off for "Disable".
                component.setUseFinderPrefetch( 
                    ! "Disable".equalsIgnoreCase( enableFinderPrefetch ) );
            } else {
                log.warn( "illegal value for tag cmp-finder-prefetch: " + 
                	  enableFinderPrefetch + 
                	  "; must be Enable (default) or Disable" );
            }
	}        
        
	String enableTXLocalCache = 
            getTextChildTrim( elm, "cmp-transaction-local-cache" );
	if ( enableTXLocalCache != null ) {
            if ( "Enable".equals( enableTXLocalCache ) || 
                 "Disable".equals( enableTXLocalCache ) ) 
            {
                // This follows the same rule as finder prefetch: "Disable" turns the
                // transaction-local cache off and "Enable" turns it on.
                component.setUseTransactionLocalDataCache(
                    ! "Disable".equalsIgnoreCase( enableTXLocalCache ) );
            } else {
                log.warn( "illegal value for tag cmp-transaction-local-cache: " + 
                	  enableTXLocalCache + 
                	  "; must be Enable (default) or Disable" );
            }
	}
        
        Element validateFieldsElm = getChild( elm, "cmp-validate-fields" );
        if (validateFieldsElm != null) {
            handleValidateFields( component, validateFieldsElm );
        }
        
    }
    
    /**
     * Reads the read-validation mode, an optional optimistic-lock column, and the list of
     * cmp-fields whose updates are validated.
     */
    private void handleValidateFields( EjbCmpEntityComponent component, 
                                         Element elm )
    {
        String validateReads = getTextChildTrim( elm, "cmp-validate-reads" );
        if (validateReads != null) {
            // Only the exact values All, Cached and None are stored; any other text, including a
            // different letter case, is warned about and ignored.
            if ( "All".equals( validateReads)   ||
                 "Cached".equals( validateReads) ||
                 "None".equals( validateReads) ) 
            {
                component.setValidateReads( validateReads );
            } else {
                log.warn( "illegal value for cmp-validate-reads: \"" + 
                	  validateReads + "\", must be All, None or Cached." );
            }
        }
            
        CMPField[] updateCMPFields = new CMPField[0];
        Element lockField = getChild( elm, "cmp-optimistic-lock" );
        if ( lockField != null ) {
            // The optimistic lock becomes a synthetic table field named T4_CMP_LOCK. Its Java type
            // is loaded from field-type through the owning module, or is Long when field-type is
            // absent. The column name and SQL type are set only when given.
            TableField field = factory.createTableField();
            String javaType = getTextChildTrim( lockField, "field-type" );
            if (javaType!=null) {
                field.setJavaType( ((J2EEModule)component.getOwner()).loadClass(javaType) );
            } else {
                field.setJavaType( Long.class );
            }
            field.setName( "T4_CMP_LOCK" );
            String mangled = getTextChildTrim( lockField, "db-field-name" );
            if ( mangled != null ) {
                field.setMangledName( mangled );
            }
            String sqlType = getTextChildTrim( lockField, "db-field-type" );
            if ( sqlType != null ) {
                field.setSQLType( sqlType );
            }
            
            // Without a table layout the field is not added to any table, but it is still
            // registered as the lock field below.
            if ( component.getTableLayout() == null ) {
                log.error( "Component " + component + " has no table" );
            } else {
                component.getTableLayout().addModelElement( field );
            }
            component.setOptimisticLockField( field );
        }
        
        // Each field-name child is looked up as a cmp-field by its trimmed name. Unknown names are
        // warned about and skipped, so two names with one unknown yield a one-element array.
        Element[] updates = getChildren( elm, "field-name" );
        List updateFields = new ArrayList();
        if ( updates != null && updates.length > 0 ) {
            for ( int i = 0; i < updates.length; i++ ) {
                String fieldName = getTextTrim( updates[i] );
                CMPField field = (CMPField)
                    component.selectModelElement
                        ( new NameTypePredicate( fieldName, CMPField.class ) );
                if ( field == null ) {
                    log.warn( "Cannot find cmp-field named \"" + fieldName + "\"" );
                } else {
                    updateFields.add( field );
                } 
            }
        }
        
        updateCMPFields = (CMPField[])
        updateFields.toArray( new CMPField[updateFields.size()] );
        // The list is always replaced, and with no field-name children it becomes an empty array.
        component.setUpdateValidateFields( updateCMPFields );
    }
    
    public void visitCmpCache( Element elm ) {
        // Only a cmp-cache nested directly in a cmp element is handled, and any other placement is
        // ignored without a log entry.
        String nodeName = elm.getParentNode().getNodeName();
        
        if( ! "cmp".equals( nodeName ) ) {
            return;
        }
        
        // Create metamodel node
        CMPCacheConfig cacheConfig = factory.createCMPCacheConfig();

        // Locate the bean component via the enclosing ejb element
        String parentName = getTextChild(getParent(getParent(elm)),"ejb-name");
        EjbComponent bean = getBean(parentName);
        
        if(! (bean instanceof EjbCmpEntityComponent ) ) {
            return;
        }
        
        // Get bean component
        EjbCmpEntityComponent component = (EjbCmpEntityComponent)bean;

        // Initialize metamodel node
        String timeout = getTextChildTrim(elm, "cmp-cache-timeout");
        String size = getTextChildTrim(elm, "cmp-cache-size");
        
        // Timeout and size are each set only when present. Their parse is unguarded, so
        // non-numeric text raises NumberFormatException.
        if ( timeout != null ) {
            cacheConfig.setTimeOut(Integer.parseInt(timeout));
        }
        if ( size != null ) {
            cacheConfig.setSize(Integer.parseInt(size));
        }
        
        // Add node 
        component.addModelElement( cacheConfig );
    }    
    
    /**
     * Maps one cmp-field inside a cmp element to a column. A plain field-name renames and retypes
     * the existing table field of that name. A dotted name such as "address.street" adds a new
     * column for the public field street of the aggregate cmp-field address, and converts that
     * cmp-field into an aggregate on its first such use.
     */
    public void visitCmpField( Element elm ) {
        String nodeName = elm.getParentNode().getNodeName();
        
        if( ! "cmp".equals( nodeName ) ) {
            return;
        }
        
        String fieldName = getTextChild( elm, "field-name" );
    	String dbFieldName = getTextChild( elm, "db-field-name" );
    	// Drop any qualifying prefix before the column name.
        if ( dbFieldName != null ) {
    	    int idx = dbFieldName.indexOf('.');
    	    if ( idx != -1 ) {
    		dbFieldName = dbFieldName.substring(idx+1);
    	    }
    	}
        
        String dbFieldType = getTextChild( elm, "db-field-type" );
        
        // ejb-name is found two levels up, and a bean that is not a CMP entity is ignored
        // silently.
        String parentName = getTextChild(getParent(getParent(elm)),"ejb-name");
        EjbComponent bean = getBean(parentName);
        
        if(! (bean instanceof EjbCmpEntityComponent ) ) {
            return;
        }
        
        EjbCmpEntityComponent component = (EjbCmpEntityComponent)bean;
    
    	TableLayout tableLayout = component.getTableLayout();
    
    	if (component == null) {
    	    log.error("Unknown CMP entity component: " + parentName);
    	    return;
    	}

        // A dot in field-name marks a sub-field of an aggregate: the text before it names the
        // cmp-field, and the text after it names a public field of that cmp-field's Java type.
        int dotIdx = fieldName.indexOf(".");
    	if (dotIdx != -1) {
    	    String aggFieldName = fieldName.substring(0,dotIdx);
    	    String subFieldName = fieldName.substring(dotIdx+1);
    	    
        	CMPField[] cmpFields = (CMPField[])component.selectModelElements
                                            ( new TypePredicate(CMPField.class), new CMPField[] {} );
    	    int aggregateFieldIdx = -1;
    	    for (int i = 0; i < cmpFields.length; i++) {
    		if (aggFieldName.equals( cmpFields[i].getName() )) {
    		    aggregateFieldIdx = i;
    		    break;
    		}
    	    }
    	    if (aggregateFieldIdx == -1) {
    		log.error("CMP entity component " + component.getName() +
    			  " has no cmp-field named \"" + aggFieldName + "\"" );
    		return;
    	    }
    	    
    	    CMPField cmpField = cmpFields[aggregateFieldIdx];
    	    Class aggregateType = cmpField.getType();
    
    	    // getField finds public fields only, including inherited ones. A non-public sub-field
    	    // is reported as missing.
    	    Field javaField = null;
    	    try {
    		javaField = aggregateType.getField(subFieldName);
    	    } catch (NoSuchFieldException e) {
    		log.error("Aggregate CMP field type \"" + aggregateType.getName() + 
    			  "\" on entity \"" +
    			  component.getName() +
    			  "\" has no public field \"" +
    			  subFieldName + "\"");
    		return;
    	    }
    	    
    	    // This is a snapshot of the table's fields in their current order. The removals and
    	    // re-adds below rebuild that order around the new column.
    	    TableField[] tableFields = (TableField[])tableLayout.selectModelElements
        	                                          ( new TypePredicate(TableField.class), new TableField[0] );
    	    TableField[] repForCurrent = cmpField.getTableFields();
    
    	    // Walks backwards to find the position of the last column that currently represents
    	    // this cmp-field. In [id, address, name] with address represented by [address], that
    	    // position is 1.
    	    int dbFieldIdx = -1;
    	    // Search from the end for the last table field of this cmp-field
        		for (int i = tableFields.length - 1; i >= 0; i--) {
        		    if ( tableFields[i] == repForCurrent[repForCurrent.length-1] )
        		    {
            			if ( log.isDebugEnabled() ) log.debug
            			( "Last field for " + cmpField + ": " + tableFields[i] );
            			dbFieldIdx = i;
            			break;
        		    }
        		}
    	    
    	    // If that last column still carries the aggregate's own name, no sub-field has been
    	    // mapped yet. The plain column is dropped, the cmp-field's columns are cleared, and
    	    // the cmp-field is marked as an aggregate.
    	    if ( tableFields[dbFieldIdx].getName().equals(aggFieldName) ) {
    		tableLayout.removeModelElement( tableFields[dbFieldIdx] );
    		cmpField.setTableFields( new TableField[0] );
    		cmpField.setAggregate(true);
    	    }    	    
    	    
    	    // Trailing columns are taken out and re-added after the new column, so the new column
    	    // lands right after the aggregate's columns. For example, [id, address, name] becomes
    	    // [id, street, name], and a later "address.city" gives [id, street, city, name].
    	    for (int i = dbFieldIdx + 1; i < tableFields.length; i++) {
    		tableLayout.removeModelElement( tableFields[i] );
    	    }
    	    
    	    // The new column is named after the sub-field and takes its Java type from the
    	    // reflected public field. Column name and SQL type are set only when given.
    	    TableField dbField = factory.createTableField();
        	dbField.setName(subFieldName);
        	dbField.setJavaType( javaField.getType() );
    	    if ( dbFieldName != null ) {
    		dbField.setMangledName(dbFieldName);
    	    }
    	    if (dbFieldType != null) {
    		dbField.setSQLType(dbFieldType);
    	    }
    	    
    	    tableLayout.addModelElement( dbField );
    	    cmpField.addTableField( dbField );
    	    
    	    for (int i = dbFieldIdx + 1; i < tableFields.length; i++) {
    		tableLayout.addModelElement( tableFields[i] );
    	    }	    
    	} else {
        	// Without a dot, the table field is found by the cmp-field's logical name. Its column
        	// name and SQL type are then overwritten only when supplied.
        	TableField dbField = (TableField)tableLayout.selectModelElement
                                           ( new NameTypePredicate(fieldName, TableField.class) );
    	    
        	if (dbField == null) {
        	    log.error("CMP entity component " + component.getName() +
        		      " has no cmp-field named \"" + fieldName + "\"" );
        	    return;
        	}
        
        	if ( dbFieldName != null ) {
        	    dbField.setMangledName(dbFieldName);
        	}
    	    if (dbFieldType != null) {
    		dbField.setSQLType(dbFieldType);
    	    }
    	}
    }
    
    /**
     * Assigns one data source JNDI name, and optionally credentials, to every table layout in
     * every ejb jar, not only the enclosing bean's.
     */
    public void visitCmpResource( Element elm ) {
        String dataSourceJndiName = getTextChild( elm, "jndi-name" );
        
	Element resourcePrincipal = getChild(elm, "resource-principal");
	String principal = null;
	String password = null;
	if (resourcePrincipal != null) {
	    principal = getTextChild(resourcePrincipal, "principal");
	    password = getTextChild(resourcePrincipal, "password");
	}	
	
	ArrayList tableLayoutList = new ArrayList ();
	for ( int i = 0 ; i < ejbJars.length ; i++ )
        {
            // The anonymous visitor walks each jar's model and collects every TableLayout it
            // encounters.
            new EmptyMetaModelVisitor()
            {
                public void visit(TableLayout tableLayout) { tableLayoutList.add( tableLayout ); }
            }.applyTo ( ejbJars[i] );
        }
        
        TableLayout[] tableLayouts = new TableLayout[tableLayoutList.size()]; 
        tableLayoutList.toArray( tableLayouts );
        
        for ( int i = 0 ; i < tableLayouts.length ; i++ ) {
	    if ( log.isDebugEnabled() ) log.debug
	    ( "Setting data source JNDI name \"" + dataSourceJndiName + "\"" +
	      "on CMP table " + tableLayouts[i].getName() );
            tableLayouts[i].setDataSourceJndiName( dataSourceJndiName );
            // The password is stored only together with a principal, and it may be null when the
            // password element is absent.
            if ( principal != null ) {
                tableLayouts[i].setDataSourcePrincipal( principal );
                tableLayouts[i].setDataSourcePassword( password );
            }
        }
    }

    
    /**
     * Maps principals onto a security role by name across all ejb jars and web applications. A
     * role with the same name in one jar and one war, given two principals, receives four
     * addPrincipalName calls in total.
     */
    public void visitRole( Element elm ) {

        String roleName = elm.getAttribute("name");
        
        // Every module that declares the role is updated, not only the first. A name that matches
        // no module leaves the array empty, and the element has no effect.
        ArrayList securityRoleList = new ArrayList();
        for ( int i = 0; i < ejbJars.length; i++ ) {
                Namespace namespace = (Namespace)ejbJars[i];
                SecurityRole securityRole = 
                    (SecurityRole)namespace.selectModelElement( new NameTypePredicate(roleName, SecurityRole.class ) );
                
                if(securityRole != null) {
                    securityRoleList.add( securityRole );
                }
        }
        for ( int i = 0; i < wars.length; i++ ) {
            Namespace namespace = (Namespace)wars[i];
            SecurityRole securityRole = 
                (SecurityRole)namespace.selectModelElement( new NameTypePredicate(roleName, SecurityRole.class ) );
            
            if(securityRole != null) {
                securityRoleList.add( securityRole );
            }
        }
        
        
        SecurityRole[] securityRoles = new SecurityRole[securityRoleList.size()];
        securityRoleList.toArray( securityRoles );
        Element principalsElm = getChild( elm, "principals" );
        if( principalsElm != null ) {
            
            String[] principals = getTextChildren( principalsElm, "principal" );
            for(int i = 0; i < principals.length; i++) {
                for(int j = 0; j < securityRoles.length; j++) {
                    if ( log.isDebugEnabled() )
                    {
                        log.debug
                        ( "Mapping role " + securityRoles[j].getName() + 
                            " to Principal " + principals[i] );
                    }
                    securityRoles[j].addPrincipalName( principals[i] );
                }
            }
        }
    }


    /**
     * Defines or overrides the SQL of a finder or select method of a CMP entity. The target query
     * is found by a method selector built from the method name and parameter types. When the query
     * does not exist yet, it is created and bound to the matching home or implementation method.
     */
    public void visitSqlStatement( Element elm ) {
        Element parentElm = getParent( getParent( elm ) );        
        EjbComponent bean = getBean( getTextChild( parentElm, "ejb-name" ) );
        
        if( ! (bean instanceof EjbCmpEntityComponent ) ) {
            return;
        }
        
        EjbCmpEntityComponent component = (EjbCmpEntityComponent)bean;
        
        String sql = getTextChild( elm, "sql" );
        Element methElm = getChild( elm, "method" );
        String methodName = getTextChild( methElm, "method-name" );
        Element paramsElm = getChild( methElm, "method-params" );
        
        // Parameter types come either from a method-params list, used as given, or from parsing a
        // method-signature string. Only the signature form renames parameters in the SQL.
        String[] parameterTypes = new String[0];
        if ( paramsElm == null ) {
            String signature = getTextChild( methElm, "method-signature" );
            // The signature is split on commas, and each token is split at its first space into
            // type and name. "String name, int age" yields types [String, int] and names [name,
            // age].
            StringTokenizer st = new StringTokenizer( signature, "," );
            ArrayList parameterTypeList = new ArrayList();
            Map parameterMap = new HashMap();
            int paramIdx = 1;
            while ( st.hasMoreTokens() ) {
                String param = st.nextToken().trim();
                int idx = param.indexOf( ' ' );
                String type = param.substring( 0, idx );
                String name = param.substring( idx + 1 ).trim();
                
                // A short capitalized type is first tried as written through the module's class
                // loader. If that fails, "java.lang." is prefixed, so "String" becomes
                // "java.lang.String". If both fail, the type is kept unchanged. Lowercase types
                // such as int are never touched.
                if ( type.indexOf(".") == -1 && Character.isUpperCase( type.charAt(0) ) ) {
                    try {
                        Class.forName( type, false, ((J2EEModule)component.getOwner()).getClassLoader() );
                    } catch ( Throwable t1 ) {
                        if ( log.isDebugEnabled() ) log.debug
                        ( "Could not load class \"" + type + "\"; retrying with prefix java.lang" );
                        
                        // Allow omitting the java.lang. prefix
                        String qType = "java.lang." + type;
                        try {
                            Class.forName( qType, false, ((J2EEModule)component.getOwner()).getClassLoader() );
                            if ( log.isDebugEnabled() ) log.debug
                            ( "Did find class \"java.lang.\" + \"" + type + "\"" );
                            type = qType;
                        } catch ( Throwable t2 ) {
                            // Keep the type as given
                        }
                    }
                }
                
                parameterTypeList.add( type );
                // Parameter names map to positional markers in signature order, so name becomes
                // "?1" and age becomes "?2", for mapJDOQuery to substitute.
                parameterMap.put( name, "?" + paramIdx++ );
            }
            parameterTypes = new String[parameterTypeList.size()];
            parameterTypeList.toArray( parameterTypes );
            
            if ( sql != null ) {
                sql = mapJDOQuery( sql, parameterMap );
                if ( log.isDebugEnabled() ) log.debug
                ( "Translated sql expression: " + sql );
            }
        } else {
            parameterTypes = getTextChildren( paramsElm, "method-param" );
        }
        
        String selector = MethodUtil.createMethodSelector( methodName, parameterTypes );
        Query query = (Query)
        component.selectModelElement( new NameTypePredicate( selector, Query.class ) );
        // A new query is named and keyed by the selector. A find method is resolved on the remote
        // home first and then on the local home, but only when a remote home class exists. An
        // ejbSelect method is resolved on the implementation class.
        if ( query == null ) {
            query = factory.createQuery();
            component.addModelElement( query );
            query.setName( selector );
            query.setSignature( selector );
            
            if ( methodName.startsWith( "find" ) ) {
                Class home = component.getHomeInterfaceClass();
                Class localHome = component.getLocalHomeInterfaceClass();
                Method method = null;
                if ( home != null ) {
                    method = ((J2EEModule)component.getOwner()).resolveMethod
                    ( home.getName(), methodName, parameterTypes );
                    if (method==null && localHome!=null) {
                        method = ((J2EEModule)component.getOwner()).resolveMethod
                        ( localHome.getName(), methodName, parameterTypes );
                    }
                    if ( method == null ) {
                        log.warn
                        ( 
                            "Could not locate method " + selector + " on " + 
                            home.getName() + ( localHome != null ? "/" + localHome.getName() : "" )
                        );
                    }
                    query.setQueryMethod( method );
                }
            } else if ( methodName.startsWith( "ejbSelect" ) ) {
                Method method = ((J2EEModule)component.getOwner()).resolveMethod
                ( component.getImplementationClass().getName(), 
                    methodName, parameterTypes );
                query.setQueryMethod( method );
            }
        }

        // SQL placeholders are checked only when the query has no EJB-QL expression. A failed
        // check is only logged, and the SQL is stored below in any case.
        if ( query.getEJBQLExpression() == null ) {
            verifySql( sql, parameterTypes.length );
        }
        
        query.setSQLExpression( sql );
    }
    
    /**
     * Turns a Java-style filter into a SQL WHERE clause. Operators are rewritten in order (&&, ||,
     * !, ==, then every occurrence of the text true), and each identifier found in idMap is
     * replaced by its marker. With id1→?1 and id2→?2, "id1 == 5 && id2 > 3" becomes "WHERE ?1 = 5
     * AND  ?2 > 3".
     */
    protected static String mapJDOQuery( String query, Map idMap ) {
        query = query.replaceAll( "&&", " AND " );
        query = query.replaceAll( "\\|\\|", " OR " );
        query = query.replaceAll( "!", " NOT " );
        query = query.replaceAll( "==", "=" );
        query = query.replaceAll( "true", "(1>0)" );        
        
        char[] chars = query.toCharArray();
        StringBuffer result = new StringBuffer( "WHERE " );
        for ( int c = 0; c < chars.length; c++ ) {
            // Each identifier is read greedily as the longest run of Java identifier characters,
            // so "id10" is looked up whole and never as "id1". Identifiers not in the map, such as
            // the inserted AND, are copied unchanged. All other characters, digits included, are
            // copied one at a time.
            if ( Character.isJavaIdentifierStart( chars[c] ) ) {
                int start = c;
                while (c < chars.length-1 && 
                       Character.isJavaIdentifierPart( chars[c+1] ) )
                {
                    c++;
                }
                int end = c + 1;
                String id = query.substring( start, end );
                String mappedId = (String)idMap.get( id ); 
                if ( mappedId != null ) {
                    result.append( mappedId );
                } else {
                    result.append( id );
                }
            } else {
                result.append( chars[c] );
            }
        }
        return result.toString();
    }
    
    /**
     * Command-line check of mapJDOQuery with id1→?1 and id2→?2. It expects the filter text as the
     * first argument and prints that argument followed by its translation.
     */
    public static void main( String[] args ) {
        System.out.println( args[0] );
        HashMap idMap = new HashMap();
        idMap.put( "id1", "?1" );
        idMap.put( "id2", "?2" );
        System.out.println( mapJDOQuery( args[0], idMap ) );
    }
    
    /**
     * Checks each '?' in the SQL for a following number from 1 to parameterCount. With two
     * parameters, "a = ?1 AND b = ?3" fails on ?3, and a bare "?" fails at once. Only the first
     * problem is logged.
     */
    private void verifySql( String sql, int parameterCount ) {
        int idx = 0;
        int oldIdx = 0;
        // oldIdx moves one past each '?', so consecutive markers such as "?1?2" are each checked.
        while ( ( idx = sql.indexOf( "?", oldIdx ) ) != -1 ) {
            oldIdx = idx + 1;
            int numIdx = idx + 1;
            while ( numIdx < sql.length() &&
                Character.isDigit( sql.charAt(numIdx) ) )
            {
                numIdx++;
            }
            
            if ( numIdx == idx + 1 ) {
                log.error
                ( 
                 "Illegal parameter syntax in SQL query \"" + sql + 
                 "\", correct syntax is: '?n' where n in " +
                 "{ 1, 2, ... }" 
                );
                return;
            }
            
            int n = Integer.parseInt( sql.substring( idx + 1, numIdx ) );
            if ( n == 0 || n > parameterCount ) {
                log.error
                ( 
                 "Illegal parameter syntax in SQL query \"" + sql + 
                 "\", parameter count must be between 1 and " +
                 "argument count of finder/select method" 
                );
                return;
            }
        }
    }
    
    
    /**
     * Sets the JNDI name of a resource-env-ref that the portable descriptor already declares. It
     * is stored as a ResourceReference model element under the trimmed resource-env-ref-name on
     * the enclosing component.
     */
    public void visitResourceEnvRef ( Element elm )
    {
        Element parent = getParent( elm );
        Namespace ns = getNamespace( parent );
        
        String parentName = null;
        ResourceReference resRef = null;
        if (ns != null) {
            resRef = (ResourceReference)ns.selectModelElement( new NameTypePredicate( getTextChildTrim( elm, "resource-env-ref-name" ),
            		ResourceReference.class ) );
        } 
        else {
            log.error("Can't locate component named " + parentName + " in the portable descriptor");
        }

        if ( resRef == null ) {
            log.error( parentName + " has no resource-env-ref named " + getTextChild( elm, "resource-env-ref-name" ) );
            return;
        }

        resRef.setJndiName( getTextChildTrim( elm, "jndi-name" ) );
    }
    
    
    /**
     * Monitored files are accepted only under a web-app element, where the trimmed text is added
     * to the web application found by uri, with the usual single-web-app fallback.
     */
    public void visitMonitoredFile(Element element) {
        String monitoredFile = getTextTrim(element);  
        Element parent = getParent(element);
        J2EEModule ns;
        if(parent.getNodeName().equals("web-app")) {
        	String parentUri = getTextChild(parent, "uri");
            ns = getWebApplication( parentUri );
        } else {
            log.error("Unexpected parent type to monitored-file: " + parent.getNodeName());
        	ns = null;
        }
        
        if(ns != null) {
        	ns.addMonitoredFile(monitoredFile);
        }
    }
    
    
    /**
     * Resolves an ejb-name, optionally qualified as "<jar uri>#<ejb name>", across the ejb jars.
     * "ejbs.jar#Account" searches only the jar with URI ejbs.jar, while a plain "Account" searches
     * every jar. A name found in more than one searched jar is ambiguous: it is logged and yields
     * null, so callers treat it like an unknown bean.
     */
    protected EjbComponent getBean( String name ){
    	
    	// An ejb name may be qualified as "<jar uri>#<ejb name>"
    	int idx = name.indexOf('#');
        String jarFile;
    	String ejbName;
    	if ( idx == -1 ) {
    		jarFile = null;
    		ejbName = name;
    	} else {
    		jarFile = name.substring( 0, idx );
    		ejbName = name.substring( idx + 1 );
    	}
    	
        EjbComponent result = null;
        int count = 0;
        for ( int i = 0 ; i < ejbJars.length ; i++ )
        {
        	// A qualified name also matches when the module holds exactly one jar and that jar has
        	// no URI, as for a standalone ejb jar.
        	if ( jarFile == null || jarFile.equals( ejbJars[i].getURI() ) ||
        			( ejbJars.length == 1 && ejbJars[i].getURI() == null ) ) {
	            EjbComponent bean = (EjbComponent)ejbJars[i].selectModelElement
	            ( new NameTypePredicate( ejbName, EjbComponent.class ) );
	            if ( bean != null ) { count++; result = bean; }
        	}
        }
        if ( count > 1 ) {
          log.error( "Found " + count + " matches for ambiguous ejb-name \"" + name + "\"" );
          result = null;
        }
        if ( log.isDebugEnabled() ) {
        	if ( result != null ) {
        		log.debug( "getBean(" + name + ") -> " + ((EjbJar)result.getOwner()).getURI() + "/" + result.getName() );
        	} else {
        		log.debug( "getBean(" + name + ") -> null" );
        	}
        }
        return result;
    }
    
    /**
     * Finds the relation by name in every ejb jar. No match and more than one match both return
     * null and both log an error, so callers only need to check for null.
     */
    protected EjbRelation getRelation( String ejbRelationName )
    {
        EjbRelation result = null;
        int count = 0;
        for ( int i = 0 ; i < ejbJars.length ; i++ )
        {
            EjbRelation relation = 
                (EjbRelation)ejbJars[i].selectModelElement
                ( new NameTypePredicate( ejbRelationName, EjbRelation.class ) );
            if ( relation != null ) { count++; result = relation; }
        }
        if ( count > 1 ) {
          log.error( "Found " + count + " matches for ambiguous ejb-relation-name \"" + ejbRelationName + "\"" );
          result = null;
        } else if (count == 0) {
          log.error( "Did not find an ejb-relation matching ejb-relation-name \"" + ejbRelationName + "\"" ); 
        }
        if ( log.isDebugEnabled() ) {
        	if ( result != null ) {
        		log.debug( "getRelation(" + ejbRelationName + ") -> " + ((EjbJar)result.getOwner()).getURI() + "/" + result.getName() );
        	} else {
        		log.debug( "getBean(" + ejbRelationName + ") -> null" );
        	}
        }
        return result;
    }
    
    public void setEntityBeanVerifier( EntityBeanVerifier v ) { entityBeanVerifier = v; }
    public void setMessageDrivenBeanVerifier( MessageDrivenBeanVerifier v ) { messageDrivenBeanVerifier = v; }
    public void setSessionBeanVerifier( SessionBeanVerifier v ) { sessionBeanVerifier = v; }
    public void setObnefenSystemConfVerifier( ObnefenSystemConfVerifier vr ) { obnefenSystemConfVerifier = vr; }
    
    
    
    /**
     * Builds a new IOR security configuration from the transport, as-context and sas-context
     * children and replaces the bean's previous one. Transport options are stored only when
     * present, as trimmed strings.
     */
    private void handleIORSecurity( EjbComponent bean, Element ior_elem) {
        IORSecurityConfig config = factory.createIORSecurityConfig();
        
        Element transport_elem = getChild(ior_elem, "transport-config");
        if (transport_elem != null) {
            String val;
            
            val = getTextChildTrim(transport_elem, "integrity");
            if (val != null) config.setTransportIntegrity(val); 
            
            val = getTextChildTrim(transport_elem, "confidentiality");
            if (val != null) config.setTransportConfidentiality(val);

            val = getTextChildTrim(transport_elem, "establish-trust-in-target");
            if (val != null) config.setTransportTrustInTarget(val); 
            
            val = getTextChildTrim(transport_elem, "establish-trust-in-client");
            if (val != null) config.setTransportTrustInClient(val);
            
            // The plain IIOP port must parse and lie within 0..32767 (0x7FFF). Non-numeric or
            // out-of-range values are warned about and not stored. When any transport option is
            // "required", the port is stored with a warning that SSL is required.
            String iiopPort = getTextChildTrim(transport_elem, "iiop-port");
            if (iiopPort != null && !"".equals(iiopPort)) {
                try {
                    int port = Integer.parseInt(iiopPort);
                    
                    if (0 <= port && port <= 0x7FFF ) {
                        config.setIIOPPort(port);
                        
                        if ("required".equals(config.getTransportIntegrity()) || 
                            "required".equals(config.getTransportConfidentiality()) ||
                            "required".equals(config.getTransportTrustInClient()) ||
                            "required".equals(config.getTransportTrustInTarget())) {
                            
                            log.warn("iiop-port set for " + bean.getName() + ", but transport configuration requires ssl");
                        }
                    }
                    else {
                        log.warn("iiop-port " + port + " for " + bean.getName() + " out of range");
                    }
                    
                } catch (NumberFormatException e) {

                    log.warn("iiop-port " + iiopPort + " for " + bean.getName() + " is not a number");
                }
            }

            // The SSL port follows the same range rule. The warning fires only when all four
            // transport options are "none", and an option left unset does not count as "none".
            String ssliopPort = getTextChildTrim(transport_elem, "ssl-iiop-port");
            if (ssliopPort != null && !"".equals(ssliopPort)) {
                try {
                    int port = Integer.parseInt(ssliopPort);
                    
                    if (0 <= port && port <= 0x7FFF ) {
                        config.setSSLIIOPPort(port);
                        
                        if ("none".equals(config.getTransportIntegrity()) && 
                            "none".equals(config.getTransportConfidentiality()) &&
                            "none".equals(config.getTransportTrustInClient()) &&
                            "none".equals(config.getTransportTrustInTarget())) {
                            
                            log.warn("ssl-iiop-port set for " + bean.getName() + ", but transport configuration has no ssl");
                        }
                    }
                    else {
                        log.warn("ssl-iiop-port " + port + " for " + bean.getName() + " out of range");
                    }
                    
                } catch (NumberFormatException e) {

                    log.warn("ssl-iiop-port " + ssliopPort + " for " + bean.getName() + " is not a number");
                }
            }
        }
        
        Element as_elem = getChild(ior_elem, "as-context");
        if (as_elem != null) {
            // The auth method and realm are set even when their elements are missing, which stores
            // null. required is stored only when present, with "true" in any case as true.
            config.setASAuthMethod(getTextChildTrim(as_elem, "auth-method"));
            config.setASRealm(getTextChildTrim(as_elem, "realm"));
            String required = getTextChildTrim(as_elem, "required");
            if ( required != null ) {
                config.setASRequired("true".equalsIgnoreCase(required));
            }
        }
        
        Element sas_elem = getChild(ior_elem, "sas-context");
        if (sas_elem != null) {
            config.setSASCallerPropagation(getTextChildTrim(sas_elem, "caller-propagation"));
        }
        
        bean.setIORSecurityConfig(config);
    }
    
    
    
    /**
     * Looks up a web application by URI. When the URI is missing or unknown and exactly one web
     * application exists, that one is returned: with only "shop.war" present, a request for
     * "store.war" maps to it. Otherwise an error is logged and null returned.
     */
    WebApplication getWebApplication( String uri )
    {
    	// Falls back to the only web-app when the URI is omitted or unknown
    	WebApplication result = null;
    	if (uri!=null) {
    		result = (WebApplication)webApps.get( uri );
    	}
    	if (result == null) {
    		if (webApps.size() == 1) {
    			String otherName = (String)webApps.keySet().iterator().next();
    			result = (WebApplication)webApps.get(otherName);
    	        if ( uri != null && otherName != null && log.isDebugEnabled() ) {
    	        	log.debug( "mapping web application \"" + uri + "\" -> \"" + otherName + "\"" );
    	        }
    		} else {
    			log.error( "No web applications found with uri \"" + uri + "\" as specified in server-specific descriptor" );
    		}
    	}
        return result;
    }
    
    
    /**
     * Applies the same rule to ejb jars: an exact URI match first, then the only jar when exactly
     * one exists, otherwise an error and null.
     */
    EjbJar getEjbJar( String uri ) {
    	// Falls back to the only ejb jar when the URI is omitted or unknown
    	EjbJar result = null;
    	if (uri!=null) {
    		result = (EjbJar)ejbJarsMap.get( uri );
    	}
    	if (result == null) {
    		if (ejbJarsMap.size() == 1) {
    			String otherName = (String)ejbJarsMap.keySet().iterator().next();
    			result = (EjbJar)ejbJarsMap.get(otherName);
    	        if ( uri != null && otherName != null && log.isDebugEnabled() ) {
    	        	log.debug( "mapping ejb application \"" + uri + "\" -> \"" + otherName + "\"" );
    	        }
    		} else {
    			log.error( "No ejb applications found with uri \"" + uri + "\" as specified in server-specific descriptor" );
    		}
    	}
        return result;
    }
    
    
    /**
     * Applies the same fallback to application clients. When several clients exist, the error says
     * whether an unknown URI was given or no URI at all.
     */
    ApplicationClient getAppClient( String uri )
    {
		ApplicationClient result = null;
		if (uri!=null) {
			result = (ApplicationClient)appClients.get( uri );
		}
		
		if (result == null) {
			if (appClients.size() == 1) {
				String otherName = (String)appClients.keySet().iterator().next();
				result = (ApplicationClient)appClients.get(otherName);
		        if ( uri != null && otherName != null && log.isDebugEnabled() ) {
		        	log.debug( "mapping application client \"" + uri + "\" -> \"" + otherName + "\"" );
		        }
			} else if (uri != null) {
				log.error( "No app client found with uri \"" + uri + "\" specified in obnefen-app-conf.xml" );
			} else {
				log.error( "Application contains multiple app clients; use <uri> tag to select" );
			}
		}
		return result;
    }
    
    /**
     * Unlike the other URI lookups, this falls back to the single connector only when no URI is
     * given. An unknown URI returns null without logging, and the caller reports it.
     */
    Connector getConnector( String uri ) {
    	// Allow omitting the connector URI if there is exactly 
    	// one connector in the application. 
    	Connector result = null;
    	
    	if (uri!=null) {
        	result = (Connector) connectorMap.get( uri );
    	} 
    	
    	if (result == null && uri == null) {
    		if (connectorMap.size() == 1) {
    			result = (Connector)connectorMap.values().iterator().next();
    	        if ( log.isDebugEnabled() ) {
    	        	log.debug( "mapping connector \"" + uri + "\" -> \"" + result.getURI() + "\"" );
    	        }
    		} else {
    			log.error( "No connector found with uri \"" + uri + "\" as specified in server-specific descriptor" );
    		}
    	}
        return result;
    }

    /**
     * Resolves the component an element describes: ejb by ejb-name, and web-app or
     * application-client by uri. A failed ejb lookup is logged here, while the other two helpers
     * log their own failures. Any other element type is reported as unexpected and gives null.
     */
    protected Namespace getNamespace( Element elm ) {
        Namespace ns;
        if ( elm.getNodeName().equals("ejb") ) {
            String elmName = getTextChild(elm, "ejb-name");
            ns = getBean( elmName );
            if ( ns == null ) {
        	log.error( "No ejbs found with ejb-name \"" + elmName +
        		   "\" as specified in server-specific descriptor" );
            }

        } else if (elm.getNodeName().equals("web-app")) {
            String uri = getTextChild( elm, "uri" );
            ns = getWebApplication( uri );
        } else if (elm.getNodeName().equals("application-client")) {
        	String uri = getTextChild (elm, "uri");
        	ns = getAppClient (uri);
        } else {
            log.error("Unexpected element type: \"" + elm.getNodeName() + "\"");
            return null;
        }
        return ns;
    }
    

    /**
     * Applies a config-property from the obnefen descriptor to a property already declared in the
     * portable descriptor. A property that is not declared there is logged and ignored.
     */
    public void handleConfigProperty(ConnectorConfigPropertyHolder propHolder, Element elm ) {
    
        ConfigProperty configProperty;
        
        boolean created = false;
        
        String name = getTextChild( elm, "config-property-name" );
        String stringValue = getTextChild( elm, "config-property-value" );
        
        // The property must already be declared on the holder by the portable descriptor. An
        // unknown name is warned about and the method returns before reading binding, type or
        // value.
        configProperty =  propHolder.getConfigProperty( name );
        
        if ( configProperty == null ) {
            configProperty = factory.createConfigProperty();
            configProperty.setName( name ); 
            created = true;
            log.warn("config-property " + name + " in '" + propHolder.getName() + "'" +
                    " is only defined in the obnefen-specific descriptor." +
                    " The property is ignored." );
            return;
        } else {
            created = false;
        }
        
        // The binding attribute "none" or "null" is stored as given. Otherwise the binding becomes
        // "value" only when a value element exists, so an absent attribute and an absent value
        // leave the binding unchanged.
        String binding = elm.getAttribute( "binding" );
        if ( "none".equals( binding ) ) {
            configProperty.setBinding( "none" );
        } else if ( "null".equals( binding ) ) {
            configProperty.setBinding( "null" );
        } else if ( stringValue != null ) {
            configProperty.setBinding( "value" );
        }
        
        // With no type element, the declared type is kept. A given type is loaded through the
        // holder viewed as a Connector; if it differs from the declared type, an error is logged,
        // but the given type is still used to convert the value.
        Class type;
        String typeName = getTextChild( elm, "config-property-type" );
        if ( typeName == null ) {
            if ( created ) {
               log.warn( "Missing config-property-type for " + name + ", assuming \"java.lang.String\"" );
               type = String.class;
            } else {
               type = configProperty.getType();
            }
        } else {
            type = ((Connector)propHolder).loadClass(typeName);
            if (type == null) {
                log.error( "Class " + type + " not found" );
                return;
            }
            if ( created ) {
                configProperty.setType( type );
            } else {
                if( !type.equals( configProperty.getType() ) ) {
                    log.error( "Invalid config-property-type for property named " + 
                            name + " in connector " + propHolder.getName() + "." +
                            " It is not the same as in the portable descriptor.");  
                }
            }
        }
        // The text is converted to the matching wrapper type: an Integer type with "42" yields
        // Integer 42, and Character takes the first character after trimming. Any type outside the
        // listed wrappers and String leaves the value null, and that null is still stored.
        // Malformed numeric text raises NumberFormatException out of this method.
        if ( stringValue != null ) {
            Object objectValue = null;
            
            Class valueType = type;
            if ( valueType == String.class ) {
                objectValue = stringValue;
            } else {
                Class booleanType = type;
                if ( booleanType == Boolean.class ) {
                    objectValue = Boolean.valueOf( stringValue );
                } else {
                    Class integerType = type;
                    if ( integerType == Integer.class ) {
                        objectValue = Integer.valueOf( stringValue );
                    } else {
                        Class doubleType = type;
                        if ( doubleType == Double.class ) {
                            objectValue = Double.valueOf( stringValue );
                        } else {
                            Class byteType = type;
                            if ( byteType == Byte.class ) {
                                objectValue = Byte.valueOf( stringValue );
                            } else {
                                Class shortType = type;
                                if ( shortType == Short.class ) {
                                    objectValue = Short.valueOf( stringValue );
                                } else {
                                    Class longType = type;
                                    if ( longType == Long.class ) {
                                        objectValue = Long.valueOf( stringValue );
                                    } else {
                                        Class floatType = type;
                                        if ( floatType == Float.class ) {
                                            objectValue = Float.valueOf( stringValue );
                                        } else {
                                            Class characterType = type;
                                            if ( characterType == Character.class ) {
                                                objectValue = new Character(stringValue.trim().charAt(0));
                                            } 
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            configProperty.setValue( objectValue );
        }
        if ( created ) {
            propHolder.addModelElement( configProperty );
        }
    }
    
    /**
     * Returns the internal URI-to-client map itself, so changes made through it also change what
     * getAppClient resolves.
     */
    public HashMap getAppClients ()
    {
        return appClients;
    }    
    
    /**
     * Returns the internal array of ejb jars, in the same order getBean and the other searches
     * use.
     */
    public EjbJar [] getEjbJars() 
    {
        return ejbJars;
    }
    
    /**
     * Returns the internal array of web applications that visitRole scans.
     */
    public WebApplication [] getWars() 
    {
        return wars;
    }
}
