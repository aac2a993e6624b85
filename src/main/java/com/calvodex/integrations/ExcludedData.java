package com.calvodex.integrations;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * What the exclusion lists keep of a record: its primary key value, its unique-key map (the field
 * named by the source's "uniqueKey" default param, else the primary key, to its value) and why it
 * was excluded.
 */
public class ExcludedData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String primaryKeyValue = null;
	private LinkedHashMap<String, String> uniqueKeyMap = new LinkedHashMap<String, String>();
	private String description = null;

	public ExcludedData(Record rec, IntegrationContext srcContext, String description) {
		HashMap defaultMap = srcContext.getParams(IntegrationContext.DEFAULT);
		String primaryKeyID = (String) defaultMap.get("primaryKeyID");
		this.primaryKeyValue = rec.getValue(primaryKeyID);
		String uniqueKey = defaultMap.containsKey("uniqueKey") ? defaultMap.get("uniqueKey").toString() : primaryKeyID;
		String value = rec.getValue(uniqueKey);
		if (value != null) {
			uniqueKeyMap.put(uniqueKey, value);
		}
		this.description = description;
	}

	public String getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public HashMap getUniqueKeyMap() {
		return uniqueKeyMap;
	}
}
