/*
 * One task element of the executions XML: its Id and FailOnError attributes, command details,
 * optional dependencies and optional completion condition.
 */
package com.jalverel.toolkit.executionxml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class TESTask {
    @XmlAttribute(name = "Id", required = true)
    public int Id = 0;

    @XmlAttribute(name = "FailOnError", required = true)
    public boolean FailOnError = false;

    @XmlElement(required = true)
    public String Command = "";

    @XmlElement(required = true)
    public String Parameters = "";

    @XmlElement(required = false)
    public String WorkingDirectory = "";

    
    /**
     * Null when the element has no TaskDependency children; ExecutionTree and TESExecution both
     * check for this.
     */
    @XmlElement(name = "TaskDependency", required = false)
    public TESTaskDependency[] TaskDependencies = null;
    
    
    @XmlElement(required = false)
    public TESTaskCompletionStatus CompletionStatus = null;
}
