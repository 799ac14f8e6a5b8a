/*
 * Keeps a call-tree node for sampled stacks whose time is split by thread state into runnable,
 * blocked and other buckets, each grown by one intervalMills per sample. Nodes are keyed among
 * siblings by className.methodName:lineNumber, and addOrCreateChild steps one frame deeper,
 * creating the child map lazily. JStackPlusUtils feeds frames in through processStackTraceElement
 * and later flattens the tree, ranking and filtering nodes by getAllTime and recording currentId
 * and parentId for the output.
 */
package com.alibaba.apm.jstackplus.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.Map;

/**
 * 交互过程中的栈统计数据结构
 * 
 */
public class StackTraceStat {
    @JSONField(name = "cn")
    /** 类名 **/
    private String className;

    @JSONField(name = "mn")
    /** 函数名 **/
    private String methodName;

    @JSONField(name = "ln")
    /** 源代码行号 **/
    private int    lineNumber;

    @JSONField(name = "rt")
    /** 可运行态时间 **/
    private long   runnableTime = 0L;

    @JSONField(name = "bt")
    /** 阻塞态时间 **/
    private long   blockedTime  = 0L;

    @JSONField(name = "ot")
    /** 其他状态时间 **/
    private long   otherTime    = 0L;

    @JSONField(name = "ct")
    /** 栈的创建时间 **/
    private long   createTime   = 0L;

    @JSONField(name = "pid")
    /** 父类栈ID **/
    private int    parentId;

    @JSONField(name = "cid")
    /** 本节点ID **/
    private int    currentId;

    private transient int        allTime;

    private final transient String       name;

    /** 快照间隔时间 **/
    private transient int                       intervalMills  = 0;

    /** 子节点 **/
    private transient Map<String, StackTraceStat> children;

    /**
     * Builds a root-style node with no class or method, lineNumber -1 and createTime 0; the given
     * name is used as is.
     */
    public StackTraceStat(int intervalMills, String name) {
        this.intervalMills = intervalMills;
        this.name = name;
        this.lineNumber = -1;
    }

    public StackTraceStat(int intervalMills, long createTime, String name, String className, String methodName, int lineNumber) {
        this.intervalMills = intervalMills;
        this.createTime = createTime;
        this.name = name;
        this.className = className;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
    }

    public String getName() {
        return name;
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

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getCurrentId() {
        return currentId;
    }

    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    /**
     * Each increase adds intervalMills and returns the new total, e.g. with intervalMills 50, two
     * runnable hits and one blocked hit leave runnableTime 100 and blockedTime 50.
     */
    public long increaseRunnableTime() {
        return this.runnableTime += this.intervalMills;
    }

    public long increaseBlockedTime() {
        return this.blockedTime += this.intervalMills;
    }

    public long increaseOtherTime() {
        return this.otherTime += this.intervalMills;
    }

    /**
     * Sums the three buckets at call time, so 100 runnable, 50 blocked and 0 other give 150; this
     * is the figure used for ranking and for the 1% cutoff.
     */
    public long getAllTime() {
        return this.runnableTime + this.blockedTime + this.otherTime;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public long getRunnableTime() {
        return runnableTime;
    }

    public long getBlockedTime() {
        return blockedTime;
    }

    public long getOtherTime() {
        return otherTime;
    }

    /**
     * Returns the existing child for this frame untouched, or stores a new one with zero times;
     * the caller then adds the sample's time.
     */
    public StackTraceStat addOrCreateChild(int intervalMills, long createTime, StackTraceElement stackTraceElement) {
        String className = stackTraceElement.getClassName();
        String methodName = stackTraceElement.getMethodName();
        int lineNumber = stackTraceElement.getLineNumber();

        String name = className + "." + methodName + ":" + lineNumber;
        Map<String, StackTraceStat> children = this.getChildren();
        StackTraceStat stat = children.get(name);
        if (stat == null) {
            stat = new StackTraceStat(intervalMills, createTime, name, className, methodName, lineNumber);
            children.put(name, stat);
        }
        return stat;
    }

    /**
     * Lazily creates the map with room for two entries, so nodes that never get children cost no
     * map; it is package-private, and callers outside the package use children() instead.
     */
    Map<String, StackTraceStat> getChildren() {
        Map<String, StackTraceStat> children = this.children;
        if (this.children == null) {
            children = new HashMap<String, StackTraceStat>(2);
            this.children = children;
        }
        return children;
    }
    
    /**
     * Unlike getChildren, this returns null when no child was ever added or after resetChildren;
     * JStackPlusUtils.addChildren treats null as having no children.
     */
    public Map<String, StackTraceStat> children() {
        return this.children;
    }

    public void resetChildren() {
        this.children = null;
    }
}
