package com.github.velmeren.dynamicproperty;

import java.util.Map;

/**
 * 动态属性管理接口。
 */

public interface DynamicPropertyManager {

    /**
     * 更新属性值对外接口。
     *
     * @param propName the name of property
     * @param propValue the value of property
     */
    void updateValue(String propName, String propValue);


    /**
     * 获取所有属性。
     *
     * @return 所有属性
     */
    Map<String, Object> getAllProperties();

    /**
     * 获取属性值.
     *
     * @param propName the name of property
     * @return the value of property
     */
    String getCurrentValue(String propName);


    /**
     * 增加属性变化监听器。
     *
     * @param propName the name of property
     * @param listener the listener of property that value will change
     */
    void addChangeListener(String propName, DynamicPropertyChangeListener listener);


    /**
     * 移除属性变化监听器。
     *
     * @param propName the name of property
     * @param listener the listener of property that value has changed
     */
    void removeChangeListener(String propName, DynamicPropertyChangeListener listener);

}
