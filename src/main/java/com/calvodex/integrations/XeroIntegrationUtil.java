/*
 * Completes the OAuth authorization-code flow against Xero's identity endpoint, then finds the
 * organization the app is connected to. Results are saved under "Xero" through saveParam.
 * accessTokenGeneratorXero must run first, because getTenants sends the Authorization value it
 * stores.
 */
package com.calvodex.integrations;

import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

public class XeroIntegrationUtil extends IntegrationUtil {

	private static Logger logger=Logger.getLogger(XeroIntegrationUtil.class.getName());

	public static void accessTokenGeneratorXero(String grantCode) throws Exception {

		logger.info("inside to generate Authorization for Xero.");
		String clientId = getParam("Xero", "consumer_key");
		String clientSecret = getParam("Xero", "consumer_secret");
		String redirectURI = getParam("Xero", "redirect_uri");

		String tokenUrl = "https://identity.xero.com/connect/token";

		
		// The token request sends grant_type, code and redirect_uri as form parameters. Client
		// credentials go only in the Basic header.
		PostMethod post = new PostMethod(tokenUrl);
		post.setParameter("grant_type","authorization_code");
		post.setParameter("code",grantCode);
		post.setParameter("redirect_uri",redirectURI);
		
		// Client credentials go in an HTTP Basic header as base64 of "id:secret", with any
		// whitespace stripped.
		String auth = "Basic "+ Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes()).replaceAll("\\s+","");
		post.setRequestHeader("Authorization", auth);
		
		HttpClient httpclient = new HttpClient();
		
		int statusCode = httpclient.executeMethod(post);
		// The body is read before releaseConnection, which frees the connection. A non-200 status
		// puts the raw body in the thrown message.
		String resp = post.getResponseBodyAsString();
		post.releaseConnection();
				
		if(statusCode!=200) {
			throw new Exception("Failed to generate Access Token. Response: " + resp);
		}

		JSONObject authResponse = new JSONObject(resp);

		
		String accessToken = authResponse.getString("access_token");
		String refreshToken = authResponse.getString("refresh_token");
		Long expires_in = authResponse.getLong("expires_in");
		Object bearerObj = getParam("Xero", "bearer");
		// Uses a configured "bearer" prefix if one is present, otherwise "Bearer"; the saved
		// Authorization looks like "Bearer <token>".
		String bearer = bearerObj==null?"Bearer": bearerObj.toString();
		
		saveParam("Xero", "Authorization", bearer + " "+ accessToken);
		saveParam("Xero", "refresh_token", refreshToken);
		// Converts a lifetime in seconds to an absolute epoch-millisecond time. For example,
		// expires_in 1800 gives now + 1,800,000.
		saveParam("Xero", "expires_at",String.valueOf(System.currentTimeMillis() + expires_in * 1000));
		saveParam("Xero", "refreshURL", "https://identity.xero.com/connect/token");

		logger.info("Authorization for Xero is success.");
	}
	public static void getTenants() throws Exception
	{
		logger.info("inside getTenants for Xero.");
		
		String authorization = getParam("Xero", "Authorization");
		
		String tenantUrl = "https://api.xero.com/connections";
		
		GetMethod get = new GetMethod(tenantUrl);
		
		get.setRequestHeader("Authorization", authorization);
		
		HttpClient httpclient = new HttpClient();
		int statusCode = httpclient.executeMethod(get);
		String resp = get.getResponseBodyAsString();
		get.releaseConnection();
		if(statusCode!=200) {
			throw new Exception("Failed to get the connected organizations. Response: " + resp);
		}
		JSONArray respArray = new JSONArray(resp);
		// More than one connection is an error. An empty array makes getJSONObject(0) throw, so
		// only exactly one connection gets through.
		if(respArray.length()>1)
			throw new Exception("The application is connected to more than one organization. Please connect it to one organization and try again.You can disconnect by going to Connected apps (https://apps.xero.com/connectedapps) in your Xero settings.");
		
		JSONObject tenantResp = respArray.getJSONObject(0);
		
		String tenantId = tenantResp.getString("tenantId");
		
		saveParam("Xero", "Xero-tenant-id", tenantId);
	}
}
