package com.calvodex.integrations;

import com.calvodex.integrations.IntegrationConstants.AUTHTYPE;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A product as described by the "product" object of its integration.json. Params are
 * Type -> (Name -> Value) with secrets decoded. MSP is the help desk's own, default product.
 */
public class Product
{
	private String name = null;
	private String displayName = null;
	private AUTHTYPE authType = null;
	private HashMap params = null;
	private LinkedHashMap<String, Module> modules = new LinkedHashMap<String, Module>();

	Product(JSONObject json) throws Exception {
		this.name = json.getString("Name");
		this.displayName = json.optString("Display Name", name);
		this.authType = AUTHTYPE.valueOf(json.optString("AuthType", AUTHTYPE.DEFAULT.toString()));
		this.params = DataClass.readTypedParams(json.optJSONArray("params"));
		JSONArray arr = json.optJSONArray("modules");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			Module module = new Module(arr.getJSONObject(i).getJSONObject("module"));
			modules.put(module.getName(), module);
		}
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public AUTHTYPE getAuthType() {
		return authType;
	}

	public HashMap getParams() {
		return params;
	}

	/**
	 * Null when the product has no module of that name.
	 */
	public Module getModule(String moduleName) {
		return modules.get(moduleName);
	}

	public boolean isDefaultProduct() {
		return "MSP".equals(name);
	}
}
