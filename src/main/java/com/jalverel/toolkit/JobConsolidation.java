/*
 * Runs a task-execution plan from the command line. main passes its arguments, or a default set
 * when there are none, to the batch framework's Main. doExecute then works in order: it may write
 * a sample plan, reads and checks the --taskfrom/--taskto pair, checks the OS, and loads the XML
 * plan into executionXML. It next applies the optional result directory, validates the plan, and
 * copies the --var values into the shared ExecutionShared instance. Finally an ExecutionPlanner
 * runs either all tasks or a range, and its return value becomes the process exit code.
 */
package com.jalverel.toolkit;

import com.jalverel.RegisterFunction;
import com.jalverel.batch.BaseCommandLineParser;
import com.jalverel.batch.GetOptLongStringPattern;
import com.jalverel.batch.Main;
import com.jalverel.batch.exceptions.ExecuteException;
import com.jalverel.toolkit.execution.ExecutionPlanner;
import com.jalverel.toolkit.execution.ExecutionShared;
import com.jalverel.toolkit.executionxml.TESExecution;
import com.jalverel.toolkit.executionxml.TESTask;
import com.jalverel.toolkit.executionxml.TESTaskCompletionStatus;
import com.jalverel.toolkit.executionxml.TESTaskCompletionStatusExitCode;
import com.jalverel.toolkit.executionxml.TESTaskCompletionStatusScanOutput;
import com.jalverel.toolkit.executionxml.TESTaskDependency;

import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * The JobConsolidation class.
 *
 */
