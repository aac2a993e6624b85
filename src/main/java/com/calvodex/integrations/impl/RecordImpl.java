/*
 * Keeps a record's fields in a HashMap, so field order is not preserved; getMap returns the live
 * map, so changes made through it change the record.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.Record;

import java.util.HashMap;
import java.util.Map;

/**
 * A record backed by a map of field name to value.
 */
public class RecordImpl implements Record
{
	private HashMap<String, String> map = new HashMap<String, String>();

	public void put(String key, String value) {
		map.put(key, value);
	}

	public void putAll(Map<String, String> values) {
		map.putAll(values);
	}

	public HashMap<String, String> getMap() {
		return map;
	}

	public String getValue(String key) {
		return map.get(key);
	}

	public String toString() {
		return map.toString();
	}
}
