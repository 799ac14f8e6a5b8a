package com.alibaba.apm.common.config;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host agent's config server (the host is not in this repo): keeps the
 * registered handlers and hands each pushed config to all of them.
 */
public class ConfigServer {

    private static final List<ConfigHandler> handlers = new CopyOnWriteArrayList<ConfigHandler>();

    public static void addConfigHandler(ConfigHandler handler) {
        handlers.add(handler);
    }

    public static void removeConfigHandler(ConfigHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Host side: a global or app config arrives.
     */
    public static void pushConfig(Properties prop, boolean isGlobal) {
        for (ConfigHandler handler : handlers) {
            handler.processConfig(prop, isGlobal);
        }
    }
}
