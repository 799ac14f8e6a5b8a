/*
 * Builds a call tree for sampled stacks: each node is one frame, keyed among its siblings by the
 * string className.methodName:lineNumber, and carries a sample count and the time those samples
 * stand for. Samples are merged by walking a captured stack from a root and calling
 * addOrCreateChild for each frame, after which increaseTime adds intervalMills per hit.
 * JStackPlusUtils later flattens the tree in pre-order, stamping currentId and parentId and
 * dropping each kept node's children map with resetChildren, so nodes are not meant to be grown
 * after flattening.
 */
package com.alibaba.apm.jstackplus.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.Map;

/**
 * 交互过程的单次调用栈数据结构
 * 
 */
public class JStackPlusStack {
    @JSONField(name = "cn")
    /** 类名 **/
    private String className;

    @JSONField(name = "mn")
    /** 函数名 **/
    private String methodName;

    @JSONField(name = "ln")
    /** 源代码行号 **/
    private int    lineNumber;

    @JSONField(name = "sc")
    /** 交互过程中栈出现的次数 **/
    private int    snapshotCount = 0;

    @JSONField(name = "tt")
    /** 交互过程中栈出现的时间 **/
    private long   totalTime     = 0L;

    @JSONField(name = "ct")
    /** 栈的创建时间 **/
    private long   createTime    = 0L;

    @JSONField(name = "pid")
    /** 父类栈ID **/
    private int    parentId;

    @JSONField(name = "cid")
    /** 本节点ID **/
    private int    currentId;

    /**
     * Sibling key; only the third constructor derives it from the frame, while the other two take
     * it as given and leave className, methodName and lineNumber unset.
     */
    private final transient String name;

    /** 快照间隔时间 **/
    private transient int                       intervalMills  = 0;

    /** 子节点 **/
    private transient Map<String, JStackPlusStack> children       = new HashMap<String, JStackPlusStack>();

    public JStackPlusStack(String name, long createTime) {
        this.name = name;
        this.createTime = createTime;
    }

    /**
     * Sets intervalMills, so increaseTime on this node adds time; with the first constructor
     * intervalMills stays 0 and increaseTime adds nothing.
     */
    public JStackPlusStack(String name, int intervalMills, int snapshotCount) {
        this.snapshotCount = snapshotCount;
        this.name = name;
        this.intervalMills = intervalMills;
    }

    public JStackPlusStack(String className, String methodName, int lineNumber, int snapshotCount, long createTime, int intervalMills) {
        this.className = className;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
        this.snapshotCount = snapshotCount;
        this.createTime = createTime;
        this.intervalMills = intervalMills;
        this.name = buildName(className, methodName, lineNumber);
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getSnapshotCount() {
        return snapshotCount;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getParentId() {
        return parentId;
    }

    public int getCurrentId() {
        return currentId;
    }

    public String getName() {
        return name;
    }

    public int getIntervalMills() {
        return intervalMills;
    }

    public Map<String, JStackPlusStack> getChildren() {
        return children;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    public JStackPlusStack getChild(String name) {
        return this.children.get(name);
    }

    /**
     * Keyed by the child's name, so a second child for the same frame replaces the first.
     */
    public void addChild(JStackPlusStack child) {
        this.children.put(child.getName(), child);
    }

    /**
     * Finds the child for this frame or creates one starting at snapshotCount 1 and totalTime 0;
     * an existing child comes back unchanged, so any further counting happens in the caller.
     */
    public JStackPlusStack addOrCreateChild(StackTraceElement stackTraceElement, long createTime, int intervalMills) {
        String childName = buildName(stackTraceElement.getClassName(), stackTraceElement.getMethodName(), stackTraceElement.getLineNumber());
        JStackPlusStack stack = this.children.get(childName);
        if (stack == null) {
            stack = new JStackPlusStack(stackTraceElement.getClassName(), stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(),1, createTime, intervalMills);
            this.children.put(childName, stack);
        }
        return stack;
    }

     /**
      * After this, getChild, addChild and addOrCreateChild throw NullPointerException and
      * getChildren returns null.
      */
     public void resetChildren() {
         this.children = null;
     }

    public void increaseTime() {
        // Adds one sampling interval per hit, e.g. intervalMills 100 hit three times gives
        // totalTime 300.
        this.totalTime += this.intervalMills;
    }

    public void increaseTimeAndCount(long time, int count) {
        this.totalTime += time;
        this.snapshotCount += count;
    }

    private String buildName(String className, String methodName, int lineNumber) {
        return className + "." + methodName + ":" + lineNumber;
    }
}
