// Stand-in for the help desk's API entry point, for the "user" entity: users are UserDefinition rows
// of the in-memory store, one column per input key in upper case (NAME, EMAIL_ID, LOGIN_NAME, ...),
// DEPTID for "department" and ACCOUNTID for "account" ({"id": ...}); without an account the user
// belongs to the account of its department's site. The password is not kept.
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtil {

    static {
        MemoryStore.registerIdColumn("UserDefinition", "USERID");
    }

    /**
     * Adds the user, or updates user id, from input. The arguments after input are the options and
     * flags the caller passes (the acting user among them); this stand-in does not use them. A user
     * needs a name; updating one that is not there fails.
     */
    public static APIRequest invokeAPICall(String entity, Long id, EntityOperation operation, JSONObject input, Object option1, Object option2, Object option3,
            boolean flag1, boolean flag2, boolean flag3, Long actingUserId, boolean flag4, Object option4, boolean flag5) throws Exception {
        if (!"user".equals(entity) || (operation != EntityOperation.ADD && operation != EntityOperation.UPDATE)) {
            throw new Exception("Unsupported API call: " + operation + " " + entity);
        }
        MemoryStore store = MemoryStore.getInstance();
        Row user = null;
        synchronized (store) {
            if (operation == EntityOperation.ADD) {
                if (!input.optString("name").isEmpty()) {
                    user = new Row("UserDefinition");
                    save(user, input);
                    store.addRow(user);
                }
            } else {
                for (Row row : store.getRows("UserDefinition")) {
                    if (id != null && id.equals(row.get("USERID"))) {
                        save(row, input);
                        user = row;
                    }
                }
            }
        }
        JSONObject result = new JSONObject();
        if (user == null) {
            String message = operation == EntityOperation.ADD ? "The user's name is missing" : "No user with id " + id;
            result.put("response_status", new JSONObject().put("status", "failed").put("messages", new JSONArray().put(new JSONObject().put("message", message))));
        } else {
            result.put("response_status", new JSONObject().put("status", "success"));
            result.put("user", new JSONObject().put("id", user.get("USERID")).put("name", user.get("NAME")));
        }
        return new APIRequest(result);
    }

    private static void save(Row user, JSONObject input) {
        for (String key : input.keySet()) {
            Object value = input.get(key);
            if (value instanceof JSONObject) {
                value = Long.valueOf(((JSONObject) value).getString("id"));
            }
            if (!"password".equals(key)) {
                user.set("department".equals(key) ? "DEPTID" : "account".equals(key) ? "ACCOUNTID" : key.toUpperCase(), value == JSONObject.NULL ? null : value);
            }
        }
        if (!input.has("account") && input.has("department")) {
            DBUtilities db = DBUtilities.getInstance();
            Object siteId = db.getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), user.get("DEPTID"), 0), "SITEID");
            user.set("ACCOUNTID", db.getResultObject("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, 0), "ACCOUNTID"));
        }
    }
}
