/*
 * Registers the seven sub-commands of the ws group, covering services, WSDL, clients and stubs.
 * Each name is mapped to the fully qualified class name of its tool.
 */
package com.obnefen.eas.cmdlinedrivers.webservices;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "ws" command group.
 */
public class WebservicesTool extends AbstractToolGroupCommand
{

    /**
     * Each constant is the sub-command name as typed on the command line and serves as the map key
     * below.
     */
    protected static final String ASSERVICE_SUB_CMD = "asservice";
    protected static final String CREATESERVICE_SUB_CMD = "createservice";
    protected static final String CREATEWSDL_SUB_CMD = "createwsdl";
    protected static final String CREATECLIENT_SUB_CMD = "createclient";
    protected static final String WSDL2JAVA_SUB_CMD = "wsdl2java";
    protected static final String GENERATESTUBS_SUB_CMD = "generatestubs";
    protected static final String GENERATEWSDL_SUB_CMD = "generatewsdl";

    /**
     * Names such as wsdl2java and generatestubs go to different classes, so each key must stay
     * distinct or a later put replaces an earlier one.
     */
    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(ASSERVICE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.webservices.WebservicesAsServiceTool");
        subCommandMap.put(CREATESERVICE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.webservices.WebservicesCreateServiceTool");
        subCommandMap.put(CREATEWSDL_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.webservices.WebservicesCreateWSDLTool");
        subCommandMap.put(CREATECLIENT_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.webservices.WebservicesCreateClientTool");
        subCommandMap.put(WSDL2JAVA_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.webservices.WebservicesWSDL2JavaTool");
        subCommandMap.put(GENERATESTUBS_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.webservices.WebservicesGeneratestubsTool");
        subCommandMap.put(GENERATEWSDL_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.webservices.WebservicesGeneratewsdlTool");
    }

}
