/*
 * Builds one HTTP request from the integration's configuration, sends it, and returns the response
 * body as a string while keeping the status code and response stream. initialize reads the
 * "parameters", "headers" and "default" groups from the IntegrationContext into the url, method,
 * parameter and header fields. sendRequest then picks a path by the product's auth type: a
 * commons-httpclient request, or an HttpURLConnection signed by a signpost OAuthConsumer, with an
 * OAuth2 token refresh first. Values pass through getParsedValue, which fills placeholders such as
 * $from or $lastSyncTime from the batch fields, so those fields must be set before values are
 * parsed. A static switch can count requests per product and module in a properties file.
 */
package com.calvodex.integrations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.calvodex.integrations.IntegrationConstants.HttpRequestMethods;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.signature.RsaSha1MessageSigner;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.util.URIUtil;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

/**
 * This class is used to handle different http requests
 */

public class HttpRequestResponseHandler {

	/**
	 * Target endpoint; initialize appends the configured api_name to the base URL.
	 */
	private String url = null;
	/**
	 * Null until setMethod runs; getMethod and the OAuth path read it, so initialize or setMethod
	 * must come first.
	 */
	private HttpRequestMethods method = null;
	private Map<String,String> parameters = null;
	private Map<String,String> headers = null;
	/**
	 * Stored and returned only; the request paths here build bodies from parameters, not from this
	 * map.
	 */
	private Map<String,Object> body = null;
	private Map<String,Object> parserMap = null;
	
	
	/**
	 * Source of the configuration groups, product name, module name and auth type.
	 */
	protected IntegrationContext context = null;
	protected static final String QUESTION = "?";
	private static Logger logger = Logger.getLogger(HttpRequestResponseHandler.class.getName());
	
