/*
 * Reads and writes the per-product files kept under the plugin directory: last-sync properties,
 * serialized objects, available-field and register property files, and each product's
 * integration.json. Most edits to integration.json take one path: getIntegJSON parses the file, a
 * method walks product.params or the params of a module section, matches entries by "Name",
 * changes "Value", and updateProduct rewrites the whole document indented by two spaces.
 * Parameters whose names are in IntegrationConstants.SCONSTANTS go through secure when written and
 * decodeIfNeeded when read, using either CryptoUtil AES-256 or an older Blowfish hex form. The
 * invoice methods build a request from stored product parameters, refresh OAuth tokens where
 * needed, and copy the PDF body into the caller's stream. State is shared through the eager
 * singleton, its per-instance display-name and module caches, and two static maps filled at class
 * load.
 */
package com.calvodex.integrations;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.signature.RsaSha1MessageSigner;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

/**
 * Encapsulates utilities used by various other classes in the framework.
 * 
 *
 */
public class IntegrationUtil {

	/**
	 * Created eagerly at class load. The display-name and registered-module caches are instance
	 * fields, so callers that share this instance also share those caches.
	 */
	private static IntegrationUtil integUtil = new IntegrationUtil();

	/**
	 * Gets the instance of the Integration Util class.
	 *
	 * @return IntegrationUtil
	 * 			Singleton instance of the Integration Util class.
	 */
	public static IntegrationUtil getInstance() {
		return integUtil;
	}
	
	/**
	 * Static initializers run in textual order, so this is assigned after the singleton is built;
	 * the instance initializers don't use the logger, so that order has no effect.
	 */
	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

