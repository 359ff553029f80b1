package com.github.velmeren.dynamicproperty.util;

/**
 * 参数检查工具。*/
public final class Assert {

    private Assert() {
    }

    /**
     * 检查参数不为null.
     *
     * @param value the value of argument
     * @param name  the name of argument
     * @return value
     * @throws IllegalArgumentException when value is null
     */
    public static <T> T argumentNotNull(T value, String name) {
        // Returns the value so the check can sit inline in an assignment.
        if (value == null)
            throw new IllegalArgumentException("Argument '" + name + "' must not be null");
        return value;
    }
}
