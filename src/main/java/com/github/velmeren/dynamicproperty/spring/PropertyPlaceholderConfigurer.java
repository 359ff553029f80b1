/*
 * Resolves ${...} placeholders in bean definitions as the Spring base class does, and also keeps
 * the properties and placeholder settings readable afterwards. processProperties stores the
 * properties before it delegates, so getProperties returns null until the bean factory has been
 * post-processed. The getters expose the inherited prefix, suffix, value separator, null value and
 * unresolvable flag, so that other code can parse placeholders the same way.
 */
package com.github.velmeren.dynamicproperty.spring;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * 占位符配置器：替换Bean定义中的${...}，并保留加载的属性，供GlobalVars读取。*/
public class PropertyPlaceholderConfigurer extends org.springframework.beans.factory.config.PropertyPlaceholderConfigurer {

    private Properties properties;

    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props)
            throws BeansException {
        this.properties = props;
        super.processProperties(beanFactory, props);
    }

    /**
     * 在本包中可调用，供GlobalVars解析占位符。
     */
    @Override
    protected String resolvePlaceholder(String placeholder, Properties props, int systemPropertiesMode) {
        return super.resolvePlaceholder(placeholder, props, systemPropertiesMode);
    }

    public Properties getProperties() {
        return properties;
    }

    public String getPlaceholderPrefix() {
        return placeholderPrefix;
    }

    public String getPlaceholderSuffix() {
        return placeholderSuffix;
    }

    public String getValueSeparator() {
        return valueSeparator;
    }

    public boolean getIgnoreUnresolvablePlaceholders() {
        return ignoreUnresolvablePlaceholders;
    }

    public String getNullValue() {
        return nullValue;
    }
}
