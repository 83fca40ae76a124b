/*
 * Runs one configured task as an external process once its dependencies allow it. The constructor
 * expands ${name} tokens from the shared variables, parses the command line and records the task
 * as Waiting. call() polls the dependency state every 500 ms until it is settled, then either runs
 * the process or builds a skipped result. It publishes the output and exit code to
 * ExecutionShared, raises the shared stop flag if the task failed with FailOnError set, and
 * finally records its completion status. Failures report exit value 1, or 3 when FailOnError is
 * set.
 */
package com.jalverel.toolkit.execution;

import com.jalverel.batch.exceptions.ExecuteException;
import com.jalverel.toolkit.executionxml.TESExecution;
import com.jalverel.toolkit.executionxml.TESTask;
import com.jalverel.toolkit.executionxml.TESTaskDependency;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;
import org.apache.log4j.Logger;

/**
 * Represents a task that can be executed on the system
 */
public class TaskSystemExecution implements Callable<ExecutionResult>
{
    static final Logger logger = Logger.getLogger(TaskSystemExecution.class);
    /**
     * Group 2 is the name between "${" and "}". The lazy match makes "${A}${B}" yield two tokens
     * rather than one.
     */
    public static final String TOKEN_STRING = "(\\$\\{)(.*?)(\\})";
    private static final Pattern TOKEN_PATTERN = Pattern.compile(TOKEN_STRING);

    private CommandLine cli = null;
    private TESTask task = null;
    private StringBuilder stdout = new StringBuilder();
    private StringBuilder stderr = new StringBuilder();
    private int exitValue = 0;
    
    public TaskSystemExecution(TESTask task) throws ExecuteException
    {
        try
        {
            this.task = task;
            buildCommand();
            // Registers the task in the shared status table so its transitions are logged from
            // Waiting onward.
            set_status(TaskSystemExecutionStatusEnum.Waiting);            
        }
        catch(Exception ex)
        {
            // Any failure while building the command, including an empty Command, surfaces as an
            // ExecuteException from the constructor.
            throw new ExecuteException("Exception while creating task#'" + task.Id + "(" + ex.getMessage() + ")", ex); 
        }
    }
    
    public ExecutionResult call() throws ExecuteException
    {
        ExecutionResult result = null;

        /*
         * Check Dependencies (Polling awaiting until the dependencies are
         * satisfied or task dependencies failed
         */
        try
        {
            DependenciesStatusEnum dependenciesStatus 
                    = DependenciesStatusEnum.WaitingOnDependencies;
            // Each round first checks the shared stop flag, then every dependency. The loop ends
            // only on fulfilled, failed or stop requested.
            while((dependenciesStatus = check_dependencies()) == DependenciesStatusEnum.WaitingOnDependencies)
                Thread.sleep(500);
           
            /*
             * At this point we should have the final status (fulfilled/failed) or request to
             * stop execution
             */
            switch(dependenciesStatus)
            {
                case DependenciesFulfilled:
                    result = executeCommand();
                    logger.debug("[TASK#" + task.Id + "] " + "Dependencies fulfilled. Task will be executed.");
                    break;
                case DependenciesFailed:
                    // A task skipped because a dependency failed still produces a result, with
                    // exit value 1.
                    result = new ExecutionResult(task.Id, 1, TaskSystemExecutionStatusEnum.CompletedAbnormally, "", "");
                    logger.debug("[TASK#" + task.Id + "] " + "Dependencies failed. Task skipped.");
                    break;
                case StopRequested:
                    // Exit value 3 marks a task skipped because another task requested the run to
                    // stop.
                    result = new ExecutionResult(task.Id, 3, TaskSystemExecutionStatusEnum.CompletedAbnormally, "", "");
                    logger.debug("[TASK#" + task.Id + "] " + "Execution Stop requested. Task skipped.");
                    break;  
                default:
                    result = new ExecutionResult(task.Id, 1, TaskSystemExecutionStatusEnum.CompletedAbnormally, "", "");
                    logger.debug("[TASK#" + task.Id + "] " + "Unexpected dependency evaluation.");
                    break;
            }
        }
        catch(Exception ex)
        {
            logger.error("Exception while executing task#'" + task.Id, ex);
            // An unexpected exception counts as an abnormal completion, using the same 3-or-1 exit
            // value rule as a failed completion check.
            result = new ExecutionResult(task.Id, (task.FailOnError) ? 3 : 1, TaskSystemExecutionStatusEnum.CompletedAbnormally, "", "");            
        }      
        
        try
        {
            // Variables are published before the status is set, so a dependent that sees this task
            // completed can already read TASKn_OUTPUT and TASKn_EXITCODE. Skipped tasks publish an
            // empty output.
            ExecutionShared.getInstance().addVars(result);
            
            // Only a failing task with FailOnError stops the run. Other tasks notice this on their
            // next dependency poll.
            if ((result.getCompletionStatus() == TaskSystemExecutionStatusEnum.CompletedAbnormally) && (task.FailOnError))
                ExecutionShared.getInstance().setStopExecutionRequested();
            set_status(result.getCompletionStatus());
            return result;            
        }
        catch(Exception ex)
        {
            throw new ExecuteException("Exception while executing task#'" + task.Id, ex);            
        }        
    }
        
