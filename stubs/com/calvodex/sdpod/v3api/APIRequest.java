// Stand-in for one call of the help desk's API: er holds the call's answer.
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

public class APIRequest {

    public final EntityResponse er;

    public APIRequest(JSONObject result) {
        er = new EntityResponse(result);
    }

    public static class EntityResponse {

        private final JSONObject result;

        EntityResponse(JSONObject result) {
            this.result = result;
        }

        /**
         * The answer: response_status {status, messages} and, on success, the entity.
         */
        public JSONObject getResultJSON(EntityOperation operation) {
            return result;
        }
    }
}
