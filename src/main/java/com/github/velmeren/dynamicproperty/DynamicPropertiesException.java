/*
 * Unchecked exception that wraps the cause when dynamic property processing fails.
 */
package com.github.velmeren.dynamicproperty;

/**
 * 动态属性处理异常。*/
public class DynamicPropertiesException extends RuntimeException {

    public DynamicPropertiesException(String message, Throwable cause) {
        super(message, cause);
    }
}
