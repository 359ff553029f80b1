/*
 * Serves dynamic properties from a ZooKeeper configuration source through Archaius. Reads go
 * through DynamicPropertyFactory, and writes go straight to the source. addChangeListener attaches
 * one Archaius callback per property name. When Archaius reports a change, the callback wraps the
 * new value as an incremental update and hands it to the inherited fireEvent on a pooled thread.
 */
package com.github.velmeren.dynamicproperty.zk;

import com.github.velmeren.dynamicproperty.AbstractDynamicPropertyManager;
import com.github.velmeren.dynamicproperty.DynamicPropertyChangeListener;
import com.github.velmeren.dynamicproperty.WatchedUpdateResult;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.config.DynamicStringProperty;
import com.netflix.config.DynamicWatchedConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkDynamicPropertyManager extends AbstractDynamicPropertyManager{
	
	private static final Logger log = LoggerFactory.getLogger(ZkDynamicPropertyManager.class) ;

	private ConcurrentMap<String, DynamicStringProperty> dynamicProperties = new ConcurrentHashMap<>();
	private final ExecutorService threadExecutor  ; 
	private final ZkConfigurationSource zkConfigurationSource;
	private final DynamicPropertyFactory dynamicPropertyFactory ;
	
	public ZkDynamicPropertyManager(ZkConfigurationSource zkConfigurationSource) {
		DynamicWatchedConfiguration zkDynamicConfig = new DynamicWatchedConfiguration(zkConfigurationSource);
		// Installing this configuration globally makes the DynamicPropertyFactory lookups in this
		// class read from the ZooKeeper source.
		ConfigurationManager.install(zkDynamicConfig);
		
		// A cached pool starts a new thread when none is idle, so event delivery never runs on the
		// Archaius callback thread.
		threadExecutor = Executors.newCachedThreadPool() ; 
		
		this.zkConfigurationSource = zkConfigurationSource ;
		dynamicPropertyFactory = DynamicPropertyFactory.getInstance() ;
	}

	@Override
	public void updateValue(String propName, String updatedValue) {
			try {
				zkConfigurationSource.setProperty(propName, updatedValue);
			}catch(Exception e) {
				log.error(e.getMessage(),e) ;
			}
	}

	@Override
	public Map<String, Object> getAllProperties() {
		try {
			return zkConfigurationSource.getCurrentData();
		}catch(Exception e) {
			log.error(e.getMessage(),e) ;
		}
		// This is reached only when reading the source failed, so callers must handle null.
		return null ;
	}
	@Override
	protected String getDynamicValue(String propName) {
		// The null default means an absent property reads as null.
		return dynamicPropertyFactory.getStringProperty(propName, null).get();
	}
	@Override
	public synchronized void addChangeListener(final String propName, final DynamicPropertyChangeListener listener) {
		super.addChangeListener(propName, listener) ;

		// The parent is called first, so a blank name or a null listener still reaches it before
		// this check.
		if ( StringUtils.isBlank(propName) || listener == null) {
			return ;
		}

		// The method lock makes this check-then-put atomic. Two listeners on one name therefore
		// attach only one Archaius callback.
		if ( ! dynamicProperties.containsKey(propName)) {
			DynamicStringProperty dynamicProperty = dynamicPropertyFactory.getStringProperty(propName,  null);
			dynamicProperty.addCallback(new PropertyChangeCallback(propName, dynamicProperty, this));
			dynamicProperties.putIfAbsent(propName, dynamicProperty);
		}
	}
	public ExecutorService getThreadExecutor() {
		return threadExecutor;
	}
	private static class PropertyChangeCallback implements Runnable{
		
		private final String propName ;
		private final ZkDynamicPropertyManager dynamicPropertyManager ;
		private final DynamicStringProperty dynamicProperty ;
		
		public PropertyChangeCallback(String propName, DynamicStringProperty dynamicProperty, ZkDynamicPropertyManager dynamicPropertyManager) {
			this.propName = propName ;
			this.dynamicPropertyManager = dynamicPropertyManager ;
			this.dynamicProperty = dynamicProperty ;
		}

		@Override
		public void run() {
			// The value is read when the callback runs. A removed property reads as null and is
			// still reported in the added map.
			final String dValue = dynamicProperty.get();
			if ( log.isDebugEnabled() ) {
				log.debug("dynamic property change: key={}, value={}", propName, dValue) ;
			}
			final Map<String, Object> added = new HashMap<>();
			added.put(propName, dValue) ;
			final WatchedUpdateResult updateResult = WatchedUpdateResult.createIncremental(added, null, null);
			// Submitting to the pool returns control to Archaius at once. The Future is discarded,
			// so an exception from fireEvent is not seen here.
			dynamicPropertyManager.getThreadExecutor().submit(new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					dynamicPropertyManager.fireEvent(updateResult);
					return Boolean.TRUE;
				}
			}) ;
		}
		
	}
	
}
