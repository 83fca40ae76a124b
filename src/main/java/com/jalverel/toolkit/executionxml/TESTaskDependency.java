/*
 * Dependency of a task on the task whose Id is TaskID, with Completed holding one of
 * TaskCompletionEnum's condition values.
 */
package com.jalverel.toolkit.executionxml;

import javax.xml.bind.annotation.XmlAttribute;

public class TESTaskDependency {
    /**
     * Required by JAXB alongside the two-argument constructor.
     */
    public TESTaskDependency() { }
    
    public TESTaskDependency(int taskId, TESExecution.TaskCompletionEnum completed) {
        TaskID = taskId;
        Completed = completed;
    }
    
    @XmlAttribute(name = "TaskID", required = true)
    public int TaskID = 0;
    
    @XmlAttribute(name = "Completed", required = true)
    public TESExecution.TaskCompletionEnum Completed = TESExecution.TaskCompletionEnum.Completed;
}
