package com.alibaba.apm.jstackplus.utils;

import com.alibaba.apm.jstackplus.config.JStackPlusConfig;
import com.alibaba.apm.jstackplus.model.JStackPlusStack;
import com.alibaba.apm.jstackplus.model.StackTraceStat;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

public class JStackPlusUtilsTest {

    private static StackTraceElement frame(String method, int line) {
        return new StackTraceElement("A", method, "A.java", line);
    }

    private static void sample(StackTraceStat root, long createTime, String... methods) {
        JStackPlusUtils.increaseTime(root, Thread.State.RUNNABLE);
        StackTraceStat parent = root;
        for (String method : methods) {
            parent = JStackPlusUtils.processStackTraceElement(parent, frame(method, 1), Thread.State.RUNNABLE, 1,
                    createTime);
        }
    }

    @Test
    public void checkServiceFollowsTheEnvironmentAndTheServiceLists() {
        JStackPlusConfig.setUnderEagleEyeEnvironment(true);
        assertTrue(JStackPlusUtils.checkService("http://shop/cart", 0));
        assertTrue(JStackPlusUtils.checkService("com.shop.Cart", 0));
        assertTrue(JStackPlusUtils.checkService("cart", 2));
        assertFalse(JStackPlusUtils.checkService("cart", 0));
        assertFalse(JStackPlusUtils.checkService("http://status.taobao", 0));
        assertFalse(JStackPlusUtils.checkService(null, 2));

        JStackPlusConfig.setUnderEagleEyeEnvironment(false);
        assertTrue(JStackPlusUtils.checkService("cart", 0));
        JStackPlusConfig.setCoreServiceSet(new HashSet<String>(Arrays.asList("cart", "pay")));
        JStackPlusConfig.setIgnoredServiceSet(new HashSet<String>(Arrays.asList("pay")));
        assertTrue(JStackPlusUtils.checkService("cart", 0));
        assertFalse(JStackPlusUtils.checkService("pay", 0));
        assertFalse(JStackPlusUtils.checkService("list", 0));
        JStackPlusConfig.setCoreServiceSet(null);
        JStackPlusConfig.setIgnoredServiceSet(null);
    }

    @Test
    public void statTreeFlattensInPreorderAboveTheBaseline() {
        StackTraceStat root = new StackTraceStat(1, "[$root]");
        for (int i = 0; i < 150; i++) {
            if (i < 100) {
                sample(root, 0, "main", "big", "deep");
            } else {
                sample(root, 0, "main", "small");
            }
        }
        // one sample of 151 is at the 1% baseline and is dropped with its subtree
        sample(root, 0, "rare", "leaf");

        List<StackTraceStat> list = JStackPlusUtils.transformStatsAsList(root, JStackPlusConstant.ORDER_BY_ALL_TIME);
        assertEquals("A,main,1,150,-1,0;A,big,1,100,0,1;A,deep,1,100,1,2;A,small,1,50,0,3",
                JStackPlusUtils.convert2StackTrace(list));
    }

    @Test
    public void createTimeOrderPutsTheOldestFirst() {
        StackTraceStat root = new StackTraceStat(1, "[$root]");
        sample(root, 5, "late");
        sample(root, 1, "early");
        sample(root, 5, "late");
        List<StackTraceStat> list = JStackPlusUtils.transformStatsAsList(root, JStackPlusConstant.ORDER_BY_CREATE_TIME);
        assertEquals("early", list.get(0).getMethodName());
        assertEquals("late", list.get(1).getMethodName());
    }

    @Test
    public void stackTreeFlattensToTheServiceStackString() {
        JStackPlusStack root = new JStackPlusStack("[$InteractionRoot]", 10, 1);
        for (int i = 0; i < 3; i++) {
            root.increaseTime();
            JStackPlusStack parent = JStackPlusUtils.processStackTraceElement(root, frame("run", 7), 0L, 10);
            JStackPlusUtils.processStackTraceElement(parent, frame(i < 2 ? "busy" : "idle", 9), 0L, 10);
        }
        List<JStackPlusStack> list = JStackPlusUtils.transformStackAsList(root, JStackPlusConstant.ORDER_BY_ALL_TIME);
        assertEquals("A,run,7,1,30,-1,0;A,busy,9,1,20,0,1;A,idle,9,1,10,0,2", JStackPlusUtils.convert2StackStr(list));
    }
}
