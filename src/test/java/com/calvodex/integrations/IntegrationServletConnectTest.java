/*
 * Drives IntegrationServlet through the admin actions that connect Xero, QuickBooks Online, the
 * Zoho products and Salesforce, then checks what the servlet and IntegrationUtil report
 * afterwards. Every test starts from TestSupport.freshState, and each servlet call goes through
 * TestSupport.post or get. Their shared session map lets one call see what an earlier call stored.
 * The connect helpers run the OAuth steps in order: save the client key and secret, open the
 * authorize page without following its redirect, read the code from the Location header, then hand
 * the code to the product's exchange step. Tokens and organisation settings exist only after that
 * exchange.
 */
package com.calvodex.integrations;

import static com.calvodex.integrations.TestSupport.awaitSyncs;
import static com.calvodex.integrations.TestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;
import com.calvodex.mspdesk.integ.qb.servlet.QBOAuth2Servlet;
import com.calvodex.mspdesk.integ.xero.XeroOAuth2Begin;
import com.calvodex.mspdesk.integ.xero.XeroOAuth2Servlet;

/**
 * The admin actions that connect products and read what they hold: tokens, organisation names,
 * sync summaries and history, integrated accounts, invoices and their PDFs, the Xero certificate.
 */
public class IntegrationServletConnectTest
{
	/**
	 * Deletes and re-copies the plugin directory, resets the in-memory store and restarts the
	 * remote services, so tokens and sync files from one test do not carry into the next.
	 */
	@BeforeEach
	public void fresh() throws Exception {
		TestSupport.freshState();
	}

	/**
	 * Uses a new servlet for each call and returns only the written text; streamed bytes and
	 * redirects are dropped, which is why pdf() reads the Answer itself.
	 */
	private static String call(String... namesAndValues) throws Exception {
		return post(new IntegrationServlet(), namesAndValues).body();
	}

	/**
	 * Parses the reply as a JSON object, so a reply that is not JSON, such as the empty answer to
	 * saving the portal, throws here and must go through call instead.
	 */
	private static JSONObject action(String... namesAndValues) throws Exception {
		return new JSONObject(call(namesAndValues));
	}

