/*
 * Holds one task together with links to the tasks it depends on (parents) and the tasks depending
 * on it (children), which ExecutionTree fills in both directions.
 */
package com.jalverel.toolkit.executiontree;

import com.jalverel.toolkit.executionxml.TESTask;

import java.util.ArrayList;
import java.util.List;

public class ExecutionTreeNode {
    private TESTask task = null;
    private List<ExecutionTreeNode> childrenList = new ArrayList<ExecutionTreeNode>();
    private List<ExecutionTreeNode> parentsList = new ArrayList<ExecutionTreeNode>();

    
    
    public ExecutionTreeNode(TESTask task) {
        this.task = task;
    }
    
    
    public TESTask getTask() {
        return this.task;
    }
    
    
    /**
     * Repeated links are ignored; with no equals declared here, contains compares node identity.
     */
    public void addChildren(ExecutionTreeNode children) {
        if (!childrenList.contains(children)) childrenList.add(children);
    }
    
    /**
     * Returns the live list, so changes made through it alter this node's links.
     */
    public List<ExecutionTreeNode> getChildren() {
        return this.childrenList;
    }

    public int getChildrenCount() {
        return childrenList.size();
    }
    
    
    public void addParent(ExecutionTreeNode parent) {
        if (!parentsList.contains(parent)) parentsList.add(parent);
    }
    
    public List<ExecutionTreeNode> getParents() {
        return this.parentsList;
    }

    public int getParentCount() {
        return parentsList.size();
    }
    
    
    /**
     * A leaf has no dependants; a root (isRoot) has no dependencies.
     */
    public boolean isLeaf() {
        return (childrenList.size() == 0);
    }

    public boolean isRoot() {
        return (parentsList.size() == 0);
    }
}
