/*
 * Holds a helper that fetches QuickBooks company info with a GET signed by OAuth 1; the servlet
 * adds no request handling of its own.
 */
package com.calvodex.integrations.servlet;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

public class AccessTokenServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(AccessTokenServlet.class.getName());

	/**
	 * QuickBooks company info of realm_id, signed with the OAuth 1 keys. base_url is the API host,
	 * as in the QBOnline params. Returns the JSON body.
	 */
	public static String getCompanyInfo(String base_url, String consumer_key, String consumer_secret, String access_token, String access_token_secret, String realm_id) throws Exception {
		logger.info("Retreiving companyinfo");
		HttpURLConnection urlConnection = (HttpURLConnection) new URL("https://" + base_url + "/v3/company/" + realm_id + "/companyinfo/" + realm_id).openConnection();
		urlConnection.setRequestMethod("GET");
		urlConnection.setRequestProperty("Accept", "application/json");
		OAuthConsumer oauthconsumer = new DefaultOAuthConsumer(consumer_key, consumer_secret);
		oauthconsumer.setTokenWithSecret(access_token, access_token_secret);
		// Signing must come after the method and headers are set and before connect, because it
		// adds the Authorization header to the unsent request.
		oauthconsumer.sign(urlConnection);
		urlConnection.connect();
		logger.log(Level.INFO, "Status code {0}", new Object[] { urlConnection.getResponseCode() });
		// An error status of 400 or above makes getInputStream throw an IOException instead of
		// returning the error body.
		return new String(urlConnection.getInputStream().readAllBytes(), "UTF-8");
	}
}
