// Stand-in for the help desk's MDM link: the MDM server's "customers" API answered from customers kept
// in memory. requestMDM answers {statusCode, responseBody}; method 0 lists (GET), 1 adds (POST).
package com.calvodex.servicedesk.integrations.mdmp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class MDMSDPUtil {

    private static final MDMSDPUtil INSTANCE = new MDMSDPUtil();
    private static final Map<String, JSONObject> CUSTOMERS = new LinkedHashMap<>();

    public static MDMSDPUtil getInstance() {
        return INSTANCE;
    }

    public JSONObject requestMDM(String api, JSONObject params, int method) {
        JSONObject response = new JSONObject();
        synchronized (CUSTOMERS) {
            if (!"customers".equals(api) || method < 0 || method > 1) {
                return response.put("statusCode", 404).put("responseBody", new JSONObject().put("error", "No such API").toString());
            }
            if (method == 0) {
                return response.put("statusCode", 200).put("responseBody", new JSONObject().put("customers", CUSTOMERS.values()).toString());
            }
            String name = params.optString("CUSTOMER_NAME");
            if (name.isEmpty() || CUSTOMERS.containsKey(name.toLowerCase())) {
                return response.put("statusCode", 409).put("responseBody", new JSONObject().put("error", "The customer name is missing or taken").toString());
            }
            JSONObject customer = new JSONObject().put("customer_id", CUSTOMERS.size() + 1L).put("customer_name", name)
                    .put("customer_email", params.optString("CUSTOMER_EMAIL")).put("no_of_devices", params.optInt("NO_OF_DEVICES"));
            CUSTOMERS.put(name.toLowerCase(), customer);
            return response.put("statusCode", 201).put("responseBody", customer.toString());
        }
    }
}
