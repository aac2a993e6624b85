package com.calvodex.integrations;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

public class SalesForceIntegrationUtil extends IntegrationUtil {

	private static Logger logger=Logger.getLogger(SalesForceIntegrationUtil.class.getName());

	private static final String PRODUCT = "SalesForceCRM";

	private static final String QUERY_PATH = "/services/data/v58.0/query";

	/**
	 * Gets an access token with the username-password grant; the password sent is the stored
	 * password followed by the security token. Saves the Authorization header and points the
	 * Account and Requester sources at the query API of the instance the answer names.
	 */
	public static void accessTokenGeneratorSalesForce() throws Exception {

		logger.info("inside to generate Authorization for SalesForceCRM.");
		PostMethod post = new PostMethod("https://login.salesforce.com/services/oauth2/token");
		post.setParameter("grant_type", "password");
		post.setParameter("client_id", getParam(PRODUCT, "consumer_key"));
		post.setParameter("client_secret", getParam(PRODUCT, "consumer_secret"));
		post.setParameter("username", getParam(PRODUCT, "usernameSF"));
		post.setParameter("password", getParam(PRODUCT, "passwordSF") + getParam(PRODUCT, "accesstokenSF"));

		HttpClient httpclient = new HttpClient();
		int statusCode = httpclient.executeMethod(post);
		String resp = post.getResponseBodyAsString();

		// Any status other than 200 aborts before anything is saved.
		if(statusCode!=200) {
			throw new Exception("Failed to generate Access Token. Response: " + resp);
		}

		JSONObject authResponse = new JSONObject(resp);
		saveParam(PRODUCT, "Authorization", "Bearer " + authResponse.getString("access_token"));

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("URL", authResponse.getString("instance_url") + QUERY_PATH);
		updateDataSourceParam(PRODUCT, "Account", param);
		updateDataSourceParam(PRODUCT, "Requester", param);

		logger.info("Authorization for SalesForceCRM is success.");
	}

	/**
	 * Name of the connected organization, asked through the query API the Account source uses.
	 * Null when it cannot be read.
	 */
	public static String getSalesForceOrgName() {
		String orgName = null;
		try {
			GetMethod get = new GetMethod(getDataSourceParam(PRODUCT, "Account", "URL"));
			get.setQueryString(new NameValuePair[] { new NameValuePair("q", "SELECT Name FROM Organization") });
			get.setRequestHeader("Authorization", getParam(PRODUCT, "Authorization"));
			get.setRequestHeader("Accept", "application/json");
			HttpClient client = new HttpClient();
			if (client.executeMethod(get) == 200) {
				JSONObject resp = new JSONObject(get.getResponseBodyAsString());
				orgName = resp.getJSONArray("records").getJSONObject(0).getString("Name");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to read the SalesForceCRM organization name", e);
		}
		return orgName;
	}

	/**
	 * Rebuilds the module source's query ("q") to select the primary key and the mapped fields.
	 * The FROM part of the stored query, and any condition after it, is kept.
	 */
	public static void constructQuery(Properties confProps, String module) throws Exception {
		String query = getDataSourceParam(PRODUCT, module, "q");
		LinkedHashSet<String> fields = new LinkedHashSet<String>();
		fields.add(getDataSourceParam(PRODUCT, module, "primaryKeyID"));
		for (String mspField : confProps.stringPropertyNames()) {
			String field = confProps.getProperty(mspField);
			if (!field.isEmpty()) {
				fields.add(field);
			}
		}
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("q", "SELECT " + String.join(", ", fields) + query.substring(query.toUpperCase().indexOf(" FROM ")));
		updateDataSourceParam(PRODUCT, module, param);
		logger.log(Level.INFO, "SalesForceCRM {0} query is {1}", new Object[] { module, param.get("q") });
	}
}
