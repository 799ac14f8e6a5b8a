package com.alibaba.apm.utils;

import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;

/**
 * Stand-in for the host agent's dump encoder (the host is not in this repo): one line of
 * type|traceId|service|content as JSON|props as JSON. Fields are named by their JSONField.
 */
public class EagleEyeEncoder {

    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(Field f) {
            JSONField field = f.getAnnotation(JSONField.class);
            return field != null ? field.name() : f.getName();
        }
    }).create();

    /**
     * @param ctx a SpanContext, a service name or null
     */
    public static String encodeDumpStr(String type, Object ctx, Object content, Object[] props) {
        String traceId = "";
        String service = "";
        if (ctx instanceof SpanContext) {
            traceId = ((SpanContext) ctx).getTraceId();
            service = ((SpanContext) ctx).getServiceName();
        } else if (ctx != null) {
            service = ctx.toString();
        }
        String body = content instanceof String ? (String) content : GSON.toJson(content);
        return type + "|" + traceId + "|" + service + "|" + body + "|" + GSON.toJson(props);
    }
}
