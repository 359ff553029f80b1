/*
 * Before each bean's init callbacks run, finds its fields annotated with DynamicValue, sets them
 * from GlobalVars converted to the field's type, and registers a listener that rewrites the field
 * when the property is updated or deleted. globalVars and valueConverter must both be set, which
 * afterPropertiesSet asserts. The listener holds the bean only weakly and keeps the field's value
 * from processing time as its fallback.
 */
package com.github.velmeren.dynamicproperty.spring;

import com.github.velmeren.dynamicproperty.DynamicPropertiesException;
import com.github.velmeren.dynamicproperty.DynamicPropertyChangeListener;
import com.github.velmeren.dynamicproperty.ValueConverter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

public class DynamicValuePostProcessor implements BeanPostProcessor, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(DynamicValuePostProcessor.class);

    private GlobalVars globalVars;
    private ValueConverter valueConverter;

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(this.globalVars);
        Assert.notNull(this.valueConverter);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
            throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessBeforeInitialization(final Object bean, String beanName)
            throws BeansException {
        // The filter passed as the second argument limits the callback to annotated fields, so
        // dValue below is never null. doWithFields also visits fields declared in superclasses.
        ReflectionUtils.doWithFields(bean.getClass(), new ReflectionUtils.FieldCallback() {
            public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
                DynamicValue dValue = field.getAnnotation(DynamicValue.class);
                field.setAccessible(true);
                final String propName = dValue.value();
                String description = dValue.description();

                if (log.isTraceEnabled()) {
                    log.trace("DynamicValue: propName={}, description={}", propName, description);
                }

                // Captured before anything is written, this value is the fallback when conversion
                // returns null here, and later when an update is blank or the property is deleted.
                Object defaultValue = field.get(bean);
                String v = globalVars.getValue(propName);
                // A blank value leaves the field at its initializer value. The listener is
                // registered anyway, so a property that appears later still reaches the field.
                if (StringUtils.isNotBlank(v)) {
                    Object value = valueConverter.convert(v, field.getType());
                    if (value == null) {
                        value = defaultValue;
                    }
                    field.set(bean, value);
                }
                DynamicPropertyChangeListener listener = new PropertyChangeListenerImpl(bean, field, defaultValue, valueConverter);
                // Returns false without registering when GlobalVars has no DynamicPropertyManager;
                // the field then keeps its startup value.
                GlobalVars.registDynamicPropertyListener(globalVars, propName, listener);
            }
        }, new ReflectionUtils.FieldFilter() {
            public boolean matches(Field field) {
                return field.isAnnotationPresent(DynamicValue.class);
            }
        });

        return bean;
    }

    public void setGlobalVars(GlobalVars globalVars) {
        this.globalVars = globalVars;
    }

    public void setValueConverter(ValueConverter valueConverter) {
        this.valueConverter = valueConverter;
    }

    private static class PropertyChangeListenerImpl implements DynamicPropertyChangeListener {
        private static final Logger log = LoggerFactory.getLogger(PropertyChangeListenerImpl.class);

        /**
         * Held weakly so that this listener, which the manager keeps, does not by itself keep the
         * bean reachable. Once the bean is collected, updates are skipped.
         */
        private final WeakReference<Object> beanRef;
        private final Field field;
        private final Object defaultValue;
        private final ValueConverter valueConverter;

        PropertyChangeListenerImpl(Object bean, Field field, Object defaultValue, ValueConverter valueConverter) {
            this.beanRef = new WeakReference<Object>(
                    com.github.velmeren.dynamicproperty.util.Assert.argumentNotNull(bean, "bean"));
            this.field = com.github.velmeren.dynamicproperty.util.Assert.argumentNotNull(field, "field");
            this.defaultValue = defaultValue;
            this.valueConverter = valueConverter;
        }

        @Override
        public void onUpdate(String value) {
            updateValue(value);
        }

        @Override
        public void onDelete(String value) {
            // Ignores the value passed in, so the field falls back to the default captured at
            // registration.
            updateValue(null);
        }

        private void updateValue(String value) {
            try {
                Object bean = beanRef.get();
                if (bean != null) {
                    Object oldValue = field.get(bean);
                    Object converted;
                    // Blank input, including the null passed by onDelete, restores defaultValue.
                    if (StringUtils.isNotBlank(value)) {
                        converted = valueConverter.convert(value, field.getType());
                    } else {
                        converted = defaultValue;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("update field value: field={}, from={}, to={}", field.getDeclaringClass().getName() + "." + field.getName(), oldValue, converted);
                    }
                    field.setAccessible(true);
                    field.set(bean, converted);
                }
            } catch (Exception e) {
                // Any reflection or conversion failure is rethrown unchecked, so it propagates out
                // of the manager's notification loop.
                throw new DynamicPropertiesException(String.format("Error set field %s on %s", field.getName(), field.getDeclaringClass()), e);
            }
        }
    }

}