	/**
	 * Returns the last sync time of the specified product and module.
	 * 
	 * @param product
	 *            Product instance
	 * 
	 * @param module
	 *            Module instance
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public Long getLastSyncTime(Product product, Module module)
			throws FileNotFoundException, IOException {
		// The directory is <pluginDir>/<product name>/, with a trailing separator so the file name
		// can be appended directly.
		String lastSyncFilePath = IntegrationHandler.getPluginDir()
				+ File.separator + product.getName() + File.separator;
		File lsFile = new File(lastSyncFilePath + "LastSyncTime.properties");
		// -1 is the answer both when the file is missing and when the module has no entry.
		Long lastSyncTime = -1L;
		FileInputStream fis = null;
		try {
			if (lsFile.exists()) {
				Properties lsProps = new Properties();
				fis = new FileInputStream(lsFile);
				lsProps.load(fis);
				// The key is the module name plus "_starttime"; for module "WorkLog" it is
				// "WorkLog_starttime".
				String syncTime = lsProps.getProperty(module.getName()
						+ "_starttime");
				if (syncTime != null) {
					// A value that is not a whole number throws NumberFormatException out of this
					// method.
					lastSyncTime = Long.parseLong(syncTime);
				}
			}
		} finally {
			// Closed in finally so the stream is released even when load or parsing fails.
			if (fis != null) {
				fis.close();
			}
		}
		return lastSyncTime;
	}

	public Object deserialize(String fileName) throws IOException,
			ClassNotFoundException {
		return deserialize(new File(fileName));
	}

	/*
	 * Deserializes the Filename related object
	 */
	public Object deserialize(File file) throws IOException,
			ClassNotFoundException {
		// A missing file gives null instead of an exception, so callers can't tell a missing file
		// from a stored null.
		if (file.exists()) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				// Only the first object in the stream is read.
				return ois.readObject();
			} finally {
				if (fis != null) {
					fis.close();
				}
				if (ois != null) {
					ois.close();
				}
			}
		}
		return null;
	}

	public void serialize(Object obj, String fileName) throws IOException {
		serialize(obj, new File(fileName));
	}

	/**
	 * Function to serialize the object
	 * 
	 * @param obj
	 * @param file
	 * @throws IOException
	 */
	public void serialize(Object obj, File file) throws IOException {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// FileOutputStream truncates any existing file before the new object is written.
			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			// obj and everything it references must be Serializable, or writeObject throws
			// NotSerializableException.
			oos.writeObject(obj);
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (oos != null) {
				oos.close();
			}
		}
	}

	/**
	 * Reads the file and returns a String containing the contents of the file.
	 * 
	 * @param filePath
	 *            The absolute path
	 * @return String The contents of the file.
	 * @throws IOException
	 */
	public static String readFileAsString(String filePath) throws IOException {
		File file = new File(filePath);
		return readFileAsString(file);
	}

	/**
	 * Reads the file and returns a String containing the contents of the file.
	 * 
	 * @param file
	 *            file object representing the actual file
	 */

	public static String readFileAsString(File file) throws IOException {
		// A missing file yields an empty string instead of an exception; getIntegJSON then fails
		// when it parses that empty text.
		if (file.exists()) {
			StringBuffer fileData = new StringBuffer();
			// FileReader decodes with the platform default charset.
			BufferedReader reader = new BufferedReader(new FileReader(file));
			char[] buf = new char[1024];
			int numRead = 0;
			// Reads in 1024-char chunks and appends only the numRead chars actually filled, so a
			// short final chunk adds no stale data.
			while ((numRead = reader.read(buf)) != -1) {
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
			return fileData.toString();
		}
		return "";
	}

	/**
	 * Returns the display name for the specified unique key.
	 *
	 * @param productName
	 *            Name of the product
	 *
	 * @param moduleName
	 *            Name of the module
	 *
	 * @param uniqueKey
	 *            The unique key of the row-value
	 *
	 * @return String
	 *
	 * @throws Exception
	 *
	 */
	public String getDisplayName(String productName, String moduleName,
			String uniqueKey) throws Exception {
		// The path is <pluginDir>/<product>/<module>/conf/availablefields.properties.
		String fileName = IntegrationHandler.getPluginDir() + File.separator
				+ productName + File.separator + moduleName + File.separator
				+ "conf" + File.separator + "availablefields.properties";
		File file = new File(fileName);
		Properties availableFieldsProps = new Properties();
		FileInputStream fis = null;
		try {
			// With no file the properties stay empty, so every key falls back to itself below.
			if (file.exists()) {
				fis = new FileInputStream(file);
				availableFieldsProps.load(fis);
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

		// A key absent from the file falls back to the key itself.
		String displayName = availableFieldsProps.getProperty(uniqueKey,
				uniqueKey);
		// A key present with an empty value also falls back; "due_date=" returns "due_date".
		if ("".equals(displayName)) {
			displayName = uniqueKey;
		}
		return displayName;
	}

	/**
	 * Function to reverse the passed key-value pair properties.
	 * 
	 * @param prop
	 * @return revprops
	 */
	public Properties getReverse(Properties prop) {

		Properties revprops = new Properties();
		// propertyNames also includes keys from the defaults of prop.
		Enumeration<String> pId = (Enumeration<String>) prop.propertyNames();
		while (pId.hasMoreElements()) {
			String key = pId.nextElement();
			String value = prop.getProperty(key);
			// Only a comma after index 0 splits the value: "a=x,y" maps both x and y to a. A value
			// that starts with a comma is stored whole. When two keys share a value, the key
			// enumerated later wins.
			if (value.indexOf(",") > 0) {
				String valueArr[] = value.split(",");
				for (int i = 0; i < valueArr.length; i++) {
					revprops.put(valueArr[i], key);
				}
			} else {
				revprops.put(value, key);
			}
		}
		return revprops;
	}

	/**
	 * Function to get the list of modules registered for a product.
	 * 
	 * @param product
	 *            The plugin name.
	 * @return String[]
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public String[] getRegisteredModules(String product) throws FileNotFoundException,
			IOException {
		// The cache map is created on first use.
		if(registeredModules == null) {
			registeredModules = new HashMap<String, String[]>();
		}
		// Each product is read from disk only once per instance, so later edits to
		// register.properties are not seen by this instance.
		if(!registeredModules.containsKey(product)) {
			// The product-to-modules registry is shared by all products under the
			// IntegrationFrameWork directory.
			String fileName = IntegrationHandler.getPluginDir()+ File.separator + "IntegrationFrameWork" + File.separator+ "register.properties";
			File file = new File(fileName);
			Properties props = new Properties();
			FileInputStream fis = null;
			try {
				if (file.exists()) {
					fis = new FileInputStream(file);
					props.load(fis);
					fis.close();
				}
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
			String value = props.getProperty(product);
			// The value is an underscore-separated module list: "WorkLog_Invoice" becomes
			// ["WorkLog", "Invoice"].
			String[] modules = value.split("_");
			registeredModules.put(product, modules);
		}
		return registeredModules.get(product);
	}

	/**
	 * Gets the Product's display name.
	 * @param prodName
	 * 				Name of the Product
	 * @return
	 * @throws Exception
	 */
	public String getProductDisplayName(String prodName) throws Exception {

		// Looks in the per-instance cache first; a non-empty cached name is returned without
		// touching disk.
		String displayName = (String) productDisplayName.get(prodName);

		if (displayName != null && displayName != "null"
				&& !displayName.isEmpty()) {
			return displayName;
		}

		String filePath = IntegrationHandler.getPluginDir() + File.separator
				+ prodName;
		String fileName = filePath + File.separator + "integration.json";
		File jsonFile = new File(fileName);
		// On a cache miss, loadProduct parses the product's integration.json to get its display
		// name.
		Product product = IntegrationHandler.getInstance().loadProduct(jsonFile);
		displayName = product.getDisplayName();
		// Cached, so later calls for this product skip the file.
		productDisplayName.put(prodName, displayName);
		return displayName;
	}

	/* Private variables */
	private HashMap productDisplayName = new HashMap();
	/**
	 * Filled lazily by getRegisteredModules and keyed by product name.
	 */
	private HashMap<String, String[]> registeredModules = null;

	/**
	 * Invoice URL templates keyed by product name, filled in the static block below.
	 */
	private static HashMap<String, String> productUrlMap = null;

	/**
	 * Extra query parameters for invoice downloads, keyed by product name.
	 */
	private static HashMap<String, HashMap> defaultParamsMapForDownLoad = null;

	static {
		// Each template holds a $INVOICEID placeholder that getInvoiceasPDF replaces with the
		// caller's id.
		productUrlMap = new HashMap<String, String>();
		productUrlMap.put("ZohoBooks",
				"https://books.zoho.com/api/v3/invoices/$INVOICEID");
		productUrlMap.put("ZohoInvoice",
				"https://invoice.zoho.com/api/v3/invoices/$INVOICEID");
		// The same map instance is registered for both products, so a change to it affects both.
		HashMap zbMap = new HashMap();
		zbMap.put("accept", "pdf");
		defaultParamsMapForDownLoad = new HashMap<String, HashMap>();
		defaultParamsMapForDownLoad.put("ZohoBooks", zbMap);
		defaultParamsMapForDownLoad.put("ZohoInvoice", zbMap);

	}

	public static void updateProductParams(String product,
			HashMap<String, String> updatedParams) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
		// Defaults: new-style encryption, no crypt tag, encryption on, and the default file
		// location.
		updateProductParams(product, updatedParams, false, null,false,null);
	}

	public static void updateProductParams(String product,
			HashMap<String, String> updatedParams, boolean oldEncryption,
			String cryptTag, boolean skipencryption, String plugin) throws IOException, JSONException,
			InvalidKeyException, NoSuchPaddingException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException {
		// The file is read from the default location even when plugin is set; plugin changes only
		// where the result is written.
		JSONObject integJSON = getIntegJSON(product);
		JSONObject productJSON = integJSON.getJSONObject("product");
		JSONArray productparamsJSONArray = new JSONArray();
		// When there is no params array, nothing changes, but the file is still rewritten
		// re-indented.
		if (productJSON.has("params")) {
			productparamsJSONArray = productJSON.getJSONArray("params");
			JSONObject param = null;
			for (int i = 0; i < productparamsJSONArray.length(); i++) {
				param = productparamsJSONArray.getJSONObject(i);
				String key = param.getString("Name");
				// Only entries already in the array are updated; keys of updatedParams with no
				// matching entry are not added.
				if (updatedParams.containsKey(key)) {
					String value = updatedParams.get(key);
					if(!skipencryption) {
						// secure encrypts only names in SCONSTANTS; other values are stored as
						// given.
						value = secure(key, value,oldEncryption,cryptTag);
					}
					param.put("Value", value);
				}
			}
		}
		updateProduct(product, integJSON.toString(2), plugin);
	}

	public static void updateProductParamType(String product, String param,
			Object type) throws JSONException, IOException {
		JSONObject integJSON = getIntegJSON(product);
		JSONObject productJSON = integJSON.getJSONObject("product");
		JSONArray productparamsJSONArray = new JSONArray();
		if (productJSON.has("params")) {
			productparamsJSONArray = productJSON.getJSONArray("params");
			JSONObject param_json = null;
			String key = null;
			for (int i = 0; i < productparamsJSONArray.length(); i++) {
				param_json = productparamsJSONArray.getJSONObject(i);
				key = param_json.getString("Name");
				// Every entry with that name gets the new Type, and any JSON-compatible object can
				// be stored.
				if (key.equals(param)) {
					param_json.put("Type", type);
				}
			}
		}
		// Always writes to the default file location.
		updateProduct(product, integJSON.toString(2));
	}

	public static String getParam(String product, String param_name)
			throws IOException, JSONException, InvalidKeyException,
			NoSuchPaddingException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException {
		// Defaults: new-style decoding, no crypt tag, decoding on.
		return getParam(product, param_name, false, null,false);
	}

	public static String getParam(String product, String param_name, boolean oldEncryption, String cryptTag, boolean skipdecryption)
			throws IOException, JSONException, InvalidKeyException,
			NoSuchPaddingException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException {
		JSONObject integJSON = getIntegJSON(product);
		JSONObject productJSON = integJSON.getJSONObject("product");
		// Unlike the update methods, a product with no params array makes getJSONArray throw
		// JSONException.
		JSONArray productparamsJSONArray = productJSON.getJSONArray("params");
		JSONObject param = null;
		for (int i = 0; i < productparamsJSONArray.length(); i++) {
			param = productparamsJSONArray.getJSONObject(i);
			String key = param.getString("Name");
			// The first entry with the name wins; getString throws if that entry has no Value.
			if (key.equals(param_name)) {
				String value = param.getString("Value");
				if(!skipdecryption) {
					// Only names in SCONSTANTS are decrypted; other values come back as stored.
					value = decodeIfNeeded(key, value, oldEncryption, cryptTag);
				}
				return value;
			}
		}
		// null means the product has no parameter of that name.
		return null;
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String, String> getProductParams(String product,
			List<String> params) throws IOException, JSONException,
			InvalidKeyException, NoSuchPaddingException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		JSONObject integJSON = getIntegJSON(product);
		JSONObject productJSON = integJSON.getJSONObject("product");
		JSONArray productparamsJSONArray = productJSON.getJSONArray("params");
		JSONObject param = null;
		for (int i = 0; i < productparamsJSONArray.length(); i++) {
			param = productparamsJSONArray.getJSONObject(i);
			String key = param.getString("Name");
			String value = null;
			// Requested names that are not in the file are simply absent from the returned map.
			if (params.contains(key)) {
				value = param.getString("Value");
				// Always uses new-style decoding with no crypt tag.
				value = decodeIfNeeded(key, value);
				paramMap.put(key, value);
			}
		}
		return paramMap;
	}
	
	/**
	 * Builds the path of the integration.json file of the given product.
	 * @param product
	 * 		The product for which we need to find the file name.
	 * @return
	 * 		The path of the file associated with the given product.
	 */
	public static String getIntegrationFileName(String product) {
		return IntegrationHandler.getPluginDir() + File.separator+ product + File.separator+ "integration.json";
	}

	public void getInvoiceasPDF(OutputStream outputStream, String productName,
			String module, String invoiceId) throws Exception {
		Properties props = new Properties();
		if (module == null)
			module = "WorkLog";
		// Only product names that are keys of productUrlMap are supported.
		String url = productUrlMap.get(productName);
		url = url.replace("$INVOICEID", invoiceId);
		HashMap paramsMap = new HashMap();
		Product product = IntegrationHandler.getInstance().loadProduct(productName);
		// Stored "parameters" are added first, then the defaults, so a default such as accept=pdf
		// replaces a stored value with the same key.
		paramsMap.putAll((Map) product.getParams().get("parameters"));
		paramsMap.putAll(defaultParamsMapForDownLoad.get(productName));
		HttpRequestResponseHandler handler = new HttpRequestResponseHandler(null);
		url = url + "?" + handler.getQueryStringForGet(paramsMap, true);

		HttpURLConnection connection = getHttpURLConnection("GET", url, "pdf");
		// getResponseBodyAsStream connects and picks the input or error stream; the status check
		// that follows ensures an error body is never copied out.
		InputStream in = getResponseBodyAsStream(connection);
		if (connection.getResponseCode() < 200 || connection.getResponseCode() > 299) {
			throw new IOException(productName + " did not give invoice " + invoiceId + " (status " + connection.getResponseCode() + ")");
		}
		byte[] buffer = new byte[1024];
		int len;
		// Copies in 1024-byte chunks. outputStream is left open, so the caller owns it.
		while ((len = in.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		in.close();

	}

	public void getQBInvoiceasPDF(OutputStream outputStream, String invoiceId)
			throws Exception {
		logger.log(
				Level.INFO,
				"Downloading QuickBooks Online Invoice {0} as pdf",
				new String[] { invoiceId });
		Product product = IntegrationHandler.getInstance().loadProduct("QuickBooksOnline");

		Map qbMap = (Map) (product.getParams().get("QBOnline"));
		String base_url = qbMap.get("base_url").toString();
		String realm_id = qbMap.get("realm_id").toString();

		String url = "https://" + base_url + "/v3/company/" + realm_id
				+ "/invoice/" + invoiceId + "/pdf";
		Map oauthMap = (Map) product.getParams().get(
				IntegrationConstants.OAUTHConstants.oauth.toString());
		String access_token = oauthMap.get(
				IntegrationConstants.OAUTHConstants.access_token.toString())
				.toString();
		// Epoch milliseconds as text, which refreshToken compares with the current time.
		String expires_at = oauthMap.get("expires_at").toString();
		String consumer_key = oauthMap
				.get(IntegrationConstants.OAUTHConstants.consumer_key.toString())
				.toString();
		String consumer_secret = oauthMap.get(
				IntegrationConstants.OAUTHConstants.consumer_secret.toString())
				.toString();

		// Check if OAuth 1.0
		Object auth = oauthMap.get("Authorization");
		InputStream in = null;
		// An Authorization entry in the oauth map selects OAuth 1.0 signing; without it the OAuth
		// 2.0 bearer path runs.
		if (auth != null) {
			String access_secret = oauthMap.get(
					IntegrationConstants.OAUTHConstants.access_token_secret
							.toString()).toString();

			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Accept", "application/pdf");

			OAuthConsumer oauthconsumer = new DefaultOAuthConsumer(
					consumer_key, consumer_secret);
			oauthconsumer.setTokenWithSecret(access_token, access_secret);
			// sign adds the Authorization header from the consumer and token secrets, so it must
			// run before connect sends the request.
			oauthconsumer.sign(urlConnection);
			urlConnection.connect();
			// The status is only logged here; for an error status,
			// HttpURLConnection.getInputStream throws IOException.
			int status = urlConnection.getResponseCode();
			logger.log(Level.INFO, "Status code {0}",
					new Object[] { status });
			in = urlConnection.getInputStream();

		} else {
			// OAuth 2.0
			String refresh_token = oauthMap.get("refresh_token").toString();
			// null comes back either when more than a minute of validity is left or when the
			// refresh failed; in both cases the stored headers.Authorization is used.
			String refreshedAuthorization = refreshToken(expires_at, consumer_key,
					consumer_secret, refresh_token);
			auth = refreshedAuthorization == null ? ((Map) product.getParams().get("headers"))
					.get("Authorization") : refreshedAuthorization; // null means the stored token stays in use
			// assumption- token isnt refreshed or expired during transit
			// immediately after intialization
			GetMethod g = new GetMethod(url);
			g.setRequestHeader("Authorization", auth.toString());
			g.setRequestHeader("Accept", "application/pdf");
			HttpClient client = new HttpClient();
			int status = client.executeMethod(g);
			logger.log(Level.INFO, "Status code {0}",
					new Object[] { status });
			// Any status other than 200 throws before the body is read.
			if (status != 200) {
				throw new IOException("QuickBooksOnline did not give invoice " + invoiceId + " (status " + status + ")");
			}
			in = g.getResponseBodyAsStream();
		}

		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		in.close();
	}

	private static void updateProduct(String product, String content)
			throws IOException {
		// A null plugin means the default location from getIntegrationFileName.
		updateProduct(product, content, null);

	}

	private static void updateProduct(String product, String content, String plugin)
			throws IOException {
		FileWriter outFile;
		// plugin is used as a base directory: plugin "/opt/p" and product "P" give
		// /opt/p/P/integration.json.
		if(plugin!=null) {
		String filePath =  plugin + File.separator + product+File.separator + "integration.json";
		// false means the file is overwritten, not appended to.
		outFile= new FileWriter(filePath, false);
		}else{
		outFile = new FileWriter(
				IntegrationUtil.getIntegrationFileName(product), false);
		}	
		outFile.write(content.toString());
		outFile.flush();
		outFile.close();
	}

	public static JSONObject getIntegJSON(String product) throws IOException,
			JSONException {
		String fileName = IntegrationUtil.getIntegrationFileName(product);
		// A missing file reads as an empty string, which makes the JSONObject constructor throw
		// JSONException.
		String integString = IntegrationUtil.readFileAsString(fileName);
		return new JSONObject(integString);
	}

	public static String refreshToken(String expires_at, String client_id,
			String client_secret, String refresh_token) {
		// The result is "Bearer " followed by the new access token, or null when no refresh
		// happened or it failed.
		String authorization = "Bearer ";
		try {
			// With expires_at 1,000,000 and now 900,000, the test 1,000,000 > 960,000 holds and
			// null is returned; at now 950,000 the test fails and the token is refreshed. A value
			// that is not a number throws, is caught below, and gives null.
			if (Long.valueOf(expires_at) > System.currentTimeMillis() + 60000) {
				return null;
			}
			logger.info("Refreshing authtoken");
			String url = "https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer";
			// The Basic header is Base64 of "id:secret"; the basic encoder emits no line breaks,
			// so replaceAll leaves it unchanged.
			String auth = "Basic "
					+ Base64.getEncoder().encodeToString(
							(client_id + ":" + client_secret).getBytes())
							.replaceAll("\\s+", "");
			PostMethod post = new PostMethod(url);
			post.setParameter("grant_type", "refresh_token");
			post.setParameter("refresh_token", refresh_token);
			post.setRequestHeader("Authorization", auth);
			HttpClient httpclient = new HttpClient();
			// The status is not checked; an error body without access_token makes getString throw,
			// which leads to the null result below.
			httpclient.executeMethod(post);
			String res = post.getResponseBodyAsString();
			post.releaseConnection();
			JSONObject keys = new JSONObject(res);
			String access_token = keys.getString("access_token");
			String refresh_token_new = keys.getString("refresh_token");
			Long x_refresh_token_expires_in = keys
					.getLong("x_refresh_token_expires_in");
			Long expires_in = keys.getLong("expires_in");

			HashMap<String, String> params = new HashMap<String, String>();
			authorization = authorization + access_token;
			params.put("Authorization", authorization);

			// Feed new keys
			if (!refresh_token.equals(refresh_token_new)) {
				params.put("refresh_token", refresh_token_new);
			}
			// Seconds from the response become absolute epoch milliseconds: expires_in 3600 gives
			// now plus 3,600,000.
			params.put(
					"x_refresh_token_expires_at",
					String.valueOf(System.currentTimeMillis()
							+ (x_refresh_token_expires_in * 1000)));
			params.put("expires_at",
					String.valueOf(System.currentTimeMillis()
							+ (expires_in * 1000)));
			// Saved through updateProductParams, so names in SCONSTANTS are encrypted on disk.
			updateProductParams("QuickBooksOnline", params);

		} catch (Exception e) {
			// Every failure is logged and turned into a null result, so callers fall back to the
			// stored header.
			logger.info("Ignoring refresh exception");
			e.printStackTrace();
			authorization = null;
		}
		return authorization;
	}

	public void getXeroInvoiceasPDF(OutputStream outputStream, String invoiceId)
			throws Exception {
		logger.log(Level.INFO, "Downloading Xero Invoice {0} as pdf", new String[] { invoiceId });
		Product product = IntegrationHandler.getInstance().loadProduct("Xero");
		String url = "https://api.xero.com/api.xro/2.0/Invoices/" + invoiceId;
		HashMap params = (HashMap) product.getParams().get(
				IntegrationConstants.OAUTHConstants.oauth.toString());
		InputStream in = null;
		String accept = "application/pdf";
		String client_id = params.get("consumer_key").toString();
		String client_secret = params.get("consumer_secret").toString();
		String refresh_token = params.get("refresh_token").toString();
		String expires_at = params.get("expires_at").toString();
		String encode = params.get("encode").toString();
		String bearer = params.get("bearer").toString();
		String refreshURL = params.get("refreshURL").toString();
		HttpRequestResponseHandler handler = new HttpRequestResponseHandler(
				null);

		// Authorization and the tenant id are read from integration.json only after this call
		// returns, so the request uses whatever that call has left there.
		handler.refreshToken(expires_at, client_id, client_secret,
				refresh_token, encode, "Xero", bearer, refreshURL);
		String authorization = getParam("Xero", "Authorization");
		String xeroTenantId = getParam("Xero", "Xero-tenant-id");
		GetMethod g = new GetMethod(url);
		g.setRequestHeader("Authorization", authorization);
		g.setRequestHeader("Xero-tenant-id", xeroTenantId);
		g.setRequestHeader("Accept", accept);
		HttpClient client = new HttpClient();
		// The status is checked inside the try, so releaseConnection runs for both failed and
		// successful downloads.
		int status = client.executeMethod(g);
		try {
			if (status != 200) {
				throw new IOException("Xero did not give invoice " + invoiceId + " (status " + status + ")");
			}
			in = g.getResponseBodyAsStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			in.close();
		} finally {
			g.releaseConnection();
		}

	}

	/**
	 * Configures the connection but does not connect it, so callers can still add headers.
	 */
	protected static HttpURLConnection getHttpURLConnection(String method,
			String url, String accept) throws MalformedURLException,
			IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url)
				.openConnection();
		urlConnection.setRequestMethod(method);
		urlConnection.setUseCaches(false);
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		urlConnection.setRequestProperty("Accept", accept);
		return urlConnection;
	}

	private static OAuthConsumer getOAuthConsumer(String product,
			HashMap productOAuthParams) throws UnrecoverableKeyException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {
		// Every value is read with toString, so a missing entry throws NullPointerException.
		String access_token = productOAuthParams.get(
				IntegrationConstants.OAUTHConstants.access_token.toString())
				.toString();
		String consumer_key = productOAuthParams.get(
				IntegrationConstants.OAUTHConstants.consumer_key.toString())
				.toString();
		String consumer_secret = productOAuthParams
				.get(IntegrationConstants.OAUTHConstants.consumer_secret
						.toString()).toString();
		String access_secret = productOAuthParams
				.get(IntegrationConstants.OAUTHConstants.access_token_secret
						.toString()).toString();
		String signer = productOAuthParams.get(
				IntegrationConstants.OAUTHConstants.signer.toString())
				.toString();

		OAuthConsumer oauthconsumer = new DefaultOAuthConsumer(consumer_key,
				consumer_secret);
		oauthconsumer.setTokenWithSecret(access_token, access_secret);
		// Only the signer "SHA1withRSA" replaces the consumer's default message signer with
		// RSA-SHA1 using the key from the PKCS store.
		if ("SHA1withRSA".equals(signer)) {
			oauthconsumer.setMessageSigner(new RsaSha1MessageSigner(
					getPrivateKey("Xero", productOAuthParams)));
		}
		return oauthconsumer;
	}

	private static PrivateKey getPrivateKey(String product,
			HashMap productOAuthParams) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			UnrecoverableKeyException {
		// The keystore type comes from the product's OAuth params.
		KeyStore oauthKeyStore = KeyStore.getInstance(productOAuthParams.get(
				IntegrationConstants.OAUTHConstants.keystoretype.toString())
				.toString());

		StringBuilder builder = new StringBuilder();
		// The key file is <pluginDir>/<product>/public_privatekey.pfx.
		InputStream oauthPKCS12Stream = new FileInputStream(
				builder.append(IntegrationHandler.getInstance().getPluginDir())
						.append(File.separator).append(product)
						.append(File.separator).append("public_privatekey.pfx")
						.toString());
		// The same password opens the store here and recovers the key below.
		oauthKeyStore.load(
				oauthPKCS12Stream,
				productOAuthParams
						.get(IntegrationConstants.OAUTHConstants.password
								.toString()).toString().toCharArray());
		oauthPKCS12Stream.close();

		Enumeration<String> e = oauthKeyStore.aliases();

		while (e.hasMoreElements()) {
			String alias = e.nextElement();
		}
		// getKey returns null when the alias is not in the store, so this can return null.
		return (PrivateKey) oauthKeyStore.getKey(
				productOAuthParams.get(
						IntegrationConstants.OAUTHConstants.alias.toString())
						.toString(),
				productOAuthParams
						.get(IntegrationConstants.OAUTHConstants.password
								.toString()).toString().toCharArray());
	}

	private static InputStream getResponseBodyAsStream(
			HttpURLConnection urlConnection) throws Exception {
		// Connects first, so the status code below is that of a sent request.
		urlConnection.connect();

		int statusCode = urlConnection.getResponseCode();
		InputStream responseStream;
		// A 2xx status gives the normal body; any other status gives the error body.
		if (statusCode >= 200 && statusCode <= 299) {
			responseStream = urlConnection.getInputStream();
		} else {
			responseStream = urlConnection.getErrorStream();
		}
		// An error answer without a body has no error stream; it reads as empty.
		if (responseStream == null) {
			responseStream = InputStream.nullInputStream();
		}
		return responseStream;
	}

	protected static String getResponseBodyAsString(
			HttpURLConnection urlConnection) throws Exception {
		InputStream in = getResponseBodyAsStream(urlConnection);
		return readStream(in);
	}

	private static String readStream(InputStream in) throws IOException {
		StringBuilder resp = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line = null;
		// readLine drops line terminators, so a multi-line body comes back joined without
		// separators.
		while ((line = br.readLine()) != null) {
			resp.append(line);
		}
		br.close();
		return resp.toString();
	}

	public static String getXeroOrgName() {
		logger.info("Retreiving Xero orgname");
		// null when getXeroOrgDetail fails or finds no tenant id.
		return getXeroOrgDetail("Name");
	}

	public static String getXeroSalesTax() {
		logger.info("Retreiving Xero defaultSalesTax");
		String defaultSalesTax = getXeroOrgDetail("DefaultSalesTax");
		// Maps the three known labels to short forms; any other value, including null, becomes an
		// empty string.
		if ("Tax Inclusive".equals(defaultSalesTax)) {
			defaultSalesTax = "Inclusive";
		} else if ("Tax Exclusive".equals(defaultSalesTax)) {
			defaultSalesTax = "Exclusive";
		} else if ("No Tax".equals(defaultSalesTax)) {
			defaultSalesTax = "NoTax";
		} else {
			defaultSalesTax = "";
		}
		return defaultSalesTax;
	}

	public static String getXeroOrgDetail(String key) {
		String value = null;
		try {
			// The organisation lookup refreshes the token the same way as the invoice download
			// before it reads the stored headers.
			String url = "https://api.xero.com/api.xro/2.0/Organisations";
			Product product = IntegrationHandler.getInstance().loadProduct("Xero");
			HashMap params = (HashMap) product.getParams().get(
					IntegrationConstants.OAUTHConstants.oauth.toString());
			String client_id = params.get("consumer_key").toString();
			String client_secret = params.get("consumer_secret").toString();
			String refresh_token = params.get("refresh_token").toString();
			String expires_at = params.get("expires_at").toString();
			String encode = params.get("encode").toString();
			String bearer = params.get("bearer").toString();
			String refreshURL = params.get("refreshURL").toString();
			HttpRequestResponseHandler handler = new HttpRequestResponseHandler(null);
			handler.refreshToken(expires_at, client_id, client_secret,
					refresh_token, encode, "Xero", bearer, refreshURL);
			String authorization = getParam("Xero", "Authorization");
			String xeroTenantId = getParam("Xero", "Xero-tenant-id");
			// An empty tenant id skips the request and leaves the result null.
			if(!xeroTenantId.equals("")) {
			GetMethod g = new GetMethod(url);
			g.setRequestHeader("Authorization", authorization);
			g.setRequestHeader("Xero-tenant-id", xeroTenantId);
			g.setRequestHeader("Accept", "application/json");
			HttpClient client = new HttpClient();
			// The status is not checked; a body that is not JSON or lacks the key throws and is
			// caught below.
			client.executeMethod(g);
			String response = g.getResponseBodyAsString();
			JSONObject respJSON = new JSONObject(response);
			JSONArray orgInfo = (JSONArray) respJSON.get("Organisations");
			// Only the first organisation in the response is used.
			JSONObject org = (JSONObject) orgInfo.get(0);
			value = org.getString(key);
			}
		} catch (Exception e) {
			// Every exception is swallowed, so the caller sees null.
			e.printStackTrace();
		}
		return value;
	}

	public static void saveParam(String product, String name, String value)
			throws IOException, JSONException, InvalidKeyException,
			NoSuchPaddingException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put(name, value);
		// Goes through updateProductParams, so a name in SCONSTANTS is encrypted before it is
		// saved.
		IntegrationUtil.updateProductParams(product, param);
	}

	public static void saveXeroOrgName(String orgName) throws IOException,
			JSONException, InvalidKeyException, NoSuchPaddingException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException {
		// The organisation name is stored as the "CompanyName" product parameter.
		IntegrationUtil.saveParam("Xero", "CompanyName", orgName);
	}

	public static void updateDataSourceParam(String product, String moduleName,
			HashMap<String, String> updatedParams) throws Exception {
		// Targets the "DataSource" section of each module.
		updateDataSourceorReceiverParam(product, moduleName, updatedParams,
				"DataSource");
	}

	public static void updateDataSourceorReceiverParam(String product,
			String moduleName, HashMap<String, String> updatedParams,
			String type) throws Exception {
		logger.log(Level.INFO,
				"inside updateDataSourceorReceiverParam product {0} module-Name {1}",
				new String[] { product, moduleName });
		JSONObject integJSON = getIntegJSON(product);
		JSONObject productJSON = integJSON.getJSONObject("product");
		JSONArray productparamsJSONArray = new JSONArray();
		JSONArray paramsJSONArray = new JSONArray();
		if (productJSON.has("modules")) {
			productparamsJSONArray = productJSON.getJSONArray("modules");
			for (int i = 0; i < productparamsJSONArray.length(); i++) {
				JSONObject modules = productparamsJSONArray.getJSONObject(i);
				JSONObject module = modules.getJSONObject("module");
				// A null moduleName updates every module; otherwise only modules with that Name
				// are updated.
				if (moduleName != null
						&& !moduleName.equals(module.getString("Name"))) {
					continue;
				}
				// getJSONObject throws JSONException when a matching module lacks the requested
				// section.
				JSONObject dataSource = module.getJSONObject(type);
				{
					if (dataSource.has("params")) {
						paramsJSONArray = dataSource.getJSONArray("params");
						JSONObject paramtemp = null;
						for (int j = 0; j < paramsJSONArray.length(); j++) {
							paramtemp = paramsJSONArray.getJSONObject(j);
							String key = paramtemp.getString("Name");
							if (updatedParams.containsKey(key)) {
								// Values are written as given; no secure call is made here.
								paramtemp.put("Value",
										updatedParams.get(key));
							}
						}
					}
				}
			}
		}
		// The whole document is rewritten, including any modules that were not touched.
		updateProduct(product, integJSON.toString(2));
	}

	public static String getDataSourceParam(String product, String moduleName,
			String paramName) throws Exception {
		logger.log(Level.INFO,
				"inside getDataSourceParam product {0} module-Name {1}",
				new String[] { product, moduleName });
		JSONObject integJSON = getIntegJSON(product);
		JSONObject productJSON = integJSON.getJSONObject("product");
		JSONArray productparamsJSONArray = new JSONArray();
		JSONArray paramsJSONArray = new JSONArray();
		if (productJSON.has("modules")) {
			productparamsJSONArray = productJSON.getJSONArray("modules");
			for (int i = 0; i < productparamsJSONArray.length(); i++) {
				JSONObject modules = productparamsJSONArray.getJSONObject(i);
				JSONObject module = modules.getJSONObject("module");
				// A null moduleName searches every module, so the first match in array order wins.
				if (moduleName == null
						|| moduleName.equals(module.getString("Name"))) {
					// Only the DataSource section is searched.
					JSONObject dataSource = module.getJSONObject("DataSource");
					if (dataSource.has("params")) {
						paramsJSONArray = dataSource.getJSONArray("params");
						JSONObject paramtemp = null;
						for (int j = 0; j < paramsJSONArray.length(); j++) {
							paramtemp = paramsJSONArray.getJSONObject(j);
							String key = paramtemp.getString("Name");
							if (key.equals(paramName)) {
								// The value is returned raw, without decodeIfNeeded.
								return paramtemp.getString("Value");

							}
						}
					}
				}
			}
		}
		return null;
	}

	public static String secure(String name, String value)
			throws InvalidKeyException, NoSuchPaddingException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException {
		return secure(name, value, false, null);
	}

	public static String secure(String name, String value,
			boolean oldEncryption, String cryptTag) throws InvalidKeyException,
			NoSuchPaddingException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException {
		// Names outside SCONSTANTS are returned unchanged.
		if (IntegrationConstants.SCONSTANTS.contains(name)) {
			if (oldEncryption) {
				// The old Blowfish hex form is chosen only when oldEncryption is true.
				value = encodeOld(value, cryptTag);
			} else {
				value = encode(value, cryptTag);
			}
		}

		return value;
	}

	public static String decodeIfNeeded(String name, String value)
			throws InvalidKeyException, NoSuchPaddingException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException {
		return decodeIfNeeded(name, value, false, null);
	}

	public static String decodeIfNeeded(String name, String value,
			boolean oldEncryption, String cryptTag) throws InvalidKeyException,
			NoSuchPaddingException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException {
		// The decoding mirrors secure, so it must be given the same oldEncryption flag and
		// cryptTag that were used when the value was written.
		if (IntegrationConstants.SCONSTANTS.contains(name)) {
			if (oldEncryption) {
				value = decodeOld(value, cryptTag);
			} else {
				value = decode(value, cryptTag);
			}
		}
		return value;
	}

	public static String encode(String secret) throws NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException {
		return encode(secret, null);
	}

	public static String encode(String secret, String cryptTag)
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		logger.log(Level.INFO, "Encoding Secrect...");
		try {
			// The AES-256 implementation is installed on CryptoUtil before each call, so the
			// result doesn't depend on whichever implementation was set before.
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
			return CryptoUtil.encrypt(secret, cryptTag);
		} catch (Exception e) {
			// Any failure is wrapped in InvalidKeyException with the cause attached.
			throw new InvalidKeyException("Exception while encrypting : {0}", e);
		}
	}

	public static String decode(String secret) throws NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException {
		return decode(secret, null);
	}

	public static String decode(String secret, String cryptTag)
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		logger.log(Level.INFO, "Decoding Secrect...");
		// null or empty input is returned as is, so unset parameters read back unchanged.
		if (secret != null && !secret.equals("")) {
			try {
				CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
				return CryptoUtil.decrypt(secret, cryptTag);
			} catch (Exception e) {
				throw new InvalidKeyException("Exception while decrypting : {0}", e);
			}
		}
		return secret;
	}

	public static String encodeOld(String secret, String cryptTag)
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		logger.log(Level.INFO, "Encoding Secrect...");
		// The key bytes come from the text with the platform default charset, and cryptTag is not
		// used.
		byte[] kbytes = "jaas is the way".getBytes();
		SecretKeySpec key = new SecretKeySpec(kbytes, "Blowfish");
		// On the default JCE provider, "Blowfish" means ECB with PKCS5 padding, so the cipher text
		// is a whole number of 8-byte blocks.
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encoding = cipher.doFinal(secret.getBytes());
		// BigInteger reads the bytes as signed two's complement, and toString(16) drops leading
		// sign bytes. Bytes 00 0A give "a", and bytes FF 80 give "-80".
		BigInteger n = new BigInteger(encoding);
		return n.toString(16);
	}

	public static String decodeOld(String secret, String cryptTag)
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		logger.log(Level.INFO, "Decoding Secrect...");
		if (secret != null && !secret.equals("")) {
			byte[] kbytes = "jaas is the way".getBytes();
			SecretKeySpec key = new SecretKeySpec(kbytes, "Blowfish");

			// Parses the signed hex text produced by encodeOld back into a number.
			BigInteger n = new BigInteger(secret, 16);
			// toByteArray gives the shortest two's-complement form, which is never longer than the
			// original cipher text.
			byte[] encoding = n.toByteArray();
			// toByteArray leaves out leading bytes that only repeat the sign; they are put back, so
			// that the cipher gets whole 8-byte blocks again.
			byte[] blocks = new byte[(encoding.length + 7) / 8 * 8];
			// For a 16-byte cipher text starting 00 00, toByteArray gives 14 bytes; (14 + 7) / 8 *
			// 8 = 16, so two zero bytes are put back in front, and FF bytes are used when the
			// number is negative.
			Arrays.fill(blocks, 0, blocks.length - encoding.length, (byte) (n.signum() < 0 ? -1 : 0));
			System.arraycopy(encoding, 0, blocks, blocks.length - encoding.length, encoding.length);
			encoding = blocks;
			// Create the cipher
			Cipher cipher = Cipher.getInstance("Blowfish");
			// Initialize the cipher for decryption
			cipher.init(Cipher.DECRYPT_MODE, key);
			// doFinal also removes the PKCS5 padding, and the bytes are turned back into text with
			// the platform default charset.
			byte[] decode = cipher.doFinal(encoding);
			return new String(decode);
		}
		return secret;
	}

	public void saveSchedule(String product, String module,
			String timeInterval, String timeUnit, String isEnabled)
			throws Exception {

		// For the WorkLog module of these two products, the sibling WorkLogType module is updated
		// as well.
		boolean checkWorkLogType = (product.equals("QuickBooksOnline") || product
				.equals("Xero")) && module.equals("WorkLog");

		// Only "Mins" is translated, to "MINUTES"; other units are stored as given.
		if ("Mins".equals(timeUnit)) {
			timeUnit = "MINUTES";
		}
		boolean enabled = true;
		try {
			// parseBoolean doesn't throw; null or any text other than "true", ignoring case, gives
			// false.
			enabled = Boolean.parseBoolean(isEnabled);
		} catch (Exception e) {
			enabled = true;
		}
		logger.log(Level.INFO, "enabled#####################################"+ enabled);
		String filePath = IntegrationHandler.getPluginDir() + File.separator+ product;
		String fileName = filePath + File.separator + "integration.json";
		logger.log(Level.INFO, "FilePath#####################################"+ filePath);
		File file = new File(fileName);
		// Only logs; a missing file reads as empty text, and parsing it then throws JSONException.
		if (file.exists()) {
			logger.log(Level.INFO, "File with this path exists and reading from it"+ fileName);
		}

		String integString = IntegrationUtil.readFileAsString(fileName);
		JSONObject integJSON = new JSONObject(integString);
		JSONObject productJSON = integJSON.getJSONObject("product");

		JSONArray moduleJSONArray = productJSON.getJSONArray("modules");

		JSONObject moduleIndexJSONObject = null;
		JSONObject moduleJSONObject = null;
		JSONArray moduleparamsJSONArray = new JSONArray();

		for (int moduleIndex = 0; moduleIndex < moduleJSONArray.length(); moduleIndex++) {
			moduleIndexJSONObject = moduleJSONArray.getJSONObject(moduleIndex);
			moduleJSONObject = moduleIndexJSONObject.getJSONObject("module");
			String name = moduleJSONObject.getString("Name");
			// WorkLogType gets the enabled flag and the schedule values, and scheduleProduct is
			// called inside the loop, before the file is written at the end.
			if (checkWorkLogType && name.equals("WorkLogType")) {
				// Stored as the text "true" or "false", not as a JSON boolean.
				moduleJSONObject.put("enabled", enabled + "");
				// Unlike the module branch below, this branch does not check for params, so a
				// WorkLogType without a params array throws JSONException.
				moduleparamsJSONArray = moduleJSONObject.getJSONArray("params");
				generateScheduleTime(moduleparamsJSONArray, timeInterval,
						timeUnit);
				IntegrationHandler.getInstance().scheduleProduct(product, module,
						true, null);
			}
			if (name.equals(module)) {
				if (moduleJSONObject.has("params")) {
					moduleparamsJSONArray = moduleJSONObject
							.getJSONArray("params");
					generateScheduleTime(moduleparamsJSONArray, timeInterval,
							timeUnit);
				}
				moduleJSONObject.put("enabled", enabled + "");

			}
		}
		// Overwrites the same file that was read at the top.
		FileWriter outFile = new FileWriter(fileName, false);
		outFile.write(integJSON.toString(2));
		outFile.flush();
		outFile.close();
	}

	private void generateScheduleTime(JSONArray moduleparamsJSONArray,
			String timeInterval, String timeUnit) throws JSONException {
		JSONObject param;
		boolean intervalSet = false;
		boolean unitSet = false;
		// Every entry named TimeInterval or TimeUnit gets the new value.
		for (int j = 0; j < moduleparamsJSONArray.length(); j++) {
			param = moduleparamsJSONArray.getJSONObject(j);
			String key = param.getString("Name");
			if ("TimeInterval".equals(key)) {
				param.put("Value", timeInterval);
				moduleparamsJSONArray.put(j, param);
				intervalSet = true;
			} else if ("TimeUnit".equals(key)) {
				param.put("Value", timeUnit);
				moduleparamsJSONArray.put(j, param);
				unitSet = true;
			}
		}
		// Missing entries are appended, so both names exist after the call. Params [{Name:
		// TimeInterval, Value: 5}] with "10" and "MINUTES" become Value "10" plus a new TimeUnit
		// entry set to MINUTES.
		if (!intervalSet) {
			JSONObject intervalJSON = new JSONObject();
			intervalJSON.put("Name", "TimeInterval");
			intervalJSON.put("Value", timeInterval);
			moduleparamsJSONArray.put(intervalJSON);
		}
		if (!unitSet) {
			JSONObject unitJSON = new JSONObject();
			unitJSON.put("Name", "TimeUnit");
			unitJSON.put("Value", timeUnit);
			moduleparamsJSONArray.put(unitJSON);
		}
	}

	public Properties getProductList() throws Exception {
		String filePath = IntegrationHandler.getPluginDir() + File.separator
				+ "IntegrationFrameWork" + File.separator + "register.properties";
		File file = new File(filePath);
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			// A missing file gives empty properties, whose keys are the registered product names.
			if (file.exists()) {
				fis = new FileInputStream(file);
				props.load(fis);
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		return props;
	}

	/**
	 * To update the Integration content with instance specific Crypt Template.
	 * 
	 * @param isAlgoChanged
	 *            Check if the algorithm is changed.
	 * @param oldCryptTag
	 *            The old Crypt Tag value.
	 * @param newCryptTag
	 *            The new Crypt Tag value.
	 * @throws Exception
	 */
	public void updateMEIntegrationConfiguration(boolean isAlgoChanged,
			String oldCryptTag, String newCryptTag) throws Exception {
		// Defaults: decrypt on read, encrypt on write, and write to the default location.
		updateMEIntegrationConfiguration(isAlgoChanged, oldCryptTag,newCryptTag, false, false, null);
	}

	
	public void updateMEIntegrationConfiguration(boolean isAlgoChanged,
			String oldCryptTag, String newCryptTag, boolean skipencryption, boolean skipdecryption, String plugin) throws Exception {
		logger.log(Level.INFO,
				"Encryption of meintegration using instance specific keys Started ***");
		// Every product listed in register.properties is processed; an empty list makes this a
		// no-op.
		Properties productList = getProductList();
		Iterator products = productList.keySet().iterator();
		while (products.hasNext()) {
			String product = (String) products.next();
			HashMap<String, String> updatedParams = new HashMap<String, String>();
			logger.log(Level.INFO, "skip decryption while getting param is {0}",skipdecryption);
			for (String field : IntegrationConstants.SCONSTANTS) {
				// Decodes with the old settings: Blowfish when isAlgoChanged is true, otherwise
				// AES with oldCryptTag. With skipdecryption the raw stored text is taken. A
				// product without a params array makes getParam throw, which stops the whole run.
				String paramVal = getParam(product, field, isAlgoChanged,oldCryptTag,skipdecryption);
				// Fields the product lacks are skipped, so nothing new is added to its params.
				if (paramVal != null) {
					updatedParams.put(field, paramVal);
				}
			}
			logger.log(Level.INFO, "skip encryption while saving param is {0}",skipencryption);
			// Everything is read before anything is written, so each value is decoded with the old
			// settings before it is encrypted again with AES and newCryptTag. With skipencryption
			// the value is written back as read, and plugin selects the write directory.
			updateProductParams(product, updatedParams, false, newCryptTag,skipencryption,plugin);

		}
		logger.log(Level.INFO,
				"Encryption of meintegration using instance specific keys Ended ***");
	}
}
