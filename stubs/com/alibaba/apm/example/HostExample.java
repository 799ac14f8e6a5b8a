package com.alibaba.apm.example;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.trace.TraceObserver;
import com.alibaba.apm.jstackplus.JStackPlusInitializer;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the host agent (not in this repo), doing the host's part for one short run:
 * HostExample initEagleEye|initARMS config.properties [service:millis ...]
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        JStackPlusInitializer initializer = JStackPlusInitializer.getInstance();
        JStackPlusInitializer.class.getMethod(args[0]).invoke(initializer);

        Properties prop = new Properties();
        FileInputStream in = new FileInputStream(args[1]);
        try {
            prop.load(in);
        } finally {
            in.close();
        }
        // each key is read either as a global or as an app key
        ConfigServer.pushConfig(prop, true);
        ConfigServer.pushConfig(prop, false);

        List<Thread> requests = new ArrayList<Thread>();
        for (int i = 2; i < args.length; i++) {
            int split = args[i].lastIndexOf(':');
            final String service = args[i].substring(0, split);
            final long millis = Long.parseLong(args[i].substring(split + 1));
            Thread request = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(service, millis);
                }
            }, "http-exec-" + (i - 1));
            request.start();
            requests.add(request);
        }
        for (Thread request : requests) {
            request.join();
        }
        // the 5-second tasks run once more
        Thread.sleep(6000L);
        initializer.shutdown();
        System.exit(0);
    }

    /**
     * One request: a server span that keeps the CPU busy for the given time.
     */
    public static void serve(String service, long millis) {
        SpanContext ctx = new SpanContext(UUID.randomUUID().toString().replace("-", ""), service, 0, millis);
        TraceObserver.getInstance().serverRecv(ctx);
        busy(millis);
        TraceObserver.getInstance().serverSend(ctx, "00");
    }

    private static double busy(long millis) {
        long end = System.currentTimeMillis() + millis;
        double sum = 0;
        while (System.currentTimeMillis() < end) {
            for (int i = 1; i < 10000; i++) {
                sum += Math.sqrt(i);
            }
        }
        return sum;
    }
}