	/**
	 * Takes name/value pairs and saves each with its own saveParam call, failing at the first
	 * reply whose statusmessage is not "success"; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private static void saveParams(String product, String... namesAndValues) throws Exception {
		for (int i = 0; i < namesAndValues.length; i += 2) {
			assertEquals("success", action("action", "saveParam", "product", product, "param_name", namesAndValues[i], "param_value", namesAndValues[i + 1]).getString("statusmessage"));
		}
	}

	/** Opens an authorize page (query values URL-encoded) and returns where it redirects to. */
	private static String authorize(String authorizeUrl) throws Exception {
		// Keeps everything up to and including the '?', then URL-encodes each value so that a
		// redirect_uri with ':' and '/' survives the request; for example "a?x=1 2" becomes
		// "a?x=1+2&", with the trailing '&' left in place. Names are copied without encoding.
		StringBuilder url = new StringBuilder(authorizeUrl.substring(0, authorizeUrl.indexOf('?') + 1));
		for (String pair : authorizeUrl.substring(authorizeUrl.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			url.append(pair, 0, eq + 1).append(URLEncoder.encode(pair.substring(eq + 1), StandardCharsets.UTF_8)).append('&');
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
		// Redirects are not followed, so the 302 itself can be checked and its Location header,
		// which carries the code, can be read; any other status fails the test.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	private static String query(String url, String name) {
		// The greedy ".*" makes the last "name=" in the URL win, and the value ends at the next
		// '&' without URL-decoding; for "x?code=abc&state=qb" and "code" the result is "abc". If
		// the name is absent the pattern does not match and the whole URL comes back unchanged.
		return url.replaceAll(".*[?&]" + name + "=([^&]+).*", "$1");
	}

	private static void connectZoho(String product) throws Exception {
		// Every Zoho product keeps its grant code under grantCodeCRM, and generateOAuthToken must
		// come after that save because it exchanges the stored code; the redirect_uri only shapes
		// the Location the code is read from, since the redirect is not followed.
		saveParams(product, "consumer_key", "zoho-client", "consumer_secret", "zoho-secret");
		String redirect = authorize("https://accounts.zoho.com/oauth/v2/auth?response_type=code&client_id=zoho-client&redirect_uri=http://localhost:8080/servlet/DebugServlet");
		saveParams(product, "grantCodeCRM", query(redirect, "code"));
		assertEquals("success", action("action", "generateOAuthToken", "product", product).getString("statusmessage"));
	}

	private static void connectXero() throws Exception {
		saveParams("Xero", "consumer_key", "xero-client", "consumer_secret", "xero-secret");
		// The authorize URL is the redirect that XeroOAuth2Begin sends; the code and state then go
		// to XeroOAuth2Servlet, whose page must close the window. Both servlet calls share
		// TestSupport's session map, so anything the first call stores there is visible to the
		// callback.
		String redirect = authorize(TestSupport.get(new XeroOAuth2Begin()).redirect);
		assertTrue(TestSupport.get(new XeroOAuth2Servlet(), "code", query(redirect, "code"), "state", query(redirect, "state")).body().contains("window.close()"));
	}

	private static void connectQuickBooks() throws Exception {
		saveParams("QuickBooksOnline", "consumer_key", "qb-client", "consumer_secret", "qb-secret");
		String redirect = authorize("https://appcenter.intuit.com/connect/oauth2?client_id=qb-client&response_type=code&scope=com.intuit.quickbooks.accounting&redirect_uri=http://localhost:8080/servlet/QBOAuth2Servlet&state=qb");
		// QuickBooks also needs the realmId from the redirect; the callback's answer is not
		// checked, so a failed exchange only shows up in later assertions.
		TestSupport.get(new QBOAuth2Servlet(), "code", query(redirect, "code"), "realmId", query(redirect, "realmId"));
	}

	/** Sends an invoice to the remote stand-in with the product's token; its answer. */
	private static JSONObject sendInvoice(String product, String url, String invoice) throws Exception {
		// Calls the remote API directly rather than through the servlet, so the invoice exists
		// remotely before downloadInvoiceAsPDF asks for it. Writing to the output stream makes
		// HttpURLConnection send a POST, and getInputStream throws IOException on an error status,
		// so a refused invoice fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		// Sends the stored Authorization param as the header; for Zoho products that param carries
		// the "Zoho-oauthtoken " prefix checked in another test.
		c.setRequestProperty("Authorization", IntegrationUtil.getParam(product, "Authorization"));
		try (OutputStream out = c.getOutputStream()) {
			out.write(invoice.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static String pdf(String product, String invoiceId) throws Exception {
		// The PDF comes through the output stream, not the writer; ISO-8859-1 maps each byte to
		// one char, so the binary file survives the conversion and text markers such as "(Total:
		// 90.00)" can be found with contains.
		return post(new IntegrationServlet(), "action", "downloadInvoiceAsPDF", "product", product, "invoiceId", invoiceId).bytes.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void verifyAuthTokenReportsUnsetThenConnectedAndTheZohoOrganizations() throws Exception {
		// Before any connect, the servlet reports that no token is set, and hasauthtoken is the
		// string "false", not a JSON boolean.
		JSONObject unset = action("action", "verifyAuthToken", "product", "Xero");
		assertEquals("AuthToken not set yet", unset.getString("description"));
		assertEquals("false", unset.getString("hasauthtoken"));
		connectXero();
		JSONObject verified = action("action", "verifyAuthToken", "product", "Xero");
		assertEquals("Successfully connected to Xero Organization - Harbour Tech Ltd", verified.getString("description"));
		// Several fields are joined with spaces into one string, so a single assertEquals shows
		// all of them when it fails.
		assertEquals("valid true", verified.getString("organizationidstatus") + " " + verified.getString("hasauthtoken"));
		connectQuickBooks();
		assertEquals("Successfully connected to QuickBooksOnline Company - Summit IT Services", action("action", "verifyAuthToken", "product", "QuickBooksOnline").getString("description"));
		connectZoho("ZohoBooks");
		// ZohoBooks reports the status "empty" along with the one organisation the account has;
		// after saveAuthtoken picks that organisation's id, the status becomes "valid".
		JSONObject books = action("action", "verifyAuthToken", "product", "ZohoBooks");
		JSONObject organization = books.getJSONArray("organizations").getJSONObject(0);
		assertEquals("empty 1 60012345678 Pinecrest Managed Services", books.getString("organizationidstatus") + " " + books.getInt("organizationscount") + " " + organization.getString("orgid") + " " + organization.getString("orgname"));
		action("action", "saveAuthtoken", "product", "ZohoBooks", "orgId", "60012345678");
		assertEquals("valid", action("action", "verifyAuthToken", "product", "ZohoBooks").getString("organizationidstatus"));
	}

	@Test
	public void generateOAuthTokenPointsEachZohoProductAtItsApi() throws Exception {
		// Each row holds a product, the URL expected for its Account data source and the URL
		// expected for its Requester data source; connectZoho runs for each product in turn
		// without freshState in between.
		String[][] expected = {{"ZohoCRM", "https://www.zohoapis.com/crm/v2/Accounts", "https://www.zohoapis.com/crm/v2/Contacts"},
				{"ZohoBooks", "https://books.zoho.com/api/v3/contacts", "https://books.zoho.com/api/v3/contacts/contactpersons"},
				{"ZohoInvoice", "https://invoice.zoho.com/api/v3/contacts", "https://invoice.zoho.com/api/v3/contacts/contactpersons"}};
		for (String[] e : expected) {
			connectZoho(e[0]);
			assertTrue(IntegrationUtil.getParam(e[0], "Authorization").startsWith("Zoho-oauthtoken "));
			assertEquals(e[1], IntegrationUtil.getDataSourceParam(e[0], "Account", "URL"));
			assertEquals(e[2], IntegrationUtil.getDataSourceParam(e[0], "Requester", "URL"));
		}
		// ZohoInvoice's integration JSON must also carry the invoices endpoint, which is checked
		// by searching its text for the quoted URL.
		assertTrue(IntegrationUtil.getIntegJSON("ZohoInvoice").toString().contains("\"https://invoice.zoho.com/api/v3/invoices\""));
		// The secret is stored encoded; once connected, the portal is no longer saved.
		assertFalse(Files.readString(Paths.get(IntegrationUtil.getIntegrationFileName("ZohoCRM"))).contains("zoho-secret"));
		assertEquals("zoho-secret", IntegrationUtil.getParam("ZohoCRM", "consumer_secret"));
		// After connecting, saving the portal answers empty text rather than JSON, so this goes
		// through call, because action would fail to parse it.
		assertEquals("", call("action", "saveParam", "product", "ZohoCRM", "param_name", "portal", "param_value", "2"));
		// A grant code is good for one exchange only.
		assertEquals("Failed to generate Access Token. Try regenerating Authorization Code.", action("action", "generateOAuthToken", "product", "ZohoCRM").getString("statusmessage"));
	}

	@Test
	public void generateAuthtokenSalesForceConnectsAndGetOrgNameAnswers() throws Exception {
		// With no credentials saved, getOrgName fails.
		assertEquals("failure", action("action", "getOrgName", "product", "SalesForceCRM").getString("statusmessage"));
		saveParams("SalesForceCRM", "consumer_key", "sf-client", "consumer_secret", "sf-secret", "usernameSF", "admin@summitcloud.example", "passwordSF", "wrong", "accesstokenSF", "tok");
		// The saved password is "wrong", so generating the token fails; this call passes no
		// product parameter.
		assertEquals("failure", action("action", "generateAuthtokenSalesForce").getString("statusmessage"));
		JSONObject saved = action("action", "saveParam", "product", "SalesForceCRM", "param_name", "passwordSF", "param_value", "Sales4ce!");
		// Saving passwordSF answers with its own description.
		assertEquals("Password saved successfully.", saved.getString("description"));
		assertEquals("success", action("action", "generateAuthtokenSalesForce").getString("statusmessage"));
		// After a successful login, the Requester data source points at the Salesforce instance's
		// query endpoint.
		assertEquals("https://stub.my.salesforce.com/services/data/v58.0/query", IntegrationUtil.getDataSourceParam("SalesForceCRM", "Requester", "URL"));
		assertEquals("Summit Cloud Partners", action("action", "getOrgName", "product", "SalesForceCRM").getString("description"));
	}

	@Test
	public void xeroSyncsShowInSummaryHistoryAccountsAndWorkLogTypes() throws Exception {
		connectXero();
		// After the Xero exchange, the access_token param holds the client id that was saved as
		// consumer_key.
		assertEquals("xero-client", IntegrationUtil.getParam("Xero", "access_token"));
		assertEquals("Harbour Tech Ltd", action("action", "getOrgName", "product", "Xero").getString("description"));
		// syncNow returns before the run ends, so awaitSyncs waits before the mapping is saved;
		// saving the mapping starts a second run, which is awaited the same way.
		action("action", "syncNow", "product", "Xero", "module", "Account");
		awaitSyncs();
		action("action", "saveInitialMapping", "product", "Xero", "module", "Account", "mappingData", "[{\"integratedProduct\":\"a3f0c1d2-1111-4e5f-8a9b-000000000001\",\"msp\":\"1\",\"otherAccount\":\"\"}]");
		awaitSyncs();

		JSONObject summary = action("action", "loadSummary", "product", "Xero").getJSONArray("SummaryDetails").getJSONObject(0);
		assertEquals("Xero", summary.getString("prodName"));
		JSONObject accounts = summary.getJSONArray("DetailsArray").getJSONObject(0);
		// In the latest run, the mapping, one account was updated and none added, and the module's
		// status reads Disabled.
		assertEquals("Accounts 0 1 success Disabled", accounts.getString("module") + " " + accounts.get("Add") + " " + accounts.get("Update") + " " + accounts.getString("syncmessage") + " " + accounts.getString("Status"));
		JSONObject history = action("action", "loadHistory", "product", "Xero", "module", "Account", "pageNo", "1");
		// There is one history entry per run: the first entry shows one modified account, matching
		// the mapping run's Update count, and the second shows none.
		assertEquals(2, history.getInt("size"));
		assertEquals(1, history.getJSONArray("HistoryDetails").getJSONObject(0).getInt("Modified"));
		assertEquals(0, history.getJSONArray("HistoryDetails").getJSONObject(1).getInt("Modified"));

		// The callback name wraps the JSON array as in JSONP. The upper-case "ACME" still finds
		// the one account with id 1, so the search ignores case, while "glob" finds nothing and
		// gives an empty array inside the callback.
		assertEquals("cb([{\"id\":\"1\",\"text\":\"Acme Corp\"}])", call("action", "loadIntegratedProductAccounts", "product", "Xero", "searchText", "ACME", "callback", "cb"));
		assertEquals("cb([])", call("action", "loadIntegratedProductAccounts", "product", "Xero", "searchText", "glob", "callback", "cb"));
		// The Items that the WorkLogType run brought in are mapped; the help desk's own types are not.
		JSONObject statuses = action("action", "getWorkLogTypeStatuses", "product", "Xero");
		assertEquals(3, statuses.getJSONArray("mapped").length());
		// The names are compared as sets, so the order in which the servlet lists unmapped types
		// does not matter.
		assertEquals(Set.of("Onsite Support", "Remote Support"), new HashSet<Object>(statuses.getJSONArray("unmapped").toList()));
	}

	@Test
	public void loadInvoicesListsTheAccountsInvoicesOfTheProduct() throws Exception {
		// Two rows belong to account 1 (one Xero, one ZohoBooks) and one Xero row to account 2, so
		// only the Xero row of account 1 must come back; an end time of -1 is shown as "NA".
		Object[][] rows = {{1L, "Xero", "INV-0007", "inv-7"}, {1L, "ZohoBooks", "INV-000001", "46"}, {2L, "Xero", "INV-0008", "inv-8"}};
		for (Object[] values : rows) {
			Row row = new Row("IntegrationsInvoiceMapping");
			row.set("ACCOUNTID", values[0]);
			row.set("PRODUCTNAME", values[1]);
			row.set("INVOICENAME", values[2]);
			row.set("INVOICEID", values[3]);
			row.set("SYNCPERIODSTARTTIME", 1767225600000L);
			row.set("SYNCPERIODENDTIME", -1L);
			row.set("SYNCSTATUS", "Success");
			// Rows go straight into the in-memory store and no sync runs, so loadInvoices reads
			// only these three.
			MemoryStore.getInstance().addRow(row);
		}
		JSONArray invoices = action("action", "loadInvoices", "product", "Xero", "accountId", "1").getJSONArray("Invoices");
		assertEquals(1, invoices.length());
		JSONObject invoice = invoices.getJSONObject(0);
		assertEquals("INV-0007 inv-7 Success NA", invoice.getString("InvoiceName") + " " + invoice.getString("InvoiceId") + " " + invoice.getString("SyncStatus") + " " + invoice.getString("SyncPeriodEndTime"));
		// The start time is formatted in the JVM's time zone, so the pattern allows either of two
		// days and any 12-hour clock time.
		assertTrue(invoice.getString("SyncPeriodStartTime").matches("(Dec 31, 2025|Jan 1, 2026) \\d\\d:\\d\\d [AP]M"));
	}

	@Test
	public void downloadInvoiceAsPDFStreamsTheInvoiceTheServiceHolds() throws Exception {
		connectQuickBooks();
		// Invoice 101 is not created here; the test expects the remote QuickBooks service to hold
		// it already.
		String qb = pdf("QuickBooksOnline", "101");
		assertTrue(qb.startsWith("%PDF") && qb.contains("(Invoice 1001)") && qb.contains("(To: Bluewater Dental)"));

		connectXero();
		// Two units at 45 make the 90.00 total checked below, and the invoice id is read from the
		// remote reply.
		String xeroId = sendInvoice("Xero", "https://api.xero.com/api.xro/2.0/Invoices", "{\"Invoices\":[{\"Type\":\"ACCREC\",\"Contact\":{\"ContactID\":\"a3f0c1d2-2222-4e5f-8a9b-000000000002\"},\"LineItems\":[{\"Quantity\":2,\"UnitAmount\":45}]}]}").getJSONArray("Invoices").getJSONObject(0).getString("InvoiceID");
		String xero = pdf("Xero", xeroId);
		assertTrue(xero.startsWith("%PDF") && xero.contains("(To: Northgate Logistics)") && xero.contains("(Total: 90.00)"));

		connectZoho("ZohoBooks");
		// As in the verifyAuthToken test, the organisation is chosen with saveAuthtoken before any
		// ZohoBooks invoice is sent or downloaded.
		action("action", "saveAuthtoken", "product", "ZohoBooks", "orgId", "60012345678");
		// Three units at 20 give the 60.00 total checked below.
		String zohoId = sendInvoice("ZohoBooks", "https://books.zoho.com/api/v3/invoices", "{\"customer_id\":\"460000000026050\",\"line_items\":[{\"quantity\":3,\"rate\":20}]}").getJSONObject("invoice").getString("invoice_id");
		String books = pdf("ZohoBooks", zohoId);
		assertTrue(books.startsWith("%PDF") && books.contains("(To: Oakridge School)") && books.contains("(Total: 60.00)"));
		// The service's answer for an invoice it does not hold is an error, not a PDF.
		assertThrows(ServletException.class, () -> pdf("ZohoBooks", "460000000099999"));
	}

	@Test
	public void getPublicKeyAnswersTheRegeneratedCertificate() throws Exception {
		// regeneratePublicKey answers the new certificate as PEM text; getPublicKey must then
		// return exactly that text, and the keystore's alias and type params and its file under
		// the plugin directory must exist.
		String pem = call("action", "regeneratePublicKey", "product", "Xero");
		assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"));
		assertEquals(pem, call("action", "getPublicKey", "product", "Xero"));
		assertEquals("sdpmsptoXero PKCS12", IntegrationUtil.getParam("Xero", "alias") + " " + IntegrationUtil.getParam("Xero", "keystoretype"));
		assertTrue(Files.exists(Paths.get(IntegrationHandler.getPluginDir(), "Xero", "public_privatekey.pfx")));
	}
}
