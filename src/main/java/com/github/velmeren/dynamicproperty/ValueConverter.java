package com.github.velmeren.dynamicproperty;

/**
 * 类型转换接口。*/
public interface ValueConverter {


    <T> T convert(String value, Class<T> targetType);
}
