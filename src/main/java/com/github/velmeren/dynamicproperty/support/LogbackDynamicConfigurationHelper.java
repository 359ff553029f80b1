/*
 * Sets Logback logger levels at runtime from the dynamic property logback.loggers. Once globalVars
 * is injected, afterPropertiesSet registers a listener that reapplies the property on every
 * update. It then applies the current value once, so levels are set before any change arrives.
 * Deleting the property leaves the last levels in place.
 */
package com.github.velmeren.dynamicproperty.support;

import ch.qos.logback.classic.Level;

import com.github.velmeren.dynamicproperty.DynamicPropertyChangeListener;
import com.github.velmeren.dynamicproperty.spring.GlobalVars;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class LogbackDynamicConfigurationHelper implements InitializingBean{

	private static final Logger log = LoggerFactory
			.getLogger(LogbackDynamicConfigurationHelper.class);
	public static final String LOGBACK_LOGGERS = "logback.loggers" ;
	
	private GlobalVars globalVars ;
	@Override
	public void afterPropertiesSet() {
		GlobalVars.registDynamicPropertyListener(globalVars, LOGBACK_LOGGERS, new DynamicPropertyChangeListener() {
			
			@Override
			public void onUpdate(String value) {
				updateLogger(value) ;
			}
			
			@Override
			public void onDelete(String value) {
			}
		}) ;
		
		updateLogger(globalVars.getValue(LOGBACK_LOGGERS)) ;
	}
	
	// each line has the form "loggerName=LEVEL"
	public void updateLogger(String value) {
		if ( log.isTraceEnabled() ) {
			log.trace("dynamic config logback: value={}", value) ;
		}
		// Null or empty input produces no lines, so no level changes.
		String[] loggers = StringUtils.split(value,"\n") ;
		if ( loggers != null && loggers.length != 0 ) {
			for (String one : loggers) {
				// Each separator character splits and adjacent ones merge. "com.foo=WARN" gives
				// two parts, while "a=b=c" gives three and is skipped.
				String[] parts = StringUtils.split(one,"=") ;
				if (parts != null && parts.length == 2) {
					try {
						ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(parts[0].trim()) ;
						// An unknown level name falls back to DEBUG. A failure here skips only
						// this line.
						logger.setLevel(Level.toLevel(parts[1].trim()));
					}catch(Exception e) { }
				}
			}
		}
	}
	
	public GlobalVars getGlobalVars() {
		return globalVars;
	}
	public void setGlobalVars(GlobalVars globalVars) {
		this.globalVars = globalVars;
	}
	
}
