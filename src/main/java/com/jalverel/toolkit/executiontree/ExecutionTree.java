/*
 * Builds a dependency graph from parsed tasks and derives execution paths and re-execution sets
 * from it. The constructor creates one ExecutionTreeNode per task and links each task to the tasks
 * it depends on as parents. It then computes every root-to-leaf path once and caches it in
 * allPaths. getTasksToExecute and dumpPaths(null) read that cache directly, so they rely on the
 * constructor having called getAllPaths. walk does the path discovery for both getAllPaths and
 * getPaths.
 */
package com.jalverel.toolkit.executiontree;

import com.jalverel.batch.exceptions.ExecuteException;
import com.jalverel.toolkit.executionxml.TESTask;
import com.jalverel.toolkit.executionxml.TESTaskDependency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public class ExecutionTree {
    static final Logger logger = Logger.getLogger(ExecutionTree.class);
    /**
     * Nodes keyed by task Id; a repeated Id replaces the earlier node.
     */
    private Map<Integer, ExecutionTreeNode> nodes = new HashMap<Integer, ExecutionTreeNode>();
    /**
     * Task Ids in input order until the constructor sorts them; used only for membership checks in
     * getTasksToExecute.
     */
    private List<Integer> tasksIds = new ArrayList<Integer>();
    /**
     * Cache of root-to-leaf paths; null until getAllPaths first runs.
     */
    private List<List<Integer>> allPaths = null;
    
    /**
     * Creates the execution tree from an executions object 
     */
    public ExecutionTree(TESTask[] tasks) {
        // All nodes are created first so that the second pass can look up any dependency, wherever
        // it sits in the array.
        for (TESTask task : tasks) {
            nodes.put(task.Id, new ExecutionTreeNode(task));
            tasksIds.add(task.Id);
        }

        for (TESTask task : tasks) {
            ExecutionTreeNode node = nodes.get(task.Id);
            if (task.TaskDependencies != null) {
                for (TESTaskDependency dependency : task.TaskDependencies) {
                    // The dependency's TaskID must be the Id of a task in the array;
                    // TESExecution.validate checks the same condition through dependenciesExist.
                    ExecutionTreeNode dependencyNode = nodes.get(dependency.TaskID);
                    
                    // The dependency becomes the parent, so links run from the task named in the
                    // dependency to the task that declares it.
                    node.addParent(dependencyNode);
                    dependencyNode.addChildren(node);
                }
            }
        }
        
        // Discover all paths up front so they are available later
        getAllPaths();
        // Sorting after path discovery leaves the paths unchanged, because they follow node links
        // rather than this list.
        Collections.sort(tasksIds);
    }

    
    /**
     * Gets the roots of the tree (nodes without parents).
     */
    public List<ExecutionTreeNode> getRoots() {
        // Stays null when every node has parents, so callers get null instead of an empty list;
        // getAllPaths and dumpRoots check for it.
        List<ExecutionTreeNode> roots = null;
        
        for (ExecutionTreeNode node : nodes.values()) {
            if (node.isRoot()) {
                if (roots == null) roots = new ArrayList<ExecutionTreeNode>();
                roots.add(node);
            }
        }
        
        return roots;
    }

    
    
    /**
     * Gets the leafs (nodes without children) of the tree.
     */
    public List<ExecutionTreeNode> getLeafs() {
        // As in getRoots, the result is null rather than an empty list when no node is a leaf.
        List<ExecutionTreeNode> leafs = null;
        
        for (ExecutionTreeNode node : nodes.values()) {
            if (node.isLeaf()) {
                if (leafs == null) leafs = new ArrayList<ExecutionTreeNode>();
                leafs.add(node);
            }
        }
        
        return leafs;
    }

    
    
    /**
     * Discovers all paths of the execution tree
     */
    public List<List<Integer>> getAllPaths() {
        // Computed once; later calls return the same list object, so a change made by one caller
        // is seen by every later caller.
        if (allPaths == null) {
            allPaths = new ArrayList<List<Integer>>();
            List<ExecutionTreeNode> roots = getRoots();
            
            if (roots != null) {
                for (ExecutionTreeNode root : roots) {
                    List<Integer> path = new ArrayList<Integer>();
                    // Each root gets a fresh working path; with roots 1 and 5 and links 1→2, 1→3,
                    // 5→3, the result is [1,2], [1,3], [5,3].
                    walk(root, path, allPaths);
                }
            }

            return allPaths;
        }
        else {
            return allPaths;
        }
    }

    /**
     * Walks the tree starting at nodeFrom; nodeTo is only checked for existence.
     */
    public List<List<Integer>> getPaths(int nodeFrom, int nodeTo) throws ExecutionException {
        // Uses java.util.concurrent.ExecutionException with a null cause, unlike
        // getTasksToExecute, which throws ExecuteException.
        if (!nodes.containsKey(nodeFrom)) throw new ExecutionException("Node " + nodeFrom + " does not exist.", null);
        if (!nodes.containsKey(nodeTo)) throw new ExecutionException("Node " + nodeTo + " does not exist.", null);
        
        List<List<Integer>> paths = new ArrayList<List<Integer>>();
        
        // Obtain the starting point
        ExecutionTreeNode root = nodes.get(nodeFrom);

        List<Integer> path = new ArrayList<Integer>();
        // Every path starts at nodeFrom and runs to some leaf reachable from it.
        walk(root, path, paths);
        
        
        return paths;
    }
    

    public void dumpPaths(List<List<Integer>> paths) {
        // Null selects the cached full path list.
        if (paths == null) paths = allPaths;
        
        for (List<Integer> path : paths) {
            logger.info("Tree Path: " + Arrays.deepToString(path.toArray()));
        }
    }

    
    public void dumpRoots() {
        List<ExecutionTreeNode> roots = getRoots();
        
        StringBuilder rootsStr = new StringBuilder();
        
        if (roots != null) {
            for (ExecutionTreeNode root : roots) {
                // Ids are joined with trailing spaces that trim removes, giving for example "Tree
                // Roots: [1 5]".
                rootsStr.append(root.getTask().Id + " ");
            }
        }
        
        logger.info("Tree Roots: [" + rootsStr.toString().trim() + "]");
    }
    
    
    /**
     * Returns the sorted Ids of tasks lying between taskFromId and taskToId on any cached path
     * that holds both, with the first no later than the second.
     */
    public List<Integer> getTasksToExecute(int taskFromId, int taskToId) throws ExecuteException {
        List<Integer> tasksToExecute = new ArrayList<Integer>();

        List<List<Integer>> validPaths = new ArrayList<List<Integer>>();
        
        if (!tasksIds.contains(taskFromId)) throw new ExecuteException("taskfrom (" + taskFromId + ") does not exist.");
        if (!tasksIds.contains(taskToId)) throw new ExecuteException("taskto (" + taskToId + ") does not exist.");
        
        
        for (List<Integer> path : allPaths) {
            int posFrom = path.indexOf(taskFromId);
            int posTo = path.indexOf(taskToId);
            
            // Equal positions qualify, so a from Id equal to the to Id selects just that task.
            if ((posFrom > -1) && (posTo > -1) && (posFrom <= posTo)) validPaths.add(path);
        }
        
        if (validPaths.size() == 0) {
            throw new ExecuteException("Cannot find an execution path from task '" + taskFromId + "' to task '" + taskToId +  "'.");
        }
        
        logger.info("Valid execution paths from task '" + taskFromId + "' to task '" + taskToId + "':");
        dumpPaths(validPaths);
        
        // Within each path, collection starts at taskFromId and stops after taskToId, so tasks
        // before and after the range are left out. Example: paths [1,2,3] and [1,2,4,3] from 2 to
        // 3 give 2 and 3, then add 4, sorted to [2,3,4].
        for (List<Integer> path : validPaths) {
            boolean execStarted = false;
            
            for (Integer taskId : path) {
                // taskId is an Integer that gets unboxed, so this compares values, not references.
                if (taskId == taskFromId) execStarted = true;
                  
                // contains keeps a task shared by several paths from being listed twice.
                if (execStarted && !tasksToExecute.contains(taskId)) tasksToExecute.add(taskId);
                
                if (taskId == taskToId) execStarted = false;
            }            
        }
        
        
        Collections.sort(tasksToExecute);
        logger.info("Tasks that will be re-executed: " + Arrays.deepToString(tasksToExecute.toArray()));
        
        return tasksToExecute;
    }
    
    
    /**
     * Walks the tree recording every branch that leads to a leaf
     * into the given list of paths
     */
    private void walk(ExecutionTreeNode node, List<Integer> path, List<List<Integer>> paths) {
        path.add(node.getTask().Id);

        for (ExecutionTreeNode childrenNode : node.getChildren()) {
            walk(childrenNode, path, paths);
        }
        
        if (node.isLeaf()) {
            paths.add(new ArrayList<Integer>(path));
            // remove(Object) drops the first matching Id; wrapping with Integer.valueOf avoids
            // remove(int index).
            path.remove(Integer.valueOf(node.getTask().Id));
        }
        else {
            path.remove(Integer.valueOf(node.getTask().Id));
        }
    }


}
