/*
 * Registers five domain sub-commands: create, remove, export, import and a wizard. Each is keyed
 * by its name and mapped to the fully qualified class name of its tool.
 */
package com.obnefen.eas.cmdlinedrivers.domain;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "domain" command group. These sub-commands work on the local files of a domain.
 */
public class DomainTool extends AbstractToolGroupCommand
{

    protected static final String CREATE_SUB_CMD = "create";
    protected static final String REMOVE_SUB_CMD = "remove";
    protected static final String EXPORT_SUB_CMD = "export";
    protected static final String IMPORT_SUB_CMD = "import";
    protected static final String WIZARD_SUB_CMD = "wizard";

    /**
     * Class names are passed as strings, so the compiler does not check them; each key must stay
     * distinct or a later put replaces an earlier one.
     */
    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(CREATE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.domain.CreateDomainTool");
        subCommandMap.put(REMOVE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.domain.RemoveDomainTool");
        subCommandMap.put(EXPORT_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.domain.ExportDomainTool");
        subCommandMap.put(IMPORT_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.domain.ImportDomainTool");
        subCommandMap.put(WIZARD_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.domain.DomainWizardTool");
    }

}
