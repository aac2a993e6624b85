package com.calvodex.integrations;

import java.util.HashMap;

/**
 * One record passed from a data source to a data receiver: field name to value.
 */
public interface Record
{
	public String getValue(String key);

	public HashMap<String, String> getMap();
}
