/*
 * Runs the OAuth authorization-code exchange for a Zoho-hosted product, using stored client
 * credentials, domain suffix and grant code, and saves the token values under that product. It
 * then rewrites the data-source URLs for each module of that product. ZohoCRM URLs come from the
 * returned api_domain; ZohoBooks and ZohoInvoice URLs come from the stored domain.
 */
package com.calvodex.integrations;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZohoCRMIntegrationUtil extends IntegrationUtil{

	/**
	 * Created eagerly when the class loads; getInstance returns this single shared instance.
	 */
	private static ZohoCRMIntegrationUtil integUtil = new ZohoCRMIntegrationUtil();

	public static ZohoCRMIntegrationUtil getInstance()
	{
		return integUtil;
	}

	private static Logger logger=Logger.getLogger(ZohoCRMIntegrationUtil.class.getName());

	public static void accessTokenGenerator(String product) throws Exception
	{

		logger.info("Generating Auth Token for "+product);

		String clientId = getParam(product, "consumer_key");
		String clientSecret = getParam(product, "consumer_secret");
		String domain = getParam(product, "domainCRM");
		String grantCode = getParam(product, "grantCodeCRM");


		String environment  = "https://accounts.zoho."+domain;
		String redirectURI  = "http://localhost:8080/servlet/DebugServlet";

		String tokenUrl = environment +"/oauth/v2/token";

		// All token parameters travel in the query string of the POST, concatenated as they are,
		// with a fixed redirect URI.
		String content = "grant_type=authorization_code&client_id="+clientId+"&client_secret="+clientSecret+"&redirect_uri="+redirectURI+"&code="+grantCode;
		tokenUrl = tokenUrl+"?"+content;
		HttpURLConnection urlConnection = getHttpURLConnection("POST", tokenUrl, "application/json");

		urlConnection.connect();
		String response = getResponseBodyAsString(urlConnection);

		// A response without the text "access_token" is treated as failure before any JSON
		// parsing.
		if(response.indexOf("access_token")==-1) {
			throw new Exception("Failed to generate Access Token. Try regenerating Authorization Code.");
		}

		JSONObject authResponse = new JSONObject(response);

		String accessToken = authResponse.getString("access_token");
		String refreshToken = authResponse.getString("refresh_token");
		Long expires_in = authResponse.getLong("expires_in");
		Object bearerObj = getParam(product, "bearer");
		String bearer = bearerObj==null?"Bearer": bearerObj.toString();
		String instanceUrl = authResponse.getString("api_domain");

		saveParam(product, "Authorization", bearer + " "+ accessToken);
		saveParam(product, "refresh_token", refreshToken);
		saveParam(product, "expires_at",String.valueOf(System.currentTimeMillis() + (expires_in*1000)));
		saveParam(product, "refreshURL", "https://accounts.zoho."+domain+"/oauth/v2/token");

		// One map is reused: its URL entry is replaced before each update call. For other product
		// names only the token values are saved.
		HashMap<String, String> param = new HashMap<String, String>();

		if ("ZohoCRM".equals(product)) {

			param.put("URL", instanceUrl + "/crm/v2/Accounts");
			updateDataSourceParam(product, "Account", param);
			param.put("URL", instanceUrl + "/crm/v2/Contacts");
			updateDataSourceParam(product, "Requester", param);
			param.put("URL", instanceUrl + "/crm/v2/Products");
			updateDataSourceParam(product, "Product", param);
			param.put("URL", instanceUrl + "/crm/v2/Sales_Orders");
			updateDataSourceParam(product, "SalesOrders", param);

		} else if ("ZohoBooks".equals(product) || "ZohoInvoice".equals(product)) {
			String url = "https://books.zoho.";
			if ("ZohoInvoice".equals(product)) {
				url = "https://invoice.zoho.";
			}
			param.put("URL", url + domain + "/api/v3/contacts");
			updateDataSourceParam(product, "Account", param);
			param.put("URL", url + domain + "/api/v3/contacts/contactpersons");
			updateDataSourceParam(product, "Requester", param);
			param.put("URL", url + domain + "/api/v3/invoices");
			// WorkLog is updated as a "DataReceiver" rather than through the data-source call used
			// above.
			updateDataSourceorReceiverParam(product, "WorkLog", param, "DataReceiver");
		}

		logger.info("Authorization for Zoho CRM is success.");
	}
}
