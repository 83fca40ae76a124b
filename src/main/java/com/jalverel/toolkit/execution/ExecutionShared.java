/*
 * Holds the state shared by every task of one flow run: a variable map, a table of task statuses
 * and a stop flag. The map is filled from the process environment when the instance is first
 * created. Tasks then publish each result as TASKn_OUTPUT and TASKn_EXITCODE entries and record
 * their status changes here. Other tasks read these entries to substitute ${name} tokens and to
 * decide whether their dependencies are met. Status and stop-flag access and both addVars
 * overloads synchronize on the single instance.
 */
package com.jalverel.toolkit.execution;

import com.jalverel.batch.GetOptLongStringPattern;
import com.jalverel.toolkit.Constants;
import com.jalverel.toolkit.execution.TaskSystemExecution.TaskSystemExecutionStatusEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * class used to contain variables/result that are shared among the execution of the flow
 */
public class ExecutionShared
{
    static final Logger logger = Logger.getLogger(ExecutionShared.class);
    
    private boolean stopExecutionRequested = false;
    private Map<String, String> vars = new ConcurrentHashMap<String, String>();
    /**
     * Lazily created on the first getInstance call and reused for the rest of the run.
     */
    private static ExecutionShared INSTANCE = null;
    
    /**
     * A plain HashMap that is read and written only inside synchronized methods.
     */
    private Map<Integer, TaskSystemExecutionStatusEnum> tasksStatus = new HashMap<Integer, TaskSystemExecutionStatusEnum>();
    private ExecutionShared() {}
    
    public synchronized boolean isStopExecutionRequested()
    {
        return stopExecutionRequested;
    }
    public synchronized void setStopExecutionRequested()
    {
        this.stopExecutionRequested = true;
    }
    public synchronized TaskSystemExecutionStatusEnum getTaskStatus(int taskId)
    {
        // An id that has never been recorded reads as None, so a dependency check treats it as not
        // started yet.
        TaskSystemExecutionStatusEnum status = TaskSystemExecutionStatusEnum.None;
        if (tasksStatus.containsKey(taskId))
            status = tasksStatus.get(taskId);
        return status;
    }
    
    public synchronized void setTaskStatus(int taskId, TaskSystemExecutionStatusEnum newStatus)
    {
        TaskSystemExecutionStatusEnum oldStatus = TaskSystemExecutionStatusEnum.None;
        if (tasksStatus.containsKey(taskId))
            oldStatus = tasksStatus.get(taskId);
        tasksStatus.put(taskId, newStatus);
        logger.info("[Task#" + taskId + "] changed its status from " + oldStatus.toString().toUpperCase() + " to " + newStatus.toString().toUpperCase());
        
    }
    
    public static ExecutionShared getInstance()
    {        
        if (INSTANCE == null)
        {
            INSTANCE = new ExecutionShared();
            // The environment is copied in first, so command-line and task variables added later
            // replace environment entries with the same name.
            INSTANCE.getVars().putAll(System.getenv());
        }        
        return INSTANCE;
    }
    public Map<String, String> getVars()
    {
        return this.vars;
    }
    
    public synchronized void addVars(List<GetOptLongStringPattern> cmdvars)
    {
        try
        {
            for(GetOptLongStringPattern cmdVar : cmdvars)
            {
                // The limit of 2 keeps any further '=' in the value, so "A=b=c" gives name "A" and
                // value "b=c". An entry with no '=' makes namevalue[1] throw. That exception is
                // caught below, and the remaining entries are not added.
                String[] namevalue = cmdVar.getCommandlineValue().split("=", 2);
                String trimmedValue = namevalue[1].trim();
                vars.put(namevalue[0], trimmedValue);
                logger.debug("Command line variable Name[" + namevalue[0] + "] added with value[" + trimmedValue + "]");
            }
            logger.debug("Command line variables added");            
        }
        catch(Exception ex)
        {
            logger.error("Exception", ex);
        }        
    }
    public synchronized void addVars(ExecutionResult taskResult)
    {
        try
        {  
            int taskId = taskResult.getTaskId();
            // Line separators become spaces so the whole output fits in one variable. The per-line
            // prefix built from the task id and Constants.STDOUT is removed, and the ends are
            // trimmed.
            vars.put("TASK" + taskId + "_OUTPUT", taskResult.getStdOut().replace(System.getProperty("line.separator"), " ").replace("[TASK#" + taskId + "-" + Constants.STDOUT + "]", "").trim());
            vars.put("TASK" + taskId + "_EXITCODE", "" +  taskResult.getResultValue());
            logger.debug("Context variables created: " + "TASK" + taskId + "_OUTPUT, " + "TASK" + taskId + "_EXITCODE");
        }
        catch(Exception ex)
        {
            logger.error("Exception", ex);
        }        
    }
}