    private void buildCommand() throws Exception
    {
        if ((task.Command != null) && (!task.Command.isEmpty()))
        {
            String command = buildVariableReplacement(task.Command);
            // Tabs and line breaks in the parameters become spaces, so multi-line parameter text
            // parses as one command line.
            String params = buildVariableReplacement(task.Parameters).replace("\r"," ").replace("\n"," ").replace("\t"," ");

            cli = CommandLine.parse(command + " " + params);
        }
        else
        {
            throw new Exception("Command/arguments are invalid. They might contain invalid characters or unpaired quotes.");
        }        
    }
    
    /**
     * Replaces every ${name} token with the shared variable of that name, or with an empty string
     * if it is missing. With HOME=/u, "${HOME}/bin" becomes "/u/bin". String.replace substitutes
     * all copies of a token at once, so repeated tokens resolve to the same value.
     */
    private String buildVariableReplacement(String data)
    {        
        Matcher m = TOKEN_PATTERN.matcher(data);
        while(m.find())
        {
            String content = m.group(0);
            String envkey = m.group(2);

            String value = ExecutionShared.getInstance().getVars().get(envkey);
            value = (value==null)?"":value;

            logger.info("Replacing variable token[" + content + "] with value[" + value + "]");
            data = data.replace(content, value);
        }        
        return data;
    }
    
    @Deprecated
    private List<String> get_cmd_array(String cmd)
    {
        ArrayList<String> cmdArray = new ArrayList<String>();
        StringBuffer argBuffer = new StringBuffer();        
        char[] quotes = new char[] { '\"', '\'' };
        
        char currentChar = '\0';
        char separator = ' ';
        int cursor = 0;
        
        cmd = cmd.trim();  // trim spaces (front and end)
        
        while(cursor < cmd.length())
        {
            currentChar = cmd.charAt(cursor);

            if(in_array(currentChar, quotes))
            {
                int nextQuote = cmd.indexOf(currentChar, cursor + 1);
                if (nextQuote != -1)
                {
                    cmdArray.add(cmd.substring(cursor + 1, nextQuote));
                    cursor = nextQuote + 1;
                    continue;
                }
                else
                {
                    return null;
                }
            }

            if(currentChar == separator)
            {
                if (argBuffer.length() != 0)
                    cmdArray.add(argBuffer.toString());

                argBuffer.setLength(0);
                cursor++;
                
                continue;
            }

            argBuffer.append(currentChar);
            cursor++;
        }
        
        // currentChar is still '\0' only when the trimmed command is empty, and then no final
        // argument is added.
        if(currentChar != '\0')
        {
            //The last one might not be enclosed with a quote
            cmdArray.add(argBuffer.toString());
        }
        
        return cmdArray;
    }

 // function very similar to PHP's native function.
    public boolean in_array(char needle, char[] stack)
    {
        for (char c : stack)
        {
            if (needle == c)
                return true;
        }
        return false;
    }

