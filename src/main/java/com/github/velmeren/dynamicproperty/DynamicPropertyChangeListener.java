package com.github.velmeren.dynamicproperty;

/**
 * 属性值变化接口。*/
public interface DynamicPropertyChangeListener {

    /**
     * 当属性值更新时触发。
     *
     * @param value the value of property
     */
    void onUpdate(String value);


    /**
     * 当属性值被删除的时候触发。
     *
     * @param value the value of property
     */
    void onDelete(String value);
}
