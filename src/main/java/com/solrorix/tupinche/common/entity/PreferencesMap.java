/*
 * HashMap of preference values with typed getters that fall back to false or an empty string when
 * a key is absent or null. The putters return the map so calls can be chained.
 */
package com.solrorix.tupinche.common.entity;

import java.util.HashMap;

public class PreferencesMap extends HashMap<String, Object> {
	public Boolean getBoolean(String key) {
		Object object = super.get(key);
		if (object == null) {
			return false;
		} else {
			// Parses the value's text, so "TRUE" gives true and "yes" gives false.
			return Boolean.parseBoolean(object.toString());
		}
	}
	
	public PreferencesMap putBoolean(String key, boolean value) {
		Boolean object = new Boolean(value);
		super.put(key, object);
		return this;
	}
	
	public String getString(String key) {
		Object object = super.get(key);
		if (object == null) {
			return "";
		} else {
			return object.toString();
		}
	}
	
	public PreferencesMap putString(String key, String value) {
		super.put(key, value);
		return this;
	}
}