    private ExecutionResult executeCommand() throws ExecuteException
    {
        ExecutionResult result = null;
        
        try
        {
            set_status(TaskSystemExecutionStatusEnum.Running);
            
            LinkedList<String> cleaned = new LinkedList<String>();
            // CommandLine keeps the quotes around quoted arguments. ProcessBuilder passes each
            // element literally, so one leading and one trailing quote are stripped: "\"my file\""
            // becomes "my file".
            for(String value : cli.toStrings())
            {
                if (value.startsWith("\""))
                {
                    value = value.trim();
                    value = value.replaceFirst("\"", "");
                    if (value.endsWith("\""))
                        value = value.substring(0, value.length() - 1);
                }
                cleaned.add(value);
            }
            
            logger.info("[Task#" + task.Id + "] Command: " + Arrays.toString(cleaned.toArray()));
            ProcessBuilder pBuilder = new ProcessBuilder(cleaned);
            // The child process environment receives every shared variable, including the copied
            // environment and earlier tasks' TASKn variables.
            if (ExecutionShared.getInstance().getVars() != null)
                pBuilder.environment().putAll(ExecutionShared.getInstance().getVars());
            
            // Without a configured WorkingDirectory, the process runs in the current directory of
            // the JVM, made absolute and normalized.
            File workingdir = new File(Paths.get(".").toAbsolutePath().normalize().toString());
            if (task.WorkingDirectory != null)
                workingdir  = new File(Paths.get(task.WorkingDirectory).toAbsolutePath().normalize().toString());

            pBuilder.directory(workingdir);
            logger.info("[Task#" + task.Id + "] Working Dir: " + workingdir);

            Process process = pBuilder.start();

            BufferedReader readerStdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            // Stderr is read by its own thread while stdout is read here, so neither pipe can fill
            // and stall the process. Lines are re-joined with the platform separator, which addVars
            // later turns into spaces.
            BufferedReader readerStdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            Thread stderrReader = new Thread(() -> readerStdErr.lines().forEach(errLine -> stderr.append(errLine + System.getProperty("line.separator"))));
            stderrReader.start();
            while ((line = readerStdOut.readLine())!= null) 
                stdout.append(line + System.getProperty("line.separator"));
            // Waiting for the stderr thread ensures all error output is captured before the
            // completion check reads it.
            stderrReader.join();
 
            process.getInputStream().close();
            process.getErrorStream().close();
            exitValue = process.waitFor(); // wait for the process to finish
            
            result = calculate_execution_result();            
        }
        catch (Exception e)
        {
            throw new ExecuteException("Error in execute_command()", e);
        }
        
        return result;
    }

    private DependenciesStatusEnum check_dependencies()
    {
        // A task with no dependencies is fulfilled at once unless a stop was requested. Otherwise
        // the first dependency that is still waiting or has failed decides the result, and only
        // all fulfilled gives DependenciesFulfilled.
        DependenciesStatusEnum status = DependenciesStatusEnum.DependenciesFulfilled;
        
        if (ExecutionShared.getInstance().isStopExecutionRequested())
            status = DependenciesStatusEnum.StopRequested;
        else if (task.TaskDependencies != null)
        {
            for(TESTaskDependency dependency : task.TaskDependencies)
            {
                DependenciesStatusEnum dependencystatus = check_task_dependency(dependency);
                if (dependencystatus == DependenciesStatusEnum.WaitingOnDependencies)
                {
                    status = DependenciesStatusEnum.WaitingOnDependencies;
                    break;
                }                
                else if (dependencystatus == DependenciesStatusEnum.DependenciesFailed)
                {
                    status = DependenciesStatusEnum.DependenciesFailed;
                    break;
                }                
                else if (dependencystatus == DependenciesStatusEnum.DependenciesFulfilled)
                    status = DependenciesStatusEnum.DependenciesFulfilled;   
            }
        }
        return status;
    }
    
