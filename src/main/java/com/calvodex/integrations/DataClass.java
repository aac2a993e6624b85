package com.calvodex.integrations;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "DataSource" or "DataReceiver" entry of a module: the class to load and its params,
 * Type -> (Name -> Value) with secrets decoded.
 */
public class DataClass
{
	private String className = null;
	private HashMap params = null;

	DataClass(JSONObject json) throws Exception {
		this.className = json.getString("class");
		this.params = readTypedParams(json.optJSONArray("params"));
	}

	public String getClassName() {
		return className;
	}

	public HashMap getParams() {
		return params;
	}

	/**
	 * Groups [{"Name","Value","Type"}] by Type. A param without a Type goes under "default".
	 */
	static HashMap readTypedParams(JSONArray params) throws Exception {
		HashMap<String, HashMap> typed = new HashMap<String, HashMap>();
		for (int i = 0; params != null && i < params.length(); i++) {
			JSONObject param = params.getJSONObject(i);
			String name = param.getString("Name");
			String type = param.optString("Type", IntegrationContext.DEFAULT);
			if (!typed.containsKey(type)) {
				typed.put(type, new HashMap());
			}
			typed.get(type).put(name, IntegrationUtil.decodeIfNeeded(name, param.optString("Value")));
		}
		return typed;
	}
}
