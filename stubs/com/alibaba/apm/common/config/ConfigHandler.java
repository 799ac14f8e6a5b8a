package com.alibaba.apm.common.config;

import java.util.Properties;

/**
 * Stand-in for the host agent's config callback (the host is not in this repo).
 */
public interface ConfigHandler {
    void processConfig(Properties prop, boolean isGlobal);
}
