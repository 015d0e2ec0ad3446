/*
 * Registers four jms sub-commands: creating a queue or topic connection factory, and creating a
 * queue or topic. Each name is mapped to the fully qualified class name of its tool.
 */
package com.obnefen.eas.cmdlinedrivers.jms;

import com.obnefen.eas.cmdlinedrivers.AbstractToolGroupCommand;

import java.util.Map;

/**
 * Top-level "jms" command group.
 */
public class JMSTool extends AbstractToolGroupCommand
{

    protected static final String CREATEQUEUEFACTORY_SUB_CMD = "createqueuefactory";
    protected static final String CREATETOPICFACTORY_SUB_CMD = "createtopicfactory";
    protected static final String CREATEQUEUE_SUB_CMD = "createqueue";
    protected static final String CREATETOPIC_SUB_CMD = "createtopic";

    /**
     * Factories and destinations have separate tools, so each of the four names leads to its own
     * class.
     */
    protected void addSubCommands(Map subCommandMap)
    {
        subCommandMap.put(CREATEQUEUEFACTORY_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.jms.CreateQueueFactoryJMSTool");
        subCommandMap.put(CREATETOPICFACTORY_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.jms.CreateTopicFactoryJMSTool");
        subCommandMap.put(CREATEQUEUE_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.jms.CreateQueueJMSTool");
        subCommandMap.put(CREATETOPIC_SUB_CMD, "com.obnefen.eas.cmdlinedrivers.jms.CreateTopicJMSTool");
    }

}
