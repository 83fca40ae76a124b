/*
 * Runs the tasks of a loaded plan on parallel threads and reduces their results to one exit value.
 * The constructor indexes the tasks by Id and builds an ExecutionTree over them. execute() submits
 * every task as a TaskSystemExecution. execute(from, to) asks the tree which tasks to run, replays
 * the saved results of the others into ExecutionShared, and then submits only the chosen tasks.
 * Each result is logged and saved to XML by process_result as it arrives, and
 * calculate_global_result turns all results into the returned value.
 */
package com.jalverel.toolkit.execution;

import com.jalverel.batch.exceptions.ExecuteException;
import com.jalverel.toolkit.Constants;
import com.jalverel.toolkit.executiontree.ExecutionTree;
import com.jalverel.toolkit.executionxml.TESExecution;
import com.jalverel.toolkit.executionxml.TESTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class ExecutionPlanner {
	
	static final Logger logger = Logger.getLogger(ExecutionPlanner.class);
	
	/**
	 * The execution to process
	 */
	private TESExecution _execution= null;
	
	/**
	 * The execution dependency tree
	 */
	private ExecutionTree _tree = null;

	/**
	 * Task lookup by Id. When two tasks share an Id, the first one in plan order is kept.
	 */
	private Map<Integer, TESTask> _tasks = new HashMap<Integer, TESTask>();	
	
	/**
	 * The ExecutionPlanner constructor
	 */
	public ExecutionPlanner(TESExecution execution) {
		// Failures are logged and not rethrown, so construction always returns, and _tree stays
		// null when the plan has no task array.
		try {
			_execution = execution;
			buildTaskMap();
			buildTree();
		} catch(Exception ex) {
			logger.error("Exception", ex);
		}
	}
	
	/**
	 * Builds the execution dependency tree
	 */
	private void buildTree() {
		try {
			if(_execution!=null && _execution.Tasks!=null) {
				_tree = new ExecutionTree(_execution.Tasks);
				_tree.dumpRoots();
				_tree.dumpPaths(null);
			}
		} catch(Exception ex) {
			logger.error("Exception", ex);
		}
	}	

	/**
	 * Builds the TaskID-Task map for easy access.
	 */
	private void buildTaskMap() {
		try {
			for( TESTask task : _execution.Tasks ) {
				if(!_tasks.containsKey(task.Id)) {
					_tasks.put(task.Id, task);
				}				
			}
		} catch(Exception ex) {
			logger.error("Exception", ex);
		}
	}	
	
	/**
	 * Performs tasks execution
	 */
	public int execute() throws ExecuteException {
		int globalResultValue;
		// The pool has one thread per task, so every submitted task gets its own thread at once. A
		// plan with zero tasks makes newFixedThreadPool throw IllegalArgumentException, which is
		// wrapped as ExecuteException.
		try {
			//Create executor
			final ExecutorService pool = Executors.newFixedThreadPool(_execution.Tasks.length);
			final CompletionService<ExecutionResult> service = new ExecutorCompletionService<ExecutionResult>(pool);
			
			//Start execution threads
			for( TESTask task : _execution.Tasks ) {
				final Callable<ExecutionResult> callable = new TaskSystemExecution(task);
				service.submit(callable);
			}
			
			//Retrieve results
			final ExecutionResult[] results = new ExecutionResult[_execution.Tasks.length];
			try {
				
				for( int i=0; i<_execution.Tasks.length; i++ ) {
					// take() blocks until the next task finishes, so results are processed and
					// stored in completion order, not plan order.
					ExecutionResult result = service.take().get();
					process_result(result);
					results[i] = result;
				}
				
			} catch(ExecutionException | InterruptedException ex) {
				// After a task failure or an interrupt, the loop stops. The slots not yet filled
				// stay null and are skipped by calculate_global_result.
				logger.error("Exception", ex);
			} finally {
				// shutdown accepts no new tasks but lets the tasks already submitted keep running.
				pool.shutdown();
			}
			
			//Calculate global result value
			globalResultValue = calculate_global_result(results);
			
		} catch(Exception ex) {
			// Other failures, including an ExecuteException from process_result, are wrapped with
			// an Error: prefix.
			throw new ExecuteException("Error: " + ex.getMessage(), ex);
		}
		return globalResultValue;		
	}


	/**
	 * Performs tasks execution starting and ending with specified task.
	 */
	public int execute(final int taskFromId, final int taskToId) throws ExecuteException {
		int globalResultValue;
		try {
			// Tasks outside the range are not run. Their saved results from an earlier run are
			// loaded and replayed into the shared state before any task in the range is submitted.
			logger.info("Executing from task '" + taskFromId + "' to task '" + taskToId + "'.");
			
			int resultsCount = 0;
			// Sized for all tasks: saved results fill the front and new results are appended after
			// them.
			final ExecutionResult[] results = new ExecutionResult[_execution.Tasks.length];

			//Prerequisites/Existing Execution Results
			final List<Integer> tasksToExecute = _tree.getTasksToExecute(taskFromId, taskToId);
			// A missing or unreadable saved result file throws here, which aborts the run before
			// any task starts.
			final ExecutionResult[] existingResults = getExistingExecutionResults(tasksToExecute);
			
			for(int i=0; i<existingResults.length; i++) {
				results[resultsCount++] = existingResults[i];
				
				//Dump current result
				process_result(existingResults[i]);

				//Add task variables
				ExecutionShared.getInstance().addVars(existingResults[i]);
				
				// A saved abnormal result of a FailOnError task requests a stop before the range
				// is submitted.
				if(	(existingResults[i].getCompletionStatus() == TaskSystemExecution.TaskSystemExecutionStatusEnum.CompletedAbnormally) && 
					_tasks.get(existingResults[i].getTaskId()).FailOnError ) {
						ExecutionShared.getInstance().setStopExecutionRequested();
				}
				
				// Records each skipped task's saved status in the shared state.
				ExecutionShared.getInstance().setTaskStatus(existingResults[i].getTaskId(), existingResults[i].getCompletionStatus());
				
			}

			//Create executor
			final ExecutorService pool = Executors.newFixedThreadPool(tasksToExecute.size());
			// The pool above has one thread per task in the range, so an empty range makes
			// newFixedThreadPool throw IllegalArgumentException.
			final CompletionService<ExecutionResult> service = new ExecutorCompletionService<ExecutionResult>(pool);
			
			//Start execution threads
			for( TESTask task : _execution.Tasks ) {
				// Only tasks whose Id is in the range list are submitted, in plan order.
				if( !tasksToExecute.contains(task.Id) ) {
					continue;
				}
				final Callable<ExecutionResult> callable = new TaskSystemExecution(task);
				service.submit(callable);
			}
			
			//Retrieve results
			try {				
				// New results follow the saved ones in the array, in the order they finish.
				for( int i=0; i<tasksToExecute.size(); i++ ) {
					ExecutionResult result = service.take().get();
					process_result(result);
					results[resultsCount++] = result;
				}
				
			} catch(ExecutionException | InterruptedException ex) {
				logger.error("Exception", ex);
			} finally {
				pool.shutdown();
			}
			
			//Calculate global result value
			globalResultValue = calculate_global_result(results);
			
		} catch(Exception ex) {
			throw new ExecuteException("Error: " + ex.getMessage(), ex);
		}
		return globalResultValue;		
	}

	
	
	/**
	 * Processes a TaskSystemExecution Result.
	 */
	public synchronized void process_result( ExecutionResult result ) throws ExecuteException {
		// Synchronized so one result's log block and file write stay together if several threads
		// call this. Each non-null result is also saved through saveToXMLFile, using the plan's
		// result directory and name.
		try {
			if( result!=null ) {
				// Text is trimmed and then split on the platform line separator. On Unix, "a\nb\n"
				// trims to "a\nb" and logs as two lines, while lines ending in another separator
				// stay joined.
				String newline = System.getProperty("line.separator");
				
				//STDOUT
				String sout = result.getStdOut().trim();
				String[] out = sout.split(newline);
				//STDOUT existing
				if(!sout.isEmpty()) {
					logger.info("[TASK#" + result.getTaskId() + "-" + Constants.STDOUT + "]" );
					logger.info("####################################################################");
					for (String str : out) {
			            logger.info(str);
			        }
					logger.info("####################################################################");
				}

				//STDERR
				String errout = result.getStdErr().trim();
				String[] err = errout.split(newline);
				//STDERR existing
				if(!errout.isEmpty()) {
					logger.info("[TASK#" + result.getTaskId() + "-" + Constants.STDERR + "]");
					logger.info("####################################################################");
					for (String str : err) {
						logger.info(str);
					}
					logger.info("####################################################################");
				}

				//Show exit code
				logger.info("[TASK#" + result.getTaskId() + "]" + "Exit value: " + result.getResultValue());

				//Serialize result to file 						
				result.saveToXMLFile(_execution.getResultdir(), _execution.getName());								
			}
		} catch(Exception ex) {
			// Any failure, including one from saving, is wrapped. In execute() it passes the
			// ExecutionException catch and ends the run.
			throw new ExecuteException("Exception", ex);
		}
	}

	
	/**
	 * Process results, on execution summary
	 */
	private int calculate_global_result( ExecutionResult[] results ) {
		// Starts at 0, so only positive exit values of results not CompletedNormally raise it. For
		// example, a CompletedNormally result with value 5 and a CompletedAbnormally result with
		// value 3 give 3.
		int maxExitValue = 0;
		boolean completedAbnormally = false;
		for( ExecutionResult result : results ) {
			if(result!=null) {
				if (result.getCompletionStatus() != TaskSystemExecution.TaskSystemExecutionStatusEnum.CompletedNormally) {
					if( result.getResultValue() > maxExitValue) {
						maxExitValue = result.getResultValue();
					}
				}
				// This flag changes only the logged summary, not the returned value.
				if(result.getCompletionStatus() == TaskSystemExecution.TaskSystemExecutionStatusEnum.CompletedAbnormally) {
					completedAbnormally = true; 
				}
			}
		}
		logger.info("Execution completed " + (completedAbnormally?"abnormally.":"normally."));
		logger.info("Execution exit value: " + maxExitValue);
		return maxExitValue;
	}


	/**
	 * Retrieves existing result data.
	 * @return ExecutionResult[] with values loaded
	 */
	private ExecutionResult[] getExistingExecutionResults(final List<Integer> taskToExecute) throws Exception {
		// Loads a saved result for every task not in the list, in plan order, and the first
		// missing or unreadable file throws.
		final List<ExecutionResult> existingResults = new ArrayList<ExecutionResult>();
		
		for( TESTask task : _execution.Tasks ) {
			if( !taskToExecute.contains(task.Id) ) {
				existingResults.add(ExecutionResult.loadFromXML(_execution.getResultdir(), _execution.getName(), task.Id));
			}
		}

		return existingResults.toArray(new ExecutionResult[existingResults.size()]);
	}


	
	
} //class
