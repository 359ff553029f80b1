/*
 * Marks a field that DynamicValuePostProcessor fills from GlobalVars under the property name in
 * value, and rewrites when that property changes.
 */
package com.github.velmeren.dynamicproperty.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * GlobalVars中的值动态更新时，自动注入到字段. */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DynamicValue {
    String value();

    String description() default "";

    Class<?> type() default String.class;
}
