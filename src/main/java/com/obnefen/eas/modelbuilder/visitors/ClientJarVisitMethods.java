package com.obnefen.eas.modelbuilder.visitors;

import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.EjbReference;
import com.obnefen.eas.api.metamodel.EnvironmentEntry;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.ResourceReference;
import com.obnefen.eas.modelbuilder.ModelBuilder;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * Visitor for client jar file.
 */
public class ClientJarVisitMethods extends AbstractVisitMethods
{


    /**
     * Logger.
     */
    private static final Category log = Category.getInstance(ClientJarVisitMethods.class.getName());


    /**
     * Application client being built.
     */
    protected ApplicationClient appClient;


    /**
     * Main class.
     */
    protected String mainClassName;


    public ClientJarVisitMethods(MetaModelFactory factory, ModelBuilder modelBuilder)
    {
        super(factory, modelBuilder);
    }


    /**
     * Return the application client definition.
     * @return application client.
     */
    public ApplicationClient getApplicationClient()
    {
        return appClient;
    }


    /**
     * Set the main class name.
     * @param mainClassName main class name.
     */
    public void setMainClassName(String mainClassName)
    {
        this.mainClassName = mainClassName;
    }


    /**
     * Visit application client XML configuration. Fills in the application client model element on top.
     * @param elm application client root element.
     */
    public void visitApplicationClient(Element elm)
    {
        // The top element must already be an ApplicationClient. The other visit methods use
        // appClient, so this method has to run before them.
        appClient = (ApplicationClient)getTop();

        // Fill values into the ApplicationClient bean.
        appClient.setDescription(getTextChild(elm, "description"));
        appClient.setName(getTextChild(elm, "display-name"));

        // The main class name comes from setMainClassName. Without it the method returns early:
        // description and name are set, but main class and spec version are not.
        if (mainClassName == null)
        {
            log.error("Could not read Main-Class from META-INF/MANIFEST.MF in client jar");
            return;
        }
        // Try and load the main class.
        Class mainClass = appClient.loadClass(mainClassName);
        // A null result from loadClass means not found. This early return also leaves the spec
        // version unset.
        if (mainClass == null)
        {
            log.error("Could not load main class \"" + mainClassName + "\"");
            return;
        }
        // Okay, we could load the class. Set it. 
        appClient.setMainClass(mainClass);

        // We have to read the version from the public ID out of the docType field. For example,
        // "-//X//DTD Application Client 1.3//EN" yields "1.3". Without a DOCTYPE or a public ID,
        // assume version 1.4.
        String version = getSpecVersion(elm, "1.4");
        // Set the spec. version for the Application Client.
        appClient.setSpecVersion(version);
        if (log.isDebugEnabled())
        {
            log.debug("Spec. version: \"" + version + "\"");
        }
    }


    /**
     * Visit ejb reference XML configuration.
     * @param elm ejb-ref element.
     */
    public void visitEjbRef(Element elm)
    {
        EjbReference ejbRef = factory.createEjbReference();
        // The entry is attached to the client first and then filled in through the same object.
        appClient.addModelElement(ejbRef);
        ejbRef.setName(getTextChild(elm, "ejb-ref-name"));
        ejbRef.setDescription(getTextChild(elm, "description"));
        ejbRef.setType(getTextChild(elm, "ejb-ref-type"));
        ejbRef.setHomeName(getTextChild(elm, "home"));
        ejbRef.setRemoteName(getTextChild(elm, "remote"));
        ejbRef.setEjbLinkName(getTextChild(elm, "ejb-link"));
    }


    /**
     * Visit environment entry XML configuration.
     * @param elm env-entry element.
     */
    public void visitEnvEntry(Element elm)
    {
        EnvironmentEntry envEntry = factory.createEnvironmentEntry();
        appClient.addModelElement(envEntry);
        envEntry.setName(getTextChild(elm, "env-entry-name"));
        envEntry.setDescription(getTextChild(elm, "description"));
        envEntry.setType(getTextChild(elm, "env-entry-type"));
        envEntry.setValue(getTextChild(elm, "env-entry-value"));
    }


    /**
     * Visit resource reference XML configuration.
     * @param elm resource-ref element.
     */
    public void visitResourceRef(Element elm)
    {
        ResourceReference resourceRef = factory.createResourceReference();
        appClient.addModelElement(resourceRef);
        resourceRef.setName(getTextChild(elm, "res-ref-name"));
        resourceRef.setDescription(getTextChild(elm, "description"));
        resourceRef.setType(getTextChild(elm, "res-type"));
        resourceRef.setAuthorization(getTextChild(elm, "res-auth"));
        resourceRef.setSharingScope(getTextChild(elm, "res-sharing-scope"));
    }


    /**
     * Visit resource environment reference XML configuration.
     * @param elm resource-env-ref element.
     */
    public void visitResourceEnvRef(Element elm)
    {
        // Resource environment references are stored as ResourceReference too, with no
        // authorization or sharing scope set.
        ResourceReference resourceRef = factory.createResourceReference();
        appClient.addModelElement(resourceRef);
        resourceRef.setName(getTextChild(elm, "resource-env-ref-name"));
        resourceRef.setDescription(getTextChild(elm, "description"));
        resourceRef.setType(getTextChild(elm, "resource-env-ref-type"));
    }


    /**
     * Visit small icon element.
     * @param elm small icon element.
     */
    public void visitSmallIcon(Element elm)
    {
        appClient.setSmallIcon(getTextTrim(elm));
    }


    /**
     * Visit large icon element.
     * @param elm large icon element.
     */
    public void visitLargeIcon(Element elm)
    {
        appClient.setLargeIcon(getTextTrim(elm));
    }


    public void visitCallbackHandler(Element elm)
    {
        String className = getTextTrim(elm);
        appClient.setLoginCallbackHandlerClass(appClient.loadClass(className));
    }


    /**
     * Resolve the class.
     * @param className Class name to resolve.
     * @return loaded Class.
     */
    public Class resolveClass(String className)
    {
        try
        {
            // Only NoClassDefFoundError is turned into null, and it is logged at debug level.
            // loadClass can also return null on its own.
            return appClient.loadClass(className);
        }
        catch (NoClassDefFoundError e)
        {
            log.debug("Could not load class \"" + className + "\"");
        }

        return null;
    }
}