    private DependenciesStatusEnum check_task_dependency(TESTaskDependency dependency)
    {
        // Statuses not matched below, such as None or Waiting, keep the dependency waiting. Active
        // and Completed dependencies can never fail. They are fulfilled by Running or any
        // completion for Active, and by any completion for Completed.
        DependenciesStatusEnum dependencystatus  = DependenciesStatusEnum.WaitingOnDependencies;
        TaskSystemExecutionStatusEnum dependencyTaskStatus = ExecutionShared.getInstance().getTaskStatus(dependency.TaskID);
        switch(dependency.Completed)
        {
            case Active:
                if ((dependencyTaskStatus == TaskSystemExecutionStatusEnum.Running)
                        || (dependencyTaskStatus == TaskSystemExecutionStatusEnum.CompletedNormally)
                        || (dependencyTaskStatus == TaskSystemExecutionStatusEnum.CompletedAbnormally))
                   dependencystatus = DependenciesStatusEnum.DependenciesFulfilled;
                break;
            case Normally:
                if (dependencyTaskStatus == TaskSystemExecutionStatusEnum.CompletedNormally)
                   dependencystatus = DependenciesStatusEnum.DependenciesFulfilled;
                else if (dependencyTaskStatus == TaskSystemExecutionStatusEnum.CompletedAbnormally)                       
                    dependencystatus = DependenciesStatusEnum.DependenciesFailed;
                break;
            case Abnormally:
                if (dependencyTaskStatus == TaskSystemExecutionStatusEnum.CompletedAbnormally)
                    dependencystatus = DependenciesStatusEnum.DependenciesFulfilled;
                else if (dependencyTaskStatus == TaskSystemExecutionStatusEnum.CompletedNormally)                       
                    dependencystatus = DependenciesStatusEnum.DependenciesFailed;
                break;
            case Completed:
                if ((dependencyTaskStatus == TaskSystemExecutionStatusEnum.CompletedNormally)
                        || (dependencyTaskStatus == TaskSystemExecutionStatusEnum.CompletedAbnormally))
                    dependencystatus = DependenciesStatusEnum.DependenciesFulfilled;
                break;
        }
        return dependencystatus;        
    }
    
    /**
     * A configured exit-code range takes precedence and is inclusive. Otherwise, if a text to find
     * is configured, success means the chosen stream contains it. If neither is configured, the
     * task succeeds. On failure the real exit value is replaced: with range 0–0, exit 2 and
     * FailOnError false, the result is exit value 1 and CompletedAbnormally.
     */
    private ExecutionResult calculate_execution_result()
    {
        String stdout = this.stdout.toString();
        String stderr = this.stderr.toString();
        
        boolean success = true;
        if (task.CompletionStatus.ExitCode != null)
            success = (task.CompletionStatus.ExitCode.RangeFrom <= exitValue) && (exitValue <= task.CompletionStatus.ExitCode.RangeTo);
        else if (task.CompletionStatus.ScanOutput != null)
        {
            // Normal selects stdout, and any other output setting selects stderr.
            String output = (task.CompletionStatus.ScanOutput.Output == TESExecution.TaskOutputEnum.Normal) ? stdout : stderr;
            success = output.contains(task.CompletionStatus.ScanOutput.TextToSearch);
        }
        if (!success)
            exitValue = (task.FailOnError) ? 3 : 1;
        
        return new ExecutionResult(task.Id, exitValue, (success) ? TaskSystemExecutionStatusEnum.CompletedNormally : TaskSystemExecutionStatusEnum.CompletedAbnormally, stdout, stderr);
    }

    private void set_status(TaskSystemExecutionStatusEnum newStatus)
    {
        ExecutionShared.getInstance().setTaskStatus(task.Id, newStatus);
    }

    /**
     * Copies lines from a stream into a builder on a new thread. Each line gets a
     * "[TASK#id-stream]" prefix, the same form addVars strips from TASKn_OUTPUT.
     */
    private static void inheritIO(final InputStream src, final StringBuilder dest, final int taskId, final String streamName) {
        new Thread(new Runnable() {
            public void run() {
                Scanner sc = new Scanner(src);
                while (sc.hasNextLine()) {
                    dest.append("[TASK#" + taskId + "-" + streamName + "]" + sc.nextLine() + System.getProperty("line.separator"));
                }
                sc.close();
            }
        }).start();
    }    
    
    /**
     * None means no status has been recorded for that task id.
     */
    public enum TaskSystemExecutionStatusEnum
    {
        None,
        Waiting,
        Running,
        CompletedNormally,
        CompletedAbnormally
    }
    
    /**
     * Outcome of one dependency poll. WaitingOnDependencies keeps call() polling, and the other
     * values end the loop.
     */
    public enum DependenciesStatusEnum
    {
        WaitingOnDependencies,
        DependenciesFulfilled,
        DependenciesFailed,
        StopRequested
    }    
}
