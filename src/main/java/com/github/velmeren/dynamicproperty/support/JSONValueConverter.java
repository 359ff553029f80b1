/*
 * Converts a configuration string into a value of the requested class. Blank text becomes null,
 * primitive and wrapper types are parsed with their own valueOf methods, String is returned
 * unchanged, and any other class is parsed as JSON by fastjson.
 */
package com.github.velmeren.dynamicproperty.support;

import com.alibaba.fastjson.JSON;
import com.github.velmeren.dynamicproperty.ValueConverter;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;

public class JSONValueConverter implements ValueConverter{

	@SuppressWarnings("unchecked")
	@Override
	public <T> T convert(String text, Class<T> clazz) {
		if ( StringUtils.isBlank(text) ) {
			return null ;
		}
		
		T result = null ;
		// This branch covers both int.class and Integer.class. A primitive type that matches no
		// branch below, such as void.class, leaves result null.
		if ( ClassUtils.isPrimitiveOrWrapper(clazz) ) {
			if ( Boolean.class == clazz || boolean.class == clazz ) {
				// Any text other than a case-insensitive "true" gives false rather than an error.
				result = (T) Boolean.valueOf(text) ;
			}else if ( Byte.class == clazz || byte.class == clazz ) {
				result = (T) Byte.valueOf(text) ;
			}else if ( Character.class == clazz || char.class == clazz ) {
				result = (T) Character.valueOf(text.charAt(0)) ;
			}else if ( Short.class == clazz || short.class == clazz ) {
				result = (T) Short.valueOf(text) ;
			}else if ( Integer.class == clazz || int.class == clazz ) {
				// Text that is not a number, such as "4x", throws NumberFormatException to the
				// caller.
				result = (T) Integer.valueOf(text) ;
			}else if ( Long.class == clazz || long.class == clazz ) {
				result = (T) Long.valueOf(text) ;
			}else if ( Double.class == clazz || double.class == clazz ) {
				result = (T) Double.valueOf(text) ;
			}else if ( Float.class == clazz || float.class == clazz ) {
				result = (T) Float.valueOf(text) ;
			}
		}else {
			if ( String.class.equals(clazz) ) {
				result = (T) text ;
			}else {
				result = JSON.parseObject(text, clazz) ;
			}
		}
		return result ;
	}
	
}
