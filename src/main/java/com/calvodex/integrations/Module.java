package com.calvodex.integrations;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One module of a product: its flat params (Name -> Value, plus the dynamic params of a run), its
 * data source or receiver, and the times of the current run.
 */
public class Module
{
	private String name = null;
	private boolean enabled = false;
	private String logLevel = null;
	private HashMap params = new HashMap();
	private DataClass source = null;
	private DataClass receiver = null;

	private Long lastSyncTime = -1L;
	private Long syncStartTime = -1L;
	private boolean considerLastModifiedTime = true;

	Module(JSONObject json) throws Exception {
		this.name = json.getString("Name");
		this.enabled = Boolean.parseBoolean(json.optString("enabled"));
		this.logLevel = json.optString("LogLevel", null);
		JSONArray arr = json.optJSONArray("params");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject param = arr.getJSONObject(i);
			params.put(param.getString("Name"), param.optString("Value"));
		}
		if (json.has("DataSource")) {
			source = new DataClass(json.getJSONObject("DataSource"));
		}
		if (json.has("DataReceiver")) {
			receiver = new DataClass(json.getJSONObject("DataReceiver"));
		}
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public HashMap getParams() {
		return params;
	}

	public DataClass getSource() {
		return source;
	}

	public DataClass getReceiver() {
		return receiver;
	}

	public Long getLastSyncTime() {
		return lastSyncTime;
	}

	void setLastSyncTime(Long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public Long getSyncStartTime() {
		return syncStartTime;
	}

	void setSyncStartTime(Long syncStartTime) {
		this.syncStartTime = syncStartTime;
	}

	/**
	 * False for a one-off run with dynamic params: the run then neither reads its window from nor
	 * writes it to LastSyncTime.properties.
	 */
	public boolean getConsiderLastModifiedTime() {
		return considerLastModifiedTime;
	}

	void setConsiderLastModifiedTime(boolean considerLastModifiedTime) {
		this.considerLastModifiedTime = considerLastModifiedTime;
	}
}
