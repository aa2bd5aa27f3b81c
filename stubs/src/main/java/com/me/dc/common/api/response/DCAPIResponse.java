/* Stand-in for the host's REST error-response builder (the host server is not available). */
package com.me.dc.common.api.response;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCAPIResponse {

    private DCAPIResponse() {
    }

    /** A JSON error response: {"error_code": code, "error_description": msgKey, "args": [...]}. */
    public static Response dcErrorResponse(Response.Status status, long code, String msgKey, String[] args) {
        JSONObject body = new JSONObject();
        body.put("error_code", code);
        body.put("error_description", msgKey);
        body.put("args", new JSONArray(args == null ? new String[0] : args));
        return Response.status(status).entity(body.toString()).type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
