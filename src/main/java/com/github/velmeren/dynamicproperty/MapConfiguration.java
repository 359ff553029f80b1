/*
 * In-memory configuration backed by the given Properties, with list splitting switched off right
 * after construction.
 */
package com.github.velmeren.dynamicproperty;

import java.util.Properties;

/**
 * 内存配置对象。
 * </p>
 * 关闭列表分隔符解析，含逗号的值(如JSON)按原样保存。*/
public class MapConfiguration extends org.apache.commons.configuration.MapConfiguration {

    public MapConfiguration(Properties properties) {
        super(properties);
        setDelimiterParsingDisabled(true);
    }
}
