package com.alibaba.fastjson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the JSON field-name annotation of the host's JSON library (not taken here): the
 * encoder stand-in reads it through Gson.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JSONField {
    /**
     * name has no default here, unlike fastjson's JSONField, which gives it one.
     */
    String name();
}
