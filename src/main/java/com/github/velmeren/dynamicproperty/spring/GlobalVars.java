/*
 * Resolves the configuration value for a key by asking the optional DynamicPropertyManager first
 * and falling back to the properties of the injected PropertyPlaceholderConfigurer. It then
 * expands placeholders in the chosen string and trims it. Every typed getter goes through
 * getValue, and the variants that take a default return it when the value is blank or cannot be
 * parsed. afterPropertiesSet must run before getValue or buildPropertiesLog, because it builds the
 * resolver both of them use. registDynamicPropertyListener lets other classes subscribe to a key.
 */
package com.github.velmeren.dynamicproperty.spring;

import com.github.velmeren.dynamicproperty.DynamicPropertyChangeListener;
import com.github.velmeren.dynamicproperty.DynamicPropertyManager;

import java.util.Formatter;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StringValueResolver;

/**
 * 获取配置文件中设置的值
 * <p/>
 * 支持：全局变量占位符替换，并优先使用动态属性值。*/
@Service
public class GlobalVars implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(GlobalVars.class);

    /**
     * When true, every value from getValue passes through StringUtils.trim, which keeps null as
     * null.
     */
    private boolean useTrim = true;

    /**
     * PropertyPlaceholderConfigurer.注意，该字段在Spring中会被自动注入.
     */
    @Autowired(required = true)
    private PropertyPlaceholderConfigurer propertyPlaceholderConfigurer;

    /**
     * DynamicPropertyManager. 注意，该字段在Spring中会被自动注入(可选).
     */
    @Autowired(required = false)
    private DynamicPropertyManager dynamicPropertyManager;

    /**
     * Built once in afterPropertiesSet and reused by every later lookup.
     */
    private StringValueResolver valueResolver;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Properties are read once here; placeholders are expanded against this object from then
        // on.
        Properties properties = propertyPlaceholderConfigurer.getProperties();
        valueResolver =
                new PlaceholderResolvingStringValueResolver(properties);

        //日志打印，便于调试检查
        if (log.isInfoEnabled()) {
            String configedProperties = buildPropertiesLog("Configed Properties: ",properties);
            log.info(configedProperties);
        }
    }

    /**
     * A dynamic value also goes through placeholder expansion. Example: if the manager returns
     * blank for db.url and the file holds '${host}/db' with host resolving to h1, the file value
     * is chosen and expanded to 'h1/db'.
     */
    public String getValue(String key) {

        String strVal = null;
        if(dynamicPropertyManager != null)
            strVal = dynamicPropertyManager.getCurrentValue(key);

        //如果propertyPlaceholderConfigurer未配置，则直接返回动态属性值
        if (propertyPlaceholderConfigurer == null) {
            return useTrim ? StringUtils.trim(strVal) : strVal;
        }

        // A blank dynamic value, or the absence of a manager, falls back to the file properties.
        if (StringUtils.isBlank(strVal)) {
            Properties properties = propertyPlaceholderConfigurer.getProperties();
            strVal = properties.getProperty(key);
        }

        String value = null;

        // A blank string at this point yields null rather than the blank string itself.
        if (StringUtils.isNotBlank(strVal))
            value = valueResolver.resolveStringValue(strVal);

        return useTrim ? StringUtils.trim(value) : value;
    }

    /**
     * Any blank result, not only null, selects defaultValue.
     */
    public String getValue(String key, String defaultValue) {
        String value = getValue(key);
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    public Integer getInteger(String key) {
        String v = getValue(key);
        if (StringUtils.isBlank(v)) {
            return null;
        } else {
            // Non-numeric text throws NumberFormatException, which the overload with a default
            // catches.
            return Integer.parseInt(v);
        }
    }

    /**
     * Every exception from lookup or parsing is swallowed, so a value such as 'abc' returns
     * defaultValue.
     */
    public Integer getInteger(String key, Integer defaultValue) {
        Integer v = null;
        try {
            v = getInteger(key);
        } catch (Exception e) {
        }
        if (v == null) {
            v = defaultValue;
        }

        return v;
    }

    public Long getLong(String key) {
        String v = getValue(key);
        if (StringUtils.isBlank(v)) {
            return null;
        } else {
            return Long.parseLong(v);
        }
    }

    public Long getLong(String key, Long defaultValue) {
        Long v = null;
        try {
            v = getLong(key);
        } catch (Exception e) {
        }
        if (v == null) {
            v = defaultValue;
        }

        return v;
    }

    public Double getDouble(String key) {
        String v = getValue(key);
        if (StringUtils.isBlank(v)) {
            return null;
        } else {
            return Double.parseDouble(v);
        }
    }

    public Double getDouble(String key, Double defaultValue) {
        Double v = null;
        try {
            v = getDouble(key);
        } catch (Exception e) {
        }
        if (v == null) {
            v = defaultValue;
        }

        return v;
    }

    public Number getNumber(String key) {
        String v = getValue(key);
        if (StringUtils.isBlank(v)) {
            return null;
        } else {
            // NumberUtils.createNumber chooses the numeric type from the text, for example an
            // Integer for '12', and throws NumberFormatException for text it cannot parse.
            return NumberUtils.createNumber(v);
        }
    }

    /**
     * Matching is exact and case-sensitive: 'True' and 'no' throw, while 'not' maps to false.
     */
    public Boolean getBoolean(String key) {
        String v = getValue(key);
        if (StringUtils.isBlank(v)) {
            return null;
        } else if ("yes".equals(v) || "y".equals(v) || "true".equals(v)) {
            return Boolean.TRUE;
        } else if ("not".equals(v) || "n".equals(v) || "false".equals(v)) {
            return Boolean.FALSE;
        } else {
            throw new RuntimeException(String.format("Unsupport boolean value '%s'; only support 'yes/y/true' or 'not/n/false'.", v));
        }
    }

    /**
     * Unrecognised text also returns defaultValue, because the exception is caught.
     */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        try {
            Boolean v = getBoolean(key);
            if (v != null) {
                return v;
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Uses the configurer's prefix, suffix, value separator and ignore-unresolvable flag, so
     * placeholders here follow the same syntax settings.
     */
    private class PlaceholderResolvingStringValueResolver implements StringValueResolver {

        private final PropertyPlaceholderHelper helper;

        private final PropertyPlaceholderHelper.PlaceholderResolver resolver;

        public PlaceholderResolvingStringValueResolver(Properties props) {
            this.helper = new PropertyPlaceholderHelper(
                    propertyPlaceholderConfigurer.getPlaceholderPrefix(), propertyPlaceholderConfigurer.getPlaceholderSuffix(),
                    propertyPlaceholderConfigurer.getValueSeparator(), propertyPlaceholderConfigurer.getIgnoreUnresolvablePlaceholders());
            this.resolver = new PropertyPlaceholderConfigurerResolver(props);
        }

        @Override
        public String resolveStringValue(String strVal) throws BeansException {
            String value = this.helper.replacePlaceholders(strVal, this.resolver);
            // A result equal to the configurer's null marker becomes null.
            return (value.equals(propertyPlaceholderConfigurer.getNullValue()) ? null : value);
        }
    }

    private class PropertyPlaceholderConfigurerResolver implements PropertyPlaceholderHelper.PlaceholderResolver {

        private final Properties props;

        private PropertyPlaceholderConfigurerResolver(Properties props) {
            this.props = props;
        }

        @Override
        public String resolvePlaceholder(String placeholderName) {
            // Each placeholder name is looked up through the configurer in
            // SYSTEM_PROPERTIES_MODE_OVERRIDE mode.
            return propertyPlaceholderConfigurer.resolvePlaceholder(placeholderName, props, PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_OVERRIDE);
        }
    }

    /**
     * Needs valueResolver, so call it only after afterPropertiesSet. Each row is the key
     * right-aligned in a 32-character column, then the resolved value left-aligned in 16
     * characters.
     */
    public String buildPropertiesLog(String prefix, Properties properties){

        Formatter formatter=new Formatter();

        StringBuilder sb=new StringBuilder();
        sb.append("\n"+prefix+"\n");

        formatter.format("%32s %-16s\n","-----key------","--------value---------");

        for (Object key : properties.keySet())
            formatter.format("%32s %-16s\n", key, valueResolver.resolveStringValue(properties.getProperty(key.toString())));

        sb.append(formatter.toString());

        formatter.close();

        return sb.toString();
    }

    /**
     * 工具方法：注册属性变化监听器。如果<code>globalVars或
     * dynamicPropertyManager为null，或propName为空，或listener为null，则会直接返回，大多数时候不需要去判断值是否为null</code>。
     *
     * @param globalVars globalVars
     * @param propName   属性名称
     * @param listener   属性变化监听器
     * @return 是否注册(当globalVars或dynamicPropertyManager为null时返回false)
     */
    public static boolean registDynamicPropertyListener(GlobalVars globalVars, String propName, DynamicPropertyChangeListener listener) {
        if (globalVars == null || StringUtils.isBlank(propName)) return false;
        if (listener == null) return false;
        DynamicPropertyManager dpm = globalVars.getDynamicPropertyManager();
        if (dpm == null) return false;

        // With an AbstractDynamicPropertyManager, a listener already registered under propName is
        // not added a second time.
        dpm.addChangeListener(propName, listener);
        return true;
    }

    public void setUseTrim(boolean useTrim) {
        this.useTrim = useTrim;
    }

    public void setPropertyPlaceholderConfigurer(PropertyPlaceholderConfigurer propertyPlaceholderConfigurer) {
        this.propertyPlaceholderConfigurer = propertyPlaceholderConfigurer;
    }

    public DynamicPropertyManager getDynamicPropertyManager() {
        return dynamicPropertyManager;
    }

    public void setDynamicPropertyManager(DynamicPropertyManager dynamicPropertyManager) {
        this.dynamicPropertyManager = dynamicPropertyManager;
    }

}
