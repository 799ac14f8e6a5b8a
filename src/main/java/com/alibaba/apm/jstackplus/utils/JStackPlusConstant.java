package com.alibaba.apm.jstackplus.utils;

import com.alibaba.apm.utils.CommonUtil;

/**
 * JStack常量
 * 
 */
public class JStackPlusConstant {

    /** Common Executor Pool size **/
    public static final int    COMMON_EXECUTOR_SIZE                 = 1;
    /** For Slow Interaction Executor Pool size **/
    public final static int    SLOW_INTERACTION_EXECUTOR_SIZE       = JStackPlusUtils.getSlowInteractionExecutorSize();

    /** 服务快照线程名称的通用前缀 **/
    public final static String SERVICE_WATCHER_PREFIX               = "EagleEye-Service-Watcher-";

    /** 慢交互快照线程名称的通用前缀 **/
    public final static String SLOW_INTERACTION_WATCHER_PREFIX      = "EagleEye-Slow-Interaction-Watcher-";

    /** 极慢交互快照线程名称的通用前缀 **/
    public final static String VERY_SLOW_INTERACTION_WATCHER_PREFIX = "EagleEye-Very-Slow-Interaction-Watcher-";

    /** 快照采样最大次数 **/
    public final static int    MAX_THREAD_SNAPSHOT_SAMPLING_COUNT   = 10000;

    /** JStack快照采样周期 **/
    public final static int    THREAD_SNAPSHOT_WATCH_INTERVAL       = 60000;

    /** 热点方法类型 **/
    public final static int    HOT_METHOD_TYPE_INDEX                = 0;

    /** 总体单次快照类型 **/
    public final static int    GLOBAL_SINGLE_SNAPSHOT_TYPE_INDEX    = 1;

    /** 单个服务统计快照类型 **/
    public final static int    SERVICE_TYPE_INDEX                   = 2;

    /** 单个交互统计快照类型 **/
    public final static int    SLOW_INTERACTION_TYPE_INDEX          = 3;

    /** FastJson序列化key值 **/
    public final static String JSTACK_PLUS_SNAPSHOT_KEY             = "jstack-plus";
    /** 线程统计的StatServer key值 **/
    public final static String JSTACK_PLUS_THREAD_STAT_KEY          = "stat-thread-stat";

    /** 按照所有时间进行排序 **/
    public final static int    ORDER_BY_ALL_TIME                    = 0;

    /** 按照创建时间进行排序 **/
    public final static int    ORDER_BY_CREATE_TIME                 = 1;

    /** 最小的统计慢请求的rt */
    public final static int    MIN_SLOW_RT                          = 5;

    /** 在单个资源上允许记录的最大记录数 **/
    public final static int    MAX_RECORD_SIZE                      = 1000;

    /** 支持透明异步 **/
    public final static boolean TRANSPARENT_ASYNC_ENABLE            = CommonUtil.equalsTrue(System.getProperty("com.alibaba.transparentAsync"));
    
    /** 禁止对交互JStack监听 **/
    public final static boolean EAGLEEYE_JSTACKPLUS_INTERACTION_FORBIDDEN = CommonUtil.equalsTrue(System.getProperty("EAGLEEYE.JSTACKPLUS.INTERACTION.FORBIDDEN"));
    
    /** 默认快照采样次数 **/
    public final static int     DEFAULT_SNAPSHOT_COUNT              = 1;
}