@RegisterFunction(functionName = "Run")
public class JobConsolidation extends BaseCommandLineParser implements IJobConsolidation{

static final Logger logger = Logger.getLogger(JobConsolidation.class);
/**
 * Null until read_xml_execution_definition assigns it, and used for the rest of doExecute after
 * that.
 */
private TESExecution executionXML = null;
/**
 * The JobConsolidation constructor
 */
public JobConsolidation(final String[] parameters)  {
	super(parameters);
}

/**
 * Verifies execution prerequisites
 * @return true if system meets execution prerequisites
 * @exception ExecuteException
 */
private boolean check_prerequisites() throws ExecuteException {
	// Only Unix and Windows pass. Any other OS is logged and returns false, which doExecute turns
	// into an ExecuteException, and an exception thrown while probing is wrapped in one.
	boolean ok = true;
	try {	
		if( SystemUtils.IS_OS_UNIX ) {
			logger.info("UNIX execution platform: '" + SystemUtils.OS_NAME + "'");
		} else {
			if( SystemUtils.IS_OS_WINDOWS ) {
				logger.info("WINDOWS execution platform: '" + SystemUtils.OS_NAME + "'");
			} else {
				logger.info("Unrecognized execution platform: '" + SystemUtils.OS_NAME + "'");
				ok = false;
			}
		}
	} catch( Exception ex ) {
		throw new ExecuteException( "Exception", ex );
	}
	return ok;
}

/**
 * Reads the XML execution definition
 * @param executionsFile
 * @return true if the execution definition was read
 * @exception ExecuteException
 */
private boolean read_xml_execution_definition( final String executionsFile ) throws ExecuteException  {
		boolean ok=false;
		try {
			// A null from FromXML gives false rather than an exception, and any exception thrown
			// while reading is wrapped in ExecuteException.
			executionXML = TESExecution.FromXML(executionsFile);
			ok = executionXML!=null ;
		} catch (Exception ex) {				
			throw new ExecuteException( "Exception", ex );
		}		
		return ok;
}

private void create_sample_xml() {
	// Builds a three-task plan and writes it to sample_execution.xml. The writer is closed in
	// finally, and any failure is rethrown as ExecuteException.
	PrintWriter xmlFile = null;
	try {	
		TESExecution execution = new TESExecution();
		execution.Tasks = new TESTask[3];
		
		//TASK 0
		execution.Tasks[0] = new TESTask();
		// Task 0 has no dependencies, sets FailOnError to true and sets ExitCode.RangeTo to 7 for
		// its completion status.
		execution.Tasks[0].Id = 0;
			execution.Tasks[0].FailOnError = true;
		execution.Tasks[0].Command = "cmd.exe";
			execution.Tasks[0].Parameters = "/C date";
		execution.Tasks[0].CompletionStatus = new TESTaskCompletionStatus();
			execution.Tasks[0].CompletionStatus.ExitCode = new TESTaskCompletionStatusExitCode();
				execution.Tasks[0].CompletionStatus.ExitCode.RangeTo = 7;

		//TASK 1
		execution.Tasks[1] = new TESTask();
			execution.Tasks[1].Id = 1;
			execution.Tasks[1].FailOnError = false;
			execution.Tasks[1].Command = "cmd.exe";
			// Task 1 refers to %TASK0_EXITCODE% and %TASK0_OUTPUT% in its parameters. It lists two
			// dependencies on task 0, one Active and one Normally.
			execution.Tasks[1].Parameters = "/C echo %TASK0_EXITCODE% %TASK0_OUTPUT%";
			execution.Tasks[1].TaskDependencies = new TESTaskDependency[2];
				execution.Tasks[1].TaskDependencies[0] = new TESTaskDependency(0, TESExecution.TaskCompletionEnum.Active);
				execution.Tasks[1].TaskDependencies[1] = new TESTaskDependency(0, TESExecution.TaskCompletionEnum.Normally);
			execution.Tasks[1].CompletionStatus = new TESTaskCompletionStatus();
				execution.Tasks[1].CompletionStatus.ScanOutput = new TESTaskCompletionStatusScanOutput(TESExecution.TaskOutputEnum.Normal, "2015");

		//TASK 2
		execution.Tasks[2] = new TESTask();
			execution.Tasks[2].Id = 2;
			execution.Tasks[2].FailOnError = false;
			execution.Tasks[2].Command = "cmd.exe";
			execution.Tasks[2].Parameters = "/C set";
			execution.Tasks[2].TaskDependencies = new TESTaskDependency[2];
				// Task 2 depends on task 0 Completed and on task 1 Abnormally, and scans its
				// output with the Abnormal kind and the text Exception.
				execution.Tasks[2].TaskDependencies[0] = new TESTaskDependency(0, TESExecution.TaskCompletionEnum.Completed);
				execution.Tasks[2].TaskDependencies[1] = new TESTaskDependency(1, TESExecution.TaskCompletionEnum.Abnormally);
			execution.Tasks[2].CompletionStatus = new TESTaskCompletionStatus();
				execution.Tasks[2].CompletionStatus.ScanOutput = new TESTaskCompletionStatusScanOutput(TESExecution.TaskOutputEnum.Abnormal, "Exception");

		// Serialization
		String xml =  execution.toXML();
		// The path is relative to the working directory, and PrintWriter truncates any existing
		// file there.
		xmlFile = new PrintWriter("sample_execution.xml");
		xmlFile.println(xml);
		System.out.println("Sample execution XML file created (sample_execution.xml)");
	} catch( Exception ex ) {
		throw new ExecuteException( "Exception", ex );
	} finally {
		if( xmlFile!=null) {
			xmlFile.close();
		}
	}
}

/**
 * Application main
 */
public static void main( String commandLineArguments[]) {
	// With no arguments, a fixed set is used instead: the Run function, a 3rdParty lib dir, a log
	// file, sample_execution.xml as the plan and two --var values, one of which contains a space.
	if(commandLineArguments.length==0) {
		commandLineArguments = new String[] { "--function=Run", 
				"--libdir=3rdParty", 
				"--log=log/JobConsolidation.log", 
				"--tasks=sample_execution.xml",
				"--var=SERVER=192.168.100.151",
				"--var=DIR=Spaced Dir",
				};
	}
	Main.main( commandLineArguments );
}

@Override
protected void doExecute() throws ExecuteException {
	// Stays 0 unless the planner returns a value, and it becomes the process exit code.
	int exitValue = 0;
	try {
			//"Special" execution: create sample Execution XML file
			final GetOptLongStringPattern sampleArg = this.getFoundPattern(sample);
			// Only the text TRUE, in any letter case, writes the sample. Execution then carries on
			// to the normal run rather than stopping here.
			if(sampleArg != null) {
				final String createSample = sampleArg.getCommandlineValue();
				if(createSample!=null) {
					if(createSample.equalsIgnoreCase("TRUE")) {
						create_sample_xml();
					}
			    }
			}			
			
			//Read parameters
			String xmlfile = "";
			// -1 marks an option as absent. A non-numeric value makes parseInt throw
			// NumberFormatException, and the outer catch turns that into ExecuteException.
			int taskFromValue = -1 ;
			int taskToValue = -1 ;
			final GetOptLongStringPattern taskFromArg = this.getFoundPattern(taskFrom);
			final GetOptLongStringPattern taskToArg = this.getFoundPattern(taskTo);
			if(taskFromArg!=null) {
				taskFromValue = Integer.parseInt(taskFromArg.getCommandlineValue());
			}
			if(taskToArg!=null) {
				taskToValue = Integer.parseInt(taskToArg.getCommandlineValue());
			}

			//Validation
			if( (taskFromValue == -1 && taskToValue != -1) || (taskFromValue != -1 && taskToValue == -1) ) {
					// Reached when exactly one value is set. For example, --taskfrom=2 alone gives
					// from=2 and to=-1 and fails here, and an explicit value of -1 counts as
					// absent.
					throw new ExecuteException("Invalid taskfrom/taskto values. Both arguments should be used together (and have valid task Id values), or not used at all.");
			}
			
			//Check execution prerequisites
			if(!this.check_prerequisites()) {
				throw new ExecuteException("Unrecognized execution platform: '" + SystemUtils.OS_NAME + "'");
			}
			
			//Read execution definition
			xmlfile = this.getFoundPattern(tasks).getCommandlineValue();
			// The --tasks value names the plan file, and a false result from the read stops the
			// run here.
			if(!this.read_xml_execution_definition(xmlfile)) {
				throw new ExecuteException("Cannot read execution definition '" + xmlfile + "'");
			}

			//Optional
			String resdir = this.getFoundPattern(resultsdir)!=null? this.getFoundPattern(resultsdir).getCommandlineValue():null;
			// A null or empty --resultdir leaves the plan's own result directory unchanged.
			if(resdir!=null && !resdir.isEmpty()) {
				if(logger.isDebugEnabled()) {
					logger.debug("Setting Results Directory to ["	+ resdir + "]");
				}
				executionXML.setResultdir(resdir);
			}
			
			//Validate execution XML fields
			executionXML.validate();			

			//Copy supplied execution vars to global ExecutionShared vars
			final List<GetOptLongStringPattern> cmdvars = this.getFoundPatterns(var);
			// Every --var occurrence goes into the process-wide ExecutionShared instance before
			// the planner is created or run.
			ExecutionShared.getInstance().addVars(cmdvars);
			
			//Initialize execution planner
			ExecutionPlanner planner = new ExecutionPlanner(executionXML);
			// The range run happens only when both Ids are non-negative. For example, --taskfrom=1
			// --taskto=3 calls execute(1, 3), while --taskfrom=-5 --taskto=3 passes the earlier
			// check and falls through to a full run.
			if(taskFromValue >=0 && taskToValue >=0) {
				//Execute
				exitValue = planner.execute(taskFromValue, taskToValue);				
			} else {
				//Execute
				exitValue = planner.execute();
			}
		
	} catch( Exception ex ) {
		// Any failure, including the ExecuteExceptions thrown above, is logged and rethrown
		// carrying only its message, so System.exit is skipped.
		logger.error(ex.getMessage(), ex);
		throw new ExecuteException(ex.getMessage());			
	}
	// Ends the JVM here with the planner's value, so code that a caller would run after doExecute
	// returns is not reached.
	System.exit(exitValue);

}

/**
 * Nothing is released on shutdown.
 */
@Override
protected void doShutdown() {
}



} // class
