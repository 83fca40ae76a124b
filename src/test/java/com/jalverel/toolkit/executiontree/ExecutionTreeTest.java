/*
 * Checks ExecutionTree on a small graph built by task, where each dependency of a task becomes an
 * edge from that dependency to the task. The tree must list the tasks between two ids, the paths
 * between them and all paths, and must reject an unknown id or a pair with no path between them.
 */
package com.jalverel.toolkit.executiontree;

import static org.junit.Assert.assertEquals;

import com.jalverel.batch.exceptions.ExecuteException;
import com.jalverel.toolkit.executionxml.TESExecution.TaskCompletionEnum;
import com.jalverel.toolkit.executionxml.TESTask;
import com.jalverel.toolkit.executionxml.TESTaskDependency;

import java.util.Arrays;

import org.junit.Test;

public class ExecutionTreeTest {

/**
 * Every dependency uses Completed, since only the shape of the graph matters here.
 */
private static TESTask task(final int id, final int... dependencies) {
	final TESTask task = new TESTask();
	task.Id = id;
	task.TaskDependencies = new TESTaskDependency[dependencies.length];
	for(int i = 0; i < dependencies.length; i++) {
		task.TaskDependencies[i] = new TESTaskDependency(dependencies[i], TaskCompletionEnum.Completed);
	}
	return task;
}

/**
 * 1 -> 2 -> 4 -> 5, 1 -> 3 -> 4, and 6 alone.
 */
private final ExecutionTree tree = new ExecutionTree(new TESTask[] { task(5, 4), task(4, 2, 3), task(3, 1), task(2, 1), task(1), task(6) });

@Test
public void tasksToExecuteFollowEveryPathBetweenTheTwo() throws Exception {
	// From 1 to 4 both branches count, so 2 and 3 are both included, and ids come in ascending
	// order.
	assertEquals(Arrays.asList(1, 2, 3, 4), tree.getTasksToExecute(1, 4));
	assertEquals(Arrays.asList(3, 4, 5), tree.getTasksToExecute(3, 5));
	assertEquals(Arrays.asList(6), tree.getTasksToExecute(6, 6));
}

@Test
public void pathsFromANodeLeaveAllPathsAsTheyWere() throws Exception {
	assertEquals(Arrays.asList(Arrays.asList(2, 4, 5)), tree.getPaths(2, 5));
	// Calling getPaths first checks that it leaves the list that getAllPaths returns unchanged;
	// the lone task 6 forms a path of its own.
	assertEquals(Arrays.asList(Arrays.asList(1, 3, 4, 5), Arrays.asList(1, 2, 4, 5), Arrays.asList(6)), tree.getAllPaths());
}

@Test(expected = ExecuteException.class)
public void unknownTaskIsRejected() throws Exception {
	tree.getTasksToExecute(1, 9);
}

@Test(expected = ExecuteException.class)
public void taskWithoutAPathIsRejected() throws Exception {
	// 2 depends only on 1, so no path leads from 3 to 2.
	tree.getTasksToExecute(3, 2);
}

} // class
