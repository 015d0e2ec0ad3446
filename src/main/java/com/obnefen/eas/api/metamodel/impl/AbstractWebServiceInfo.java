package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.JavaWSDLMapping;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.WebServiceInfo;

import java.util.Properties;

public abstract class AbstractWebServiceInfo
  extends AbstractJ2EEComponent
  implements WebServiceInfo {

    protected String displayName;
    protected String largeIcon;
    protected String smallIcon;
    protected String jaxrpcMappingFile;
    protected String wsdlFile;
    protected JavaWSDLMapping javaWSDLMapping;


    /**
     * The mapping is also registered as a child model element. The old one is removed before the
     * new one is added; null only clears it.
     */
    public void setJavaWSDLMapping(JavaWSDLMapping mapping) {
        if (this.javaWSDLMapping != null) {
            this.removeModelElement(this.javaWSDLMapping);
        }
        if (mapping != null) {
            this.addModelElement(mapping);
        }
        this.javaWSDLMapping = mapping;
    }

    public JavaWSDLMapping getJavaWSDLMapping() {
        return this.javaWSDLMapping;
    }


    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setLargeIcon(String icon) {
        this.largeIcon = icon;
    }

    public String getLargeIcon() {
        return this.largeIcon;
    }

    public void setSmallIcon(String icon) {
        this.smallIcon = icon;
    }

    public String getSmallIcon() {
        return this.smallIcon;
    }

    public void setJAXRPCMappingFile(String filename) {
        this.jaxrpcMappingFile = filename;
    }

    public String getJAXRPCMappingFile() {
        return this.jaxrpcMappingFile;
    }

    public void setWSDLFile(String filename) {
        this.wsdlFile = filename;
    }

    public String getWSDLFile() {
        return this.wsdlFile;
    }


    public J2EEModule getParentJ2EEModule() {
        return findJ2EEModule(this);
    }


    //Walks up the owner chain to the nearest J2EEModule
    protected J2EEModule findJ2EEModule(Namespace ns) {
        Namespace owner = ns.getOwner();
        J2EEModule j2eecomponent = null;
        // Returns null when no ancestor is a J2EEModule.
        if (owner != null) {

            if (owner instanceof J2EEModule) {
                return (J2EEModule)owner;
            }

            j2eecomponent = findJ2EEModule(owner);
        }
        return j2eecomponent;
    }


    //Replaces ${name} tokens with system property values, recursing while '$' remains
    public static String resolveSystemProperty(String s, int r) {

        //various quick checks
        if (r > 100) {
            // Limits nesting once it passes 100 levels of recursion.
            throw new java.lang.IllegalStateException("recursion level >15 for "+s);
        }

        String current = s;
        StringBuffer result = new StringBuffer();
        int pos;

        //1. find the next dollars sign in this level, remember its index
        while ( (pos = current.indexOf("${")) != -1) {
            //2. find the following '}' , if none, give up, it was at another level
            int end;
            // A "${" with no closing '}' ends the scan, and the rest of the string is kept
            // verbatim.
            if ( (end = current.indexOf('}', pos + 2) ) == -1) {
                break;
            }
            //3.  copy up to the toksen
            result.append(current.substring(0, pos));
            //4. read the enclosed name here or at some level higher
            String token = current.substring(pos + 2, end);
            current = current.substring(end + 1);
            Properties props = System.getProperties();
            // Unset properties become the empty string, so "a${nope}b" gives "ab".
            String value = props.getProperty(token, "");

            //5. replace with appended value
            result.append(value);
            //6. repeat from 1 up to string end
        }

        result.append(current);
        String withoutSystemProperties = result.toString();

        //check if there are more at the next level
        if (withoutSystemProperties.indexOf('$') != -1 && !withoutSystemProperties.equals(s)) {
            // A property value that itself contains "${...}" is resolved on the next level. With
            // x="${y}" and y="1", "${x}" first becomes "${y}" and then "1".
            withoutSystemProperties = resolveSystemProperty(withoutSystemProperties, r + 1);
        }
        return withoutSystemProperties;
    }

}