	/**
	 * Batch state used by getParsedValue; a negative start, end, size or number means unset, and a
	 * placeholder for an unset field parses to null.
	 */
	private boolean hasBatch = false;
	private Long batchStart = -1L;
	private Long batchEnd = -1L;
	private Long batchSize = -1L;
	private Long batchNumber = 0L;
	private Long lastSyncTime = -1L;
	/**
	 * Reset to -1 at each sendRequest and set from the response, so -1 means no response was
	 * received.
	 */
	protected int statusCode = -1;

	
	public HttpRequestResponseHandler(IntegrationContext context){
		this.context = context;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getMethod() {
		return method.toString();
	}
	
	/*sets the http request method corresponding to the method name passed*/
	public void setMethod(String method) {
		// Upper-cases the name before the enum lookup, e.g. "post" gives POST; a name with no
		// matching constant throws IllegalArgumentException.
		this.method = HttpRequestMethods.valueOf(method.toUpperCase());
	}
	
	public Map<String, String> getParameters() {
		return parameters;
	}
	
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
	
	/**
	 * Rewrites the given map in place, replacing each value with its parsed form; a value whose
	 * placeholder can't be filled keeps its raw text. Parsing happens once, here, so the batch
	 * fields must already hold the wanted values.
	 */
	public void setHeaders(Map<String, String> headers) throws Exception {
		Iterator<String> itr = headers.keySet().iterator();
		while(itr.hasNext()){
			String key = itr.next();
			String value = headers.get(key).toString();
			value = getParsedValue(value);
			if(value != null){
				headers.put(key,value);
			}
		}
		this.headers = headers;
	}

	public Map<String, Object> getBody() {
		return body;
	}

	public void setBody(Map<String, Object> body) {
		this.body = body;
	}

	public boolean hasBatch() {
		return hasBatch;
	}

	public Long getBatchStart() {
		return batchStart;
	}

	public void setBatchStart(Long batchStart) {
		this.batchStart = batchStart;
	}

	public Long getBatchEnd() {
		return batchEnd;
	}

	public void setBatchEnd(Long batchEnd) {
		this.batchEnd = batchEnd;
	}

	public Long getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(Long batchSize) {
		this.batchSize = batchSize;
	}

	public Long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(Long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Long getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(Long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
	/**
	 * Parameters are stored raw and parsed per request, but headers are parsed now by setHeaders,
	 * using the batch state at this moment.
	 */
	public void initialize() throws Exception{
		HashMap<String,String> myParams=this.context.getParams("parameters");
		setParameters(myParams);
		HashMap<String,String> myHeaders = this.context.getParams("headers");
		setHeaders(myHeaders);
		HashMap<String,String> defaultMap = this.context.getParams("default");
		String targetURL = defaultMap.get("URL");
		String method = defaultMap.get("method");
		String api_name = defaultMap.get("api_name");
		if(api_name != null) {
			// Plain concatenation with no separator added, e.g. base "svc/" and api_name "items"
			// give "svc/items".
			targetURL = targetURL + api_name;
		}
		if(defaultMap.containsKey("hasBatch")){
			// Boolean.parseBoolean yields true only for "true" in any case; any other text sets
			// false.
			hasBatch = Boolean.parseBoolean(defaultMap.get("hasBatch").toString());
		}
		parserMap = new HashMap<String,Object>();
		setUrl(targetURL);
		setMethod(method);
	}
	
	/*generate a query string of name value pairs. Ex: name1=value1&name2=value2&name3=value3*/
	protected String getQueryStringForGet(Map<String,String> parameters,boolean encode) throws Exception{
		Iterator<String> itr = parameters.keySet().iterator();
		StringBuilder query = new StringBuilder();
		// Drops the previous response stream, so getResponseAsStream returns null until the new
		// response arrives.
		responseStream = null;
		while(itr.hasNext()){
			String paramKey = itr.next();
			String value = parameters.get(paramKey).toString();
			value = getParsedValue(value);
			if(value != null){
				if(query.length() > 0){
					query.append("&");
				}
				if(encode){
					// URLEncoder turns a space into "+" and escapes "&" and "=", so a value can't
					// break the pair structure.
					paramKey = URLEncoder.encode(paramKey, "UTF-8");
					value = URLEncoder.encode(value, "UTF-8");
				}
				query.append(paramKey).append("=").append(value);
			}
		}	
		return query.toString();
	}
	
	/**
	 * Values are used raw, without placeholder parsing, and a trailing "&" is kept.
	 * URIUtil.encodeQuery then escapes characters not allowed in a query, e.g. {a:"x y"} gives
	 * "a=x%20y&".
	 */
	protected String getRequestEntityForPut() throws Exception{
		String fdata = "";
		Iterator<String> itr = parameters.keySet().iterator();
		while(itr.hasNext()){
			String paramKey = itr.next();
			fdata = fdata + paramKey + "=" + parameters.get(paramKey) + "&";
		}
		return URIUtil.encodeQuery(fdata);
	}
	/**
	 * Unlike the GET builder, values are not placeholder-parsed, and a null value becomes the text
	 * "null" through String.valueOf.
	 */
	protected String getQueryStringForDelete() {
		String url = "";
		Iterator<String> itr = parameters.keySet().iterator();
		while(itr.hasNext()){
			String paramKey = itr.next();
			// The result keeps a trailing "&", names and values URL-encoded. For example, url + "?a=1&".
			url = url + URLEncoder.encode(paramKey, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(String.valueOf(parameters.get(paramKey)), StandardCharsets.UTF_8) + "&";
		}
		return url;
	}
	

	
	public String sendRequest() throws Exception {
		// Cleared first so a failed call never reports the status of an earlier request.
		statusCode = -1;
	    String response = null;
		// The switch has no default, so any other auth type returns null without sending anything.
		switch (context.getProduct().getAuthType()) {
	    case DEFAULT :
	        response = handleDefaultRequests();
	        break;
	    case OAUTH1 :
	         response = handleOAuthRequest();
			break;
		// The refreshed token is written into headers, and the OAuth path copies headers onto the
		// connection after signing. An Authorization header set there replaces the one added while
		// signing.
		case OAUTH2 : 
			//refresh the token if expired
			refreshToken();
			//connect to the remote endpoint
	        response = handleOAuthRequest();
			break;
		}
		return response;
	}
	
	/*handles requests for products using the default authentication type; credentials come from the configured headers.*/
	protected String handleDefaultRequests() throws Exception{
		HttpMethod httpMethod = null;
		String response;
		String url = getUrl();
		String method = getMethod();		
		// The method text comes from the enum name, so matching is by name, ignoring case.
		if(method.equalsIgnoreCase("get")){
			httpMethod = new GetMethod(url);
			if(parameters != null && !parameters.isEmpty()){
				((GetMethod)httpMethod).setQueryString(getQueryStringForGet(parameters,true));
			}
		}
		else if(method.equalsIgnoreCase("put")) {
			httpMethod = new PutMethod(url);
			if(parameters != null && !parameters.isEmpty()) {
				((PutMethod)httpMethod).setRequestEntity(new StringRequestEntity(getRequestEntityForPut()));
			}
		}
		else if(method.equalsIgnoreCase("delete")) {
			if(parameters != null && !parameters.isEmpty()) {
				// The DELETE query goes into the URL itself, ending with "&", e.g. url + "?id=7&".
				url = url + QUESTION + getQueryStringForDelete();
			}
			httpMethod = new DeleteMethod(url);
		}
		else if(method.equalsIgnoreCase("post")){
			httpMethod = new PostMethod(url);
			PostMethod post = (PostMethod)httpMethod;
			// POST values go out as form fields, raw and not placeholder-parsed; a null value is
			// sent as an empty string.
			if(parameters != null && !parameters.isEmpty()){
				Iterator itr = parameters.keySet().iterator();
				while(itr.hasNext()){
					Object paramKey = itr.next();
					Object paramValue = parameters.get(paramKey);
					post.setParameter(paramKey.toString(), (paramValue != null ? paramValue.toString() : ""));
				}
			}
		}
		// An unrecognized method leaves httpMethod null, so no request is sent and null is returned.
		if(httpMethod != null){
			if(headers != null && !headers.isEmpty()){
				Iterator itr = headers.keySet().iterator();
				while(itr.hasNext()){
					String headerKey = (String)itr.next();
					// Header values were already placeholder-parsed by setHeaders.
					httpMethod.setRequestHeader(headerKey,headers.get(headerKey).toString());
				}
			}
			HttpClient httpclient = new HttpClient();
			// Counted before executing, so requests that fail are counted too.
			logQueryCount();
			logBeforeRequesting(httpMethod.getURI().toString());
			statusCode = httpclient.executeMethod(httpMethod);
			// The body is read into a string before the connection is released.
			response = httpMethod.getResponseBodyAsString();
			responseStream = httpMethod.getResponseBodyAsStream();
			httpMethod.releaseConnection();
			logAfterRequesting(statusCode, response);
			return response;
		}
		return null;
	}
	
	/**
	 * GET and DELETE put the parsed, encoded parameters in the URL, adding "?" only when the query
	 * is non-empty. POST and PUT send the same encoded form as the body. Signing and headers must
	 * come before the body is written, since HttpURLConnection rejects header changes once the
	 * output stream is open.
	 */
	private String handleOAuthRequest() throws Exception{  
		String fullURL = url;
		HttpURLConnection urlConnection = null;
		String query ;
		if(method.equals(HttpRequestMethods.GET) || method.equals(HttpRequestMethods.DELETE)) {
			query = getQueryStringForGet(getParameters(),true);
			fullURL = query.equals("") ? url : url + "?" + query;
		}
		urlConnection = getHttpURLConnection(fullURL);
		if(method.equals(HttpRequestMethods.POST) || method.equals(HttpRequestMethods.PUT)) {
			// Must be set before getOutputStream, which handleRequestBody calls.
			urlConnection.setDoOutput(true);
		} 
		getOAuthConsumer().sign(urlConnection); //throws oauth exception
		setRequestHeaders(urlConnection,getHeaders()); //sets all the custom headers
		if(method.equals(HttpRequestMethods.POST) || method.equals(HttpRequestMethods.PUT)) {
			handleRequestBody(urlConnection);
		} 
		logQueryCount();
		return getResponseBodyAsString(urlConnection);
	}

	private void handleRequestBody(HttpURLConnection urlConnection) throws Exception {
		// Opening the output stream sends the request headers, so nothing may change them after
		// this.
		OutputStream out = urlConnection.getOutputStream();
		out.write(getRequestBody());
		out.flush();
	}

	private void setRequestHeaders(HttpURLConnection urlConnection, Map<String, String> headers) throws Exception{
		// Values are parsed again, so a placeholder left unfilled in setHeaders gets another
		// chance with the current batch state.
		for(Map.Entry<String, String> header : headers.entrySet()) {
			urlConnection.setRequestProperty(header.getKey(),getParsedValue(header.getValue()));
		}
	}

	/**
	 * Consumer key, secret, access token and token secret come from the product-scoped "oauth"
	 * group. Signpost's default HMAC-SHA1 signer is kept unless "signer" is exactly "SHA1withRSA",
	 * which switches to RSA-SHA1 with a key from getPrivateKey.
	 */
	private OAuthConsumer getOAuthConsumer() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		HashMap productOAuthParams=  this.context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(),"product") ;
		OAuthConsumer oauthconsumer = new DefaultOAuthConsumer((String)productOAuthParams.get(IntegrationConstants.OAUTHConstants.consumer_key.toString()), (String)productOAuthParams.get(IntegrationConstants.OAUTHConstants.consumer_secret.toString()));
		oauthconsumer.setTokenWithSecret((String)productOAuthParams.get(IntegrationConstants.OAUTHConstants.access_token.toString()), (String)productOAuthParams.get(IntegrationConstants.OAUTHConstants.access_token_secret.toString()));
		if(productOAuthParams.containsKey(IntegrationConstants.OAUTHConstants.signer.toString()) && productOAuthParams.get(IntegrationConstants.OAUTHConstants.signer.toString()).toString().equals("SHA1withRSA")){
			oauthconsumer.setMessageSigner(new RsaSha1MessageSigner(getPrivateKey(productOAuthParams)));
		}
		return oauthconsumer;
	}

	/**
	 * Loads a keystore of the configured type from "public_privatekey.pfx" in the product's folder
	 * under the plugin directory. The same configured password opens both the store and the key,
	 * which is looked up by the configured alias.
	 */
	private PrivateKey getPrivateKey(HashMap productOAuthParams) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException{
		KeyStore oauthKeyStore = KeyStore.getInstance(productOAuthParams.get(IntegrationConstants.OAUTHConstants.keystoretype.toString()).toString());
		InputStream oauthPKCS12Stream = new FileInputStream(new StringBuilder().append(IntegrationHandler.getInstance().getPluginDir()).append(File.separator).append(context.getProductName()).append(File.separator).append("public_privatekey.pfx").toString());
		oauthKeyStore.load(oauthPKCS12Stream,productOAuthParams.get(IntegrationConstants.OAUTHConstants.password.toString()).toString().toCharArray());
		oauthPKCS12Stream.close();
		Enumeration<String> e = oauthKeyStore.aliases();  
		while(e.hasMoreElements())  
		{  
			String alias = e.nextElement();
		} 
		// KeyStore.getKey returns null for an unknown alias, and the cast keeps that null.
		return (PrivateKey) oauthKeyStore.getKey(productOAuthParams.get(IntegrationConstants.OAUTHConstants.alias.toString()).toString(), productOAuthParams.get(IntegrationConstants.OAUTHConstants.password.toString()).toString().toCharArray());
	}
	
	
	private String getResponseBodyAsString(HttpURLConnection urlConnection) throws Exception{
		BufferedReader br;
		StringBuilder resp = new StringBuilder();
		logBeforeRequesting(urlConnection.getURL().toString());
		// Sends the request if not already sent; for POST and PUT, writing the body has already
		// connected.
		urlConnection.connect();
		statusCode = urlConnection.getResponseCode();
		// Only 200 through 299 read the normal input stream; redirects and errors read the error
		// stream.
		if (statusCode >= 200 && statusCode <= 299) {
			responseStream = urlConnection.getInputStream();
		}else {
			// Non-2xx responses are read from the error stream. An answer without a body has none,
			// and reads as empty.
			responseStream = urlConnection.getErrorStream();
			if (responseStream == null) {
				responseStream = InputStream.nullInputStream();
			}
		}
		br = new BufferedReader(new InputStreamReader(responseStream));
		String line = null;
		// readLine strips line breaks, so lines are joined with no separator, e.g. "a\nb" becomes
		// "ab".
		while ((line = br.readLine()) != null) {
			resp.append(line);
		}
		String response = resp.toString();
		logAfterRequesting(statusCode, response);
		return response;
	}

	private HttpURLConnection getHttpURLConnection(String urlString) throws Exception{
		URL url = new URL(urlString);
		HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
		urlConnection.setRequestMethod(getMethod());
		// Connect timeout in milliseconds; no read timeout is set, so a slow read waits
		// indefinitely.
		urlConnection.setConnectTimeout(5000);
		return urlConnection;
	}

	/**
	 * Same encoded form as the GET query; after URL encoding the text is ASCII, so the default
	 * charset of getBytes doesn't change the bytes. Returns null when no parameters are set.
	 */
	protected byte[] getRequestBody() throws Exception {
		byte[] postData = null;
		if (getParameters() != null) {
			String urlParams = getQueryStringForGet(getParameters(), true);
			postData = urlParams.getBytes();
		}
		return postData;
	}
	private void refreshToken() throws IOException, JSONException {
		// These lookups sit outside any try, so a missing expires_at, refresh_token, consumer key
		// or secret throws NullPointerException to sendRequest.
		String expires_at = context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(), "product").get("expires_at").toString();
		String refresh_token = context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(),"product").get("refresh_token").toString();
		String client_id = context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(),"product").get(IntegrationConstants.OAUTHConstants.consumer_key.toString()).toString();
		String client_secret = context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(),"product").get(IntegrationConstants.OAUTHConstants.consumer_secret.toString()).toString();
		String productName = context.getProductName();
		Object encodeObj = context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(), "product").get("encode");
		Object bearerObj = context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(), "product").get("bearer");
		Object refreshURLObj = context.getParams(IntegrationConstants.OAUTHConstants.oauth.toString(), "product").get("refreshURL");
		// Defaults: prefix "Bearer", credentials as form fields ("false"), and no refresh URL.
		String bearer = bearerObj == null ? "Bearer" : bearerObj.toString();
		String encode = encodeObj == null ? "false" : encodeObj.toString();
		String refreshURL = refreshURLObj == null ? null : refreshURLObj.toString();
		// For this one product name, the credentials always go in a Basic header, and a fixed
		// token endpoint is used when none is configured.
		if(productName.equals("QuickBooksOnline"))
		{
			encode = "true";
			if(refreshURL == null) {
				refreshURL = "https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer";
			}
		}
		refreshToken(expires_at, client_id, client_secret, refresh_token, encode, productName, bearer, refreshURL);
	}

	/**
	 * Refreshes a QuickBooks Online token using its default settings
	 */
	public void refreshToken(String expires_at, String client_id, String client_secret, String refresh_token) {
		// Fixes encode to "true", the prefix to "Bearer" and the endpoint to a fixed URL.
		refreshToken(expires_at, client_id, client_secret, refresh_token, "true", "QuickBooksOnline", "Bearer","https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer");
	}

	public void refreshToken(String expires_at, String client_id, String client_secret, String refresh_token, String encode, String productName, String bearer, String refreshURL) {
		try {
			// Refreshes only when the token has one minute (60000 ms) or less left. With
			// expires_at = now + 120000 it returns; with now + 30000 it refreshes. A non-numeric
			// expires_at throws here and is swallowed below, so no refresh happens.
			if (Long.valueOf(expires_at) > System.currentTimeMillis() + 60000) {
				return;
			}
			logger.info("Refreshing authtoken");
			PostMethod post = new PostMethod(refreshURL);
			post.setParameter("grant_type", "refresh_token");
			post.setParameter("refresh_token", refresh_token);
			// With "true" the id and secret go in a Basic Authorization header; any other value
			// sends them as form fields.
			if (encode.equals("true")) {
				// The header is base64 of "id:secret" on one line; any whitespace is stripped.
				String auth = "Basic " + Base64.getEncoder().encodeToString((client_id + ":" + client_secret).getBytes()).replaceAll("\\s+", "");
				post.setRequestHeader("Authorization", auth);
			} else {
				post.setParameter("client_id", client_id);
				post.setParameter("client_secret", client_secret);
			}
			HttpClient httpclient = new HttpClient();
			httpclient.executeMethod(post);
			String res = post.getResponseBodyAsString();
			post.releaseConnection();
			// A response without access_token throws JSONException, which the catch below
			// swallows, so the request continues with the old token.
			JSONObject keys = new JSONObject(res);
			String access_token = keys.getString("access_token");            
			HashMap<String, String> params = new HashMap<String, String>();
			if (keys.has("refresh_token")) {
				String refresh_token_new = keys.getString("refresh_token");
				// A rotated refresh token is stored only when it differs from the current one.
				if(!refresh_token.equals(refresh_token_new)) {
					params.put("refresh_token", refresh_token_new);
				}
				if(keys.has("x_refresh_token_expires_in"))
				{
					String x_refresh_token_expires_in = String.valueOf(keys.getLong("x_refresh_token_expires_in"));
					// Seconds become an absolute time in milliseconds, e.g. 8726400 gives now +
					// 8726400000.
					params.put("x_refresh_token_expires_at", String.valueOf(System.currentTimeMillis() + Long.valueOf(x_refresh_token_expires_in) * 1000));
				}
			}
			
			Long expires_in = 0L;
			if(keys.has("expires_in_sec")) 
			{
				// expires_in_sec is in seconds too. For example, 3600 gives expires_at = now + 3600000.
				expires_in = keys.getLong("expires_in_sec") * 1000;
			} 
			else 
			{
				// Used when expires_in_sec is absent; if expires_in is missing too, getInt throws
				// and nothing is stored.
				expires_in = Long.valueOf(keys.getInt("expires_in")) * 1000;
			}
			expires_at = String.valueOf(System.currentTimeMillis() + expires_in); 
			// Stored as prefix, space, token, e.g. "Bearer abc".
			params.put("Authorization", bearer + " " + access_token);
			params.put("expires_at", expires_at);
			if(context != null) {
				// Updates the in-memory oauth group when a context exists; updateProductParams is
				// given the same values for the product.
				context.getParams("oauth").putAll(params);
			}
			IntegrationUtil.updateProductParams(productName,params);
			// Requires headers to be set, e.g. by initialize; a failure here is caught by the
			// handler below.
			headers.put("Authorization", bearer + " " + access_token); //use the new token for the following request
		} catch (Exception e) {
			// Every failure is logged and swallowed, so sendRequest goes on with whatever token
			// the headers hold.
			logger.info("Ignoring refresh exception");
			e.printStackTrace();
		}
	}
	
	protected void logBeforeRequesting(String uri){

		// Logged at FINE, so it appears only when the logger is configured for that level.
		logger.log(Level.FINE,"URI is:::::::::: "+uri);
		logger.log(Level.FINE,"Method is : "+ method);
	}

	protected void logAfterRequesting(int status, String response){
		logger.log(Level.INFO,"http status code is : "+ status);
	}
	public int getStatusCode() {
		return statusCode;
	}
	/**
	 * Set by either request path and cleared while the GET query is built; exposed through
	 * getResponseAsStream.
	 */
	public InputStream responseStream = null;

	public InputStream getResponseAsStream() {
		return responseStream;
	}

	/**
	 * The flag is static, so counting turns on for every instance. Deleting the file makes the
	 * next logQueryCount start a fresh file and record a new start time.
	 */
	public static void enableQueryCount(){
		isQueryCountEnabled = true;
		//To delete APIQueryCount property file before starting logging
		String apiQCFilePath = IntegrationHandler.getPluginDir()+ File.separator;
		File apiQCFile = new File(apiQCFilePath + "APIQueryCount.properties");
		if(apiQCFile.exists()) {
			apiQCFile.delete();
		}
		
	}
	public static void disableQueryCount(){
		isQueryCountEnabled = false;
	}

	/**
	 * Shared by all instances; read by logQueryCount before each request.
	 */
	private static boolean isQueryCountEnabled = false;
	/**
	 * Read-modify-write of the counts file: the "<product>_<module>" entry goes up by one (absent
	 * counts as 0, so the first call stores 1) and the end time is refreshed. The start time is
	 * written only when the file is new. Errors while counting are logged, not rethrown.
	 */
	protected void logQueryCount() throws Exception {
		if(isQueryCountEnabled) {
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try{
				String key = context.getProductName()+"_"+context.getModuleName();
				String apiQCFilePath = IntegrationHandler.getPluginDir()+ File.separator;
				File apiQCFile = new File(apiQCFilePath + "APIQueryCount.properties");
				Properties apiQCProps = new Properties();
				if(apiQCFile.exists()) {
					fis = new FileInputStream(apiQCFile);
					apiQCProps.load(fis);
				}
				else {
					apiQCProps.setProperty("QueryCountLogStartTime", System.currentTimeMillis()+"");
				}
				long count = Long.valueOf(apiQCProps.getProperty(key,"0"));
				apiQCProps.setProperty(key, (++count)+"");
				apiQCProps.setProperty("QueryCountLogEndTime", System.currentTimeMillis()+"");
				fos = new FileOutputStream(apiQCFile);
				apiQCProps.store(fos, "APIQueryCount");

			}catch(Exception e ){
				logger.log(Level.SEVERE,"Not logging query count" + e.getMessage());
			}finally {
				if(fis != null) {
					fis.close();
				}
				if(fos != null) {
					fos.close();
				}
			}
		}
	}

	/**
	 * Only the first placeholder kind found is replaced, checked in the order $from, $to,
	 * $batchSize, $lastSyncTime, $batchNumber. So "start=$from&end=$to" with batchStart 0 gives
	 * "start=0&end=$to". For a numeric placeholder whose field is negative, the result is null.
	 */
	protected String getParsedValue(String value) throws Exception{
		logger.fine("Going to parse value");
		Long batchStart = getBatchStart();
		logger.info("batcStart::"+ batchStart + ":::" + "$from");
		String returnValue = null;
		if(value.indexOf("$from") >= 0){
			if(batchStart >= 0)
				returnValue = value.replace("$from",batchStart.toString());
		} else if(value.indexOf("$to") >= 0){
			Long batchEnd = getBatchEnd();
			logger.info("batchEnd::"+ batchEnd + ":::" + "$to");
			if(batchEnd >= 0)
				returnValue = value.replace("$to",batchEnd.toString());
		} else if(value.indexOf("$batchSize") >= 0){
			Long batchSize = getBatchSize();
			logger.info("batchSize::"+ batchSize + ":::" + "$batchSize");
			if(batchSize >= 0)
				returnValue = value.replace("$batchSize",batchSize.toString());
		} else if(value.indexOf("$lastSyncTime") >= 0){
			Long lastSyncTime = getLastSyncTime();
			// With no datetimeformat, an unset time is written as the text of Long.MIN_VALUE.
			String lastSync = lastSyncTime >=0 ? lastSyncTime.toString() : (Long.valueOf(Long.MIN_VALUE)).toString();
			HashMap<String,String> defaultMap = context.getParams("default") ;
			if(defaultMap.containsKey("datetimeformat")){
				String dateFormat = defaultMap.get("datetimeformat");
				// SimpleDateFormat uses the default time zone and locale, so the same millisecond
				// value can format differently on different hosts.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
				Calendar calendar = Calendar.getInstance();
				// The formatted date comes from lastSyncTime itself, so an unset -1 formats as one
				// millisecond before the epoch.
				calendar.setTimeInMillis(lastSyncTime);
				lastSync = simpleDateFormat.format(calendar.getTime());
				//Product specific adjustment: product classes may override this method to change the date format.
				lastSync = modifiedLastSync(lastSync);
				logger.log(Level.FINE,"lastSyncmillis is :"+lastSyncTime+" , after formatting :"+ lastSync);
			}
			// This branch always returns a value, never null, unlike the numeric placeholders.
			returnValue = value.replace("$lastSyncTime",lastSync);
			logger.fine("lastSyncTime::"+ returnValue + ":::" + "$lastSyncTime");
		} else if(value.indexOf("$batchNumber") >= 0){
			Long batchNumber = getBatchNumber();

			if(batchNumber >= 0)
				returnValue = value.replace("$batchNumber",batchNumber.toString());
		}
		else {
			// Values with no placeholder pass through unchanged.
			returnValue = value;
		}
		logger.fine("Parsing complete");
		return returnValue;
	}

	/**
	 * Hook for subclasses to adjust the formatted last-sync text; by default it returns the text
	 * unchanged.
	 */
	protected String modifiedLastSync(String lastSync) {
		return lastSync;
	}

}
