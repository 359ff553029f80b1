/*
 * Keeps a per-property registry of change listeners and an in-memory configuration cache, and
 * leaves subclasses to supply stored values through getDynamicValue. A subclass that watches its
 * store builds a WatchedUpdateResult and passes it to fireEvent. fireEvent hands the result and
 * the cache to DynamicPropertyUpdater, then notifies the listeners registered under each affected
 * key. Registering and removing listeners take the write lock, but notification reads the map
 * without it and iterates copy-on-write lists, so a listener can be added during a callback.
 */
package com.github.velmeren.dynamicproperty;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;

/**
 * 动态属性管理类基类
 * </p>
 * 负责上层业务逻辑 - 监听动态属性，并将变化同步到内存配置中。*/
public abstract class AbstractDynamicPropertyManager implements DynamicPropertyManager {


    /**
     * 读写锁。
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();


    /**
     * 属性变化监听器.
     */
    private ConcurrentMap<String, List<DynamicPropertyChangeListener>> propertyChangeListeners =
            new ConcurrentHashMap<String, List<DynamicPropertyChangeListener>>();


    /**
     * 配置对象。
     */
    private final MapConfiguration configuration = new MapConfiguration(new Properties());


    /**
     * Blank names and null listeners are ignored. The call putIfAbsent followed by a fresh get
     * makes sure the listener is appended to the list that actually ended up in the map.
     */
    @Override
    public void addChangeListener(String propName, DynamicPropertyChangeListener listener) {

        if (StringUtils.isBlank(propName)) return;
        if (listener == null) return;

        try {

            lock.writeLock().lock();

            List<DynamicPropertyChangeListener> listeners =
                    propertyChangeListeners.get(propName);
            if (listeners == null) {

                propertyChangeListeners.putIfAbsent(propName,
                        new CopyOnWriteArrayList<DynamicPropertyChangeListener>());

                listeners = propertyChangeListeners.get(propName);

            }

            // contains compares with equals, so registering the same listener twice under one name
            // still notifies it only once per event.
            if (!listeners.contains(listener))
                listeners.add(listener);

        } finally {
            lock.writeLock().unlock();
        }

    }


    @Override
    public void removeChangeListener(String propName, DynamicPropertyChangeListener listener) {

        if (listener == null) return;

        try {
            lock.writeLock().lock();

            List<DynamicPropertyChangeListener> listeners =
                    propertyChangeListeners.get(propName);
            // An emptied list stays in the map; both notification paths skip empty lists.
            if (listeners != null)
                listeners.remove(listener);

        } finally {
            lock.writeLock().unlock();
        }
    }


    /**
     * A full result treats every key in its snapshot as an update and never calls onDelete. An
     * incremental result merges added and changed keys into one set before notifying, then
     * notifies deleted keys. Example: added {a}, changed {a, b}, deleted {c} fires onUpdate once
     * for a and once for b, then onDelete for the listeners of c.
     */
    protected void fireEvent(WatchedUpdateResult updateResult) {

        // The cache is handed the result before any listener runs, and listeners then get their
        // values through getCurrentValue.
        DynamicPropertyUpdater.updateProperties(updateResult, configuration, false);

        if (!updateResult.isIncremental()) {

            //只针对新增属性进行处理

            Set<String> addProperties = new HashSet<String>();
            Map<String, Object> props = updateResult.getComplete();
            if (props != null) addProperties.addAll(props.keySet());
            if (addProperties.size() == 0) return;

            this.triggerUpdateListener(addProperties);

        } else {

            //针对新增、更新和删除的属性进行处理

            Set<String> updateProperties = new HashSet<String>();
            Map<String, Object> props;

            props = updateResult.getAdded();
            if (props != null) updateProperties.addAll(props.keySet());

            props = updateResult.getChanged();
            if (props != null) updateProperties.addAll(props.keySet());

            if (updateProperties.size() != 0) {
                this.triggerUpdateListener(updateProperties);
            }

            Set<String> deleteProperties = new HashSet<String>();

            props = updateResult.getDeleted();
            if (props != null)
                deleteProperties.addAll(props.keySet());

            if (deleteProperties.size() != 0) {
                for (String property : deleteProperties) {

                    List<DynamicPropertyChangeListener> listeners =
                            propertyChangeListeners.get(property);
                    if (listeners == null || listeners.size() == 0) continue;

                    // Each onDelete receives the value that getCurrentValue returns after the
                    // updater call.
                    for (DynamicPropertyChangeListener listener : listeners)
                        listener.onDelete(getCurrentValue(property));
                }
            }
        }
    }


    /**
     * fire event.
     *
     * @param properties the set of property name
     */
    protected void triggerUpdateListener(Set<String> properties) {

        // The value is read once per property and shared by all of its listeners. Properties with
        // no listeners are skipped without reading a value.
        for (String property : properties) {

            List<DynamicPropertyChangeListener> listeners =
                    propertyChangeListeners.get(property);
            if (listeners == null || listeners.size() == 0) continue;

            String value = getCurrentValue(property);

            for (DynamicPropertyChangeListener listener : listeners)
                listener.onUpdate(value);
        }
    }


    @Override
    public String getCurrentValue(String propName) {

        // On a cache miss, only a non-blank value from getDynamicValue is cached, so a blank
        // result is fetched from the subclass again on the next call.
        if (!this.configuration.containsKey(propName)) {

            String value = getDynamicValue(propName);
            if (StringUtils.isNotBlank(value))
                this.configuration.addProperty(propName, value);
        }

        return this.configuration.getString(propName);
    }


    /**
     * 从持久的数据中获取属性值.
     *
     * @param propName the name of property
     * @return value
     */
    protected abstract String getDynamicValue(String propName);


    /**
     * Returns the live map, so changes made through it do not take the lock used by
     * addChangeListener and removeChangeListener.
     */
    public ConcurrentMap<String, List<DynamicPropertyChangeListener>> getPropertyChangeListeners() {
        return propertyChangeListeners;
    }
}
