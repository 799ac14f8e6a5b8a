/*
 * Gathers the helpers around sampled stack trees: sizing the slow-interaction pool, deciding
 * whether a service is sampled, merging one frame into a tree, and turning a finished tree into a
 * flat list and a text line. The two tree types, StackTraceStat and JStackPlusStack, follow
 * parallel paths. processStackTraceElement adds a frame and its time, then transformStatsAsList or
 * transformStackAsList walks the tree depth first with an explicit stack, using addChildren or
 * iterateChildren to push siblings in ranked order, and convert2StackTrace or convert2StackStr
 * prints the list. Flattening empties every child map it reads and clears children on kept nodes,
 * so a tree can be flattened only once.
 */
package com.alibaba.apm.jstackplus.utils;

import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusStack;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import com.alibaba.apm.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JStackPlusUtils {

    /**
     * Reads JSTACKPLUS.SLOW.EXECUTOR.SIZE with 3 passed as the default and clamps the result into
     * 1..20, e.g. 50 becomes 20 and 0 becomes 1.
     */
    public static int getSlowInteractionExecutorSize() {
        int defaultSize = 3;
        int maxSize  = 20;
        int minSize = 1;

        int size =  CommonUtil.parseIntQuietly(System.getProperty("JSTACKPLUS.SLOW.EXECUTOR.SIZE"), defaultSize);
        if (size > maxSize) {
            return maxSize;
        } else if (size < minSize) {
            return minSize;
        } else {
            return size;
        }
    }

    /**
     * 是否对某个服务监听采样
     *
     * @param service
     */
    public static boolean checkService(String service, int rpcType) {
        //1. check是否在核心服务的范围内
        Set<String> coreSet = JStackPlusConfig.getCoreServiceSet();
        // A null or empty core set means every service counts as core.
        boolean coreFlag = coreSet == null || coreSet.isEmpty() || coreSet.contains(service);

        //2. check忽略服务列表
        boolean ignoredFlag = JStackPlusConfig.getIgnoredServiceSet() == null || !JStackPlusConfig.getIgnoredServiceSet().contains(service);

        //3. EagleEye环境中的监听规则
        if (JStackPlusConfig.isUnderEagleEyeEnvironment()) {
            // In EagleEye the service must also be non-null, start with http or com. or come with
            // rpcType 2, and not end in status.taobao; all three flags must then hold.
            boolean isUseful = service != null && (service.startsWith("http") || service.startsWith("com.") || rpcType == 2)
                    && !service.endsWith("status.taobao");
            return isUseful && coreFlag && ignoredFlag;

            //4. EagleEye之外的环境中的监听规则
        } else {
            return coreFlag && ignoredFlag;
        }
    }

    /**
     * 将StackTraceElement转化成统计数据需要的List数据结构
     *
     * @param root
     * @param order
     * @return
     */
    public static List<StackTraceStat> transformStatsAsList(StackTraceStat root, int order) {
        List<StackTraceStat> result = new ArrayList<StackTraceStat>(128);
        List<StackTraceStat> stack = new ArrayList<StackTraceStat>(32);

        // The cutoff is 1% of the root's total by integer division; e.g. a root of 1000 gives 10,
        // so a node at 10 is dropped and one at 11 is kept, while a root under 100 gives 0 and
        // keeps every node with any time.
        long baseline = calBaseline(root);

        // index => 0, root节点的id统一从0开始
        addChildren(stack, root.children(), -1, order);

        int index = -1;
        // Runs depth-first in pre-order: popping from the list end visits a node, and the children
        // it pushes are popped before its siblings. A node at or below the cutoff is not added and
        // its children are never pushed, so its whole subtree is dropped. Ids count up from 0 in
        // visit order, the parentId set at push time points to the id the parent received (-1 for
        // the root's children), and the root itself is not in the result.
        while (!stack.isEmpty()) {
            StackTraceStat p = stack.remove(stack.size() - 1);
            if (p.getAllTime() > baseline) {
                result.add(p);

                index++;
                p.setCurrentId(index);

                // 加入子节点
                addChildren(stack, p.children(), index, order);

                // 加入子节点后，对该节点做清理操作
                p.resetChildren();
            }
        }
        return result;
    }

    /**
     * 计算基线
     *
     * @param root
     * @return
     */
    private static long calBaseline(StackTraceStat root) {
        return root.getAllTime() / 100;
    }

    /**
     * 基于排序规则从children中取数据加入Stack，供DFS使用
     *
     * @param stack
     * @param children
     * @param index
     * @param order
     */
    public static void addChildren(List<StackTraceStat> stack, Map<String, StackTraceStat> children, int index, int order) {
        if (stack == null || children == null) {
            return;
        }

        Collection<StackTraceStat> statCollection = children.values();
        // Works as a selection sort into the stack: each round scans what is left, pushes the pick
        // and removes it through the values view, which empties the caller's map. For
        // ORDER_BY_ALL_TIME and any unknown order the smallest time is pushed first, so times 30,
        // 10, 20 push as 10, 20, 30 and are visited 30, 20, 10. For ORDER_BY_CREATE_TIME the
        // newest is pushed first, so the oldest is visited first. On ties the earlier-iterated
        // entry is kept.
        while (!statCollection.isEmpty()) {
            Iterator<StackTraceStat> iterator = statCollection.iterator();
            StackTraceStat selectedStat = iterator.next();

            while (iterator.hasNext()) {
                StackTraceStat tmpStat = iterator.next();
                switch (order) {
                    case JStackPlusConstant.ORDER_BY_CREATE_TIME:
                        if (selectedStat.getCreateTime() < tmpStat.getCreateTime()) {
                            selectedStat = tmpStat;
                        }
                        break;
                    case JStackPlusConstant.ORDER_BY_ALL_TIME:
                    default:
                        if (selectedStat.getAllTime() > tmpStat.getAllTime()) {
                            selectedStat = tmpStat;
                        }
                        break;
                }
            }

            selectedStat.setParentId(index);
            stack.add(selectedStat);

            statCollection.remove(selectedStat);
        }
    }

    /**
     * 对单次快照中的栈调用进行处理
     *
     * @param parent
     * @param stackTraceElement
     * @param threadState
     * @param intervalMillis
     * @param createTime
     * @return
     */
    public static StackTraceStat processStackTraceElement(StackTraceStat parent, StackTraceElement stackTraceElement,
                                                          Thread.State threadState, int intervalMillis, long createTime) {
        StackTraceStat child = parent.addOrCreateChild(intervalMillis, createTime, stackTraceElement);
        increaseTime(child, threadState);
        return child;
    }

    /**
     * 增加对应的线程状态的时间
     *
     * @param stat
     * @param threadState
     */
    public static void increaseTime(StackTraceStat stat, Thread.State threadState) {
        if (stat == null || threadState == null) return;

        // RUNNABLE and BLOCKED get their own buckets; WAITING, TIMED_WAITING, NEW and TERMINATED
        // all go to other.
        if (threadState == Thread.State.RUNNABLE) {
            stat.increaseRunnableTime();
        } else if (threadState == Thread.State.BLOCKED) {
            stat.increaseBlockedTime();
        } else {
            stat.increaseOtherTime();
        }
    }

    /**
     * 获取Map中key对应的value，如果Map或者Key不存在，取默认值
     *
     * @param map
     * @param key
     * @param defaultVal
     * @return
     */
    public static long getDefault(Map<Long, Long> map, Long key, long defaultVal) {
        // Checks containsKey first, so a missing key yields defaultVal instead of a null to unbox.
        if (map == null || !map.containsKey(key)) {
            return defaultVal;
        }
        return map.get(key);
    }

    /**
     * 转换成字符串便于打印
     *
     * @param stackTraceStatList
     * @return
     */
    public static String convert2StackTrace(List<StackTraceStat> stackTraceStatList) {
        if (stackTraceStatList == null || stackTraceStatList.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder(256);
        // Each node prints as className,methodName,lineNumber,allTime,parentId,currentId, with
        // nodes joined by semicolons, e.g. a.B,run,12,150,-1,0;a.C,call,7,90,0,1.
        for (StackTraceStat stat : stackTraceStatList) {
            sb.append(stat.getClassName()).append(",");
            sb.append(stat.getMethodName()).append(",");
            sb.append(stat.getLineNumber()).append(",");
            sb.append(stat.getAllTime()).append(",");
            sb.append(stat.getParentId()).append(",");
            sb.append(stat.getCurrentId()).append(";");
        }

        // Drops the trailing semicolon; the list was checked non-empty, so at least one is
        // present.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * 对单次快照中的栈调用进行处理
     *
     * @param parent
     * @param stackTraceElement
     * @param createTime
     * @param intervalMillis
     * @return
     */
    public static JStackPlusStack processStackTraceElement(JStackPlusStack parent, StackTraceElement stackTraceElement, long createTime, int intervalMillis) {
        // Unlike the StackTraceStat version, time is not split by state: the child gains one
        // intervalMillis, and snapshotCount is left as addOrCreateChild set it.
        JStackPlusStack child = parent.addOrCreateChild(stackTraceElement, createTime, intervalMillis);
        child.increaseTime();
        return child;
    }

    /**
     * 将StackTraceElement转化成JStackPlus的数据结构
     *
     * @param root
     * @param order
     * @return
     */
    public static List<JStackPlusStack> transformStackAsList(JStackPlusStack root, int order) {
        List<JStackPlusStack> result = new ArrayList<JStackPlusStack>(128);
        List<JStackPlusStack> stack = new ArrayList<JStackPlusStack>(32);

        long baseline = calBaseline(root);

        // 将根节点的孩子加入栈
        iterateChildren(stack, root.getChildren(), -1, order);

        int index = -1;
        while (!stack.isEmpty()) {
            JStackPlusStack p = stack.remove(stack.size() - 1);
            // Uses the same walk as transformStatsAsList, but ranks and cuts on totalTime instead
            // of the summed state buckets.
            if (p.getTotalTime() > baseline) {
                result.add(p);

                index++;
                p.setCurrentId(index);

                // 加入子节点
                iterateChildren(stack, p.getChildren(), index, order);

                // 加入子节点后，对该节点做清理操作
                p.resetChildren();
            }
        }
        return result;
    }

    /**
     * 计算基线
     *
     * @param root
     * @return
     */
    private static long calBaseline(JStackPlusStack root) {
        return root.getTotalTime() / 100;
    }

    /**
     * 先序遍历
     *
     * @param stack
     * @param children
     * @param index
     * @param order
     */
    public static void iterateChildren(List<JStackPlusStack> stack, Map<String, JStackPlusStack> children, int index, int order) {
        if (stack == null || children == null) {
            return;
        }

        Collection<JStackPlusStack> stackCollection = children.values();
        // Mirrors addChildren for JStackPlusStack, comparing totalTime, and likewise empties the
        // map it is given.
        while (!stackCollection.isEmpty()) {
            Iterator<JStackPlusStack> iterator = stackCollection.iterator();
            JStackPlusStack selectedStack = iterator.next();

            while (iterator.hasNext()) {
                JStackPlusStack tmpStack = iterator.next();
                switch (order) {
                    case JStackPlusConstant.ORDER_BY_CREATE_TIME:
                        if (selectedStack.getCreateTime() < tmpStack.getCreateTime()) {
                            selectedStack = tmpStack;
                        }
                        break;
                    case JStackPlusConstant.ORDER_BY_ALL_TIME:
                    default:
                        if (selectedStack.getTotalTime() > tmpStack.getTotalTime()) {
                            selectedStack = tmpStack;
                        }
                        break;
                }
            }

            selectedStack.setParentId(index);
            stack.add(selectedStack);

            stackCollection.remove(selectedStack);
        }
    }

    /**
     * 转换成字符串便于打印
     *
     * @param stackList
     * @return
     */
    public static String convert2StackStr(List<JStackPlusStack> stackList) {
        // Only null returns early; an empty list leaves the builder empty, so the trim is skipped
        // and the result is also empty. Nodes print as
        // className,methodName,lineNumber,snapshotCount,totalTime,parentId,currentId.
        if (stackList == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(4096);
        for (JStackPlusStack stack : stackList) {
            sb.append(stack.getClassName()).append(",");
            sb.append(stack.getMethodName()).append(",");
            sb.append(stack.getLineNumber()).append(",");
            sb.append(stack.getSnapshotCount()).append(",");
            sb.append(stack.getTotalTime()).append(",");
            sb.append(stack.getParentId()).append(",");
            sb.append(stack.getCurrentId()).append(";");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }
}
