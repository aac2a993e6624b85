/*
 * Drives IntegrationServlet's admin actions through TestSupport.post, with the names and values an
 * admin page sends. Each test checks the JSON or JSONP answer and the plugin files and store rows
 * the action leaves behind. setUp resets the state; tearDown waits for background syncs and
 * cancels the Xero schedules a test may have started, so no task runs into the next test. Tests
 * that need tokens first call connectXero, which walks the begin servlet, the authorize page and
 * the callback servlet. The initial-mapping tests rely on the first Account run holding every Xero
 * contact back.
 */
package com.calvodex.integrations;

import static com.calvodex.integrations.TestSupport.awaitSyncs;
import static com.calvodex.integrations.TestSupport.freshState;
import static com.calvodex.integrations.TestSupport.get;
import static com.calvodex.integrations.TestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;
import com.calvodex.integrations.TestSupport.Answer;
import com.calvodex.mspdesk.integ.xero.XeroOAuth2Begin;
import com.calvodex.mspdesk.integ.xero.XeroOAuth2Servlet;

/**
 * The admin actions of IntegrationServlet (listing, mapping, scheduling, syncing, tokens and the
 * initial account mapping), posted as the admin pages post them.
 */
class IntegrationServletAdminTest
{
	/**
	 * Ids of the three Xero contacts that the first Account sync holds back; they are used as keys
	 * of the excluded list and of the mapping rows.
	 */
	private static final String BLUEWATER = "a3f0c1d2-1111-4e5f-8a9b-000000000001", NORTHGATE = "a3f0c1d2-2222-4e5f-8a9b-000000000002",
			CEDAR = "a3f0c1d2-3333-4e5f-8a9b-000000000003";

	@BeforeEach
	void setUp() throws Exception {
		freshState();
	}

	@AfterEach
	void tearDown() throws Exception {
		// Waits before cancelling, so a sync still running finishes inside this test.
		awaitSyncs();
		// Only Xero schedules are cancelled here; the SalesForce test cancels its own task.
		for (String module : new String[] { "Account", "WorkLogType", "WorkLog" }) {
			IntegrationScheduler.cancelTask("Xero_" + module);
		}
	}

	@Test
	void getProductFiltersByDisplayNameInOrderAndWrapsOnlyAPlainCallback() throws Exception {
		// The search is case-insensitive on the display name, and the answer is wrapped in
		// cb(...).
		JSONArray products = jsonp(admin("action", "getProduct", "searchText", "ZOHO", "callback", "cb"));
		assertEquals(List.of("ZohoBooks", "ZohoCRM", "ZohoInvoice"), values(products, "id"));
		assertEquals(List.of("Zoho Books", "Zoho CRM", "Zoho Invoice"), values(products, "text"));
		// A callback that is not a plain name gets the bare array, which new JSONArray parses
		// directly.
		assertEquals(List.of("Xero"), values(new JSONArray(admin("action", "getProduct", "searchText", "xe", "callback", "x=alert(1)").body()), "id"));
	}

	@Test
	void getProductListShowsEachProductAndXeroActiveOnceConnected() throws Exception {
		JSONArray products = new JSONArray(admin("action", "getProductList").body());
		// Products come in id order, which puts Xero at index 2.
		assertEquals(List.of("QuickBooksOnline", "SalesForceCRM", "Xero", "ZohoBooks", "ZohoCRM", "ZohoInvoice"), values(products, "id"));
		JSONObject xero = products.getJSONObject(2);
		assertEquals("Xero", xero.getString("displayName"));
		assertEquals("Sync contacts and items from Xero and export worklogs as invoices.", xero.getString("description"));
		assertEquals("[\"Account\",\"WorkLogType\",\"WorkLog\"]", xero.getJSONArray("modules").toString());
		assertEquals(false, xero.getBoolean("isActive"));
		connectXero();
		// Connecting alone must turn isActive on; no sync or schedule is needed.
		assertEquals(true, new JSONArray(admin("action", "getProductList").body()).getJSONObject(2).getBoolean("isActive"));
	}

	@Test
	void getInvoiceProductListsTheProductsWithAWorkLogModule() throws Exception {
		JSONArray products = jsonp(admin("action", "getInvoiceProduct", "searchText", "", "callback", "cb"));
		// Compared as sets because only membership is checked; SalesForceCRM and ZohoCRM have no
		// WorkLog module.
		assertEquals(new HashSet<>(List.of("QuickBooksOnline", "Xero", "ZohoBooks", "ZohoInvoice")), new HashSet<>(values(products, "id")));
		// The space in "zoho b" must be matched too, leaving only Zoho Books.
		assertEquals(List.of("ZohoBooks"), values(jsonp(admin("action", "getInvoiceProduct", "searchText", "zoho b", "callback", "cb")), "id"));
	}

	@Test
	void getModulesListsTheRegisteredModulesByLabel() throws Exception {
		JSONArray modules = jsonp(admin("action", "getModules", "product", "Xero", "searchText", "", "callback", "cb"));
		// Ids come in the order the product registers its modules, and text is the module's label.
		assertEquals(List.of("Account", "WorkLogType", "WorkLog"), values(modules, "id"));
		assertEquals(List.of("Accounts", "Worklog Types", "Worklogs"), values(modules, "text"));
		assertEquals(List.of("WorkLogType"), values(jsonp(admin("action", "getModules", "product", "Xero", "searchText", "TYPE", "callback", "cb")), "id"));
	}

	@Test
	void getAvailableFieldsGivesTheProductLabelsAndTheMSPFields() throws Exception {
		JSONObject fields = new JSONObject(admin("action", "getAvailableFields", "product", "Xero", "module", "Account").body());
		// The product side lists labels in a fixed order, which this check relies on.
		assertEquals(List.of("Address Line 1", "City", "Country", "Postal Code", "Region", "Contact ID", "Email Address", "Contact Name", "Phone", "Website"),
				values(fields.getJSONArray("Xero"), "text"));
		List<String> msp = values(fields.getJSONArray("MSP"), "id");
		// containsAll is used because the MSP list holds more fields; the message shows the whole
		// list on failure.
		assertTrue(msp.containsAll(List.of("Account Name", "City", "WebUrl", "Contract Date")), msp.toString());
	}

	@Test
	void saveMappingThenLoadMappingReturnsTheSavedPairs() throws Exception {
		// Each pair maps an MSP field label to a Xero field label.
		JSONObject saved = new JSONObject(admin("action", "saveMapping", "product", "Xero", "module", "Account", "mappingData",
				pairs("Account Name", "Contact Name", "City", "City", "EmailId", "Email Address")).body());
		assertEquals("success", saved.getString("statusmessage"));
		// The stored file holds Xero's field name, not its label: "Contact Name" is saved as Name.
		assertEquals("Name", conf("Xero", "Account", "Account_integ.properties").getProperty("Account Name"));
		JSONArray loaded = new JSONArray(admin("action", "loadMapping", "product", "Xero", "module", "Account").body());
		assertEquals(List.of("Account Name", "City", "EmailId"), values(loaded, "key"));
		assertEquals(List.of("Contact Name", "City", "Email Address"), values(loaded, "value"));
		// Account Name is the only pair that cannot be edited.
		assertEquals(List.of("false", "true", "true"), values(loaded, "isEditable"));
	}

	@Test
	void workLogMappingGoesToItsConfigurationsFileAndLoadsWithDefaults() throws Exception {
		// Settings such as worklogTime travel as pairs, just as field mappings do.
		admin("action", "saveMapping", "product", "Xero", "module", "WorkLog", "mappingData", pairs("worklogTime", "minutes", "fillUnitPrice", "false"));
		JSONArray loaded = new JSONArray(admin("action", "loadMapping", "product", "Xero", "module", "WorkLog").body());
		// Saved values must merge with the defaults; keys come back in name order, and the saved
		// values replace the defaults for worklogTime and fillUnitPrice.
		assertEquals(List.of("LineAmountTypes", "dateformat", "fillUnitPrice", "ignoreAdditionalCharges", "worklogTime"), values(loaded, "key"));
		assertEquals(List.of("Get from Xero", "yyyy-MM-dd HH:mm:ss", "false", "true", "minutes"), values(loaded, "value"));
	}

	@Test
	void saveMappingOfSalesforceRebuildsTheSourceQuery() throws Exception {
		admin("action", "saveMapping", "product", "SalesForceCRM", "module", "Account", "mappingData",
				pairs("Account Name", "Account Name", "City", "Billing City", "fillUnitPrice", "true"));
		Properties stored = conf("SalesForceCRM", "Account", "Account_integ.properties");
		// Exact map equality shows that the fillUnitPrice pair is not stored for an Account
		// mapping, and that labels become field names (Billing City becomes BillingCity).
		assertEquals(Map.of("Account Name", "Name", "City", "BillingCity"), new HashMap<>(stored));
		String query = IntegrationUtil.getDataSourceParam("SalesForceCRM", "Account", "q");
		// The regex accepts either field order, because the order of the stored properties is not
		// fixed.
		assertTrue(query.matches("SELECT Id, (Name, BillingCity|BillingCity, Name) FROM Account"), query);
	}

	@Test
	void scheduleIntegrationThenLoadSchedulerConfigurationShowsIntervalNextSyncAndConnection() throws Exception {
		connectXero();
		// Schedules with the unit as the page sends it, "Mins".
		JSONObject scheduled = new JSONObject(admin("action", "scheduleIntegration", "product", "Xero", "module", "Account", "timeInterval", "30", "timeUnit", "Mins",
				"isEnabled", "true").body());
		assertEquals("success", scheduled.getString("statusmessage"));
		assertTrue(IntegrationHandler.getInstance().loadProduct("Xero").getModule("Account").isEnabled());
		JSONObject conf = new JSONObject(admin("action", "loadSchedulerConfiguration", "product", "Xero", "module", "Account").body());
		assertEquals("30", conf.getString("timeinterval"));
		// The unit comes back in canonical form.
		assertEquals("MINUTES", conf.getString("timeunit"));
		// The shown time has no seconds, so the check allows two minutes. For example, scheduled
		// at 10:00:59, the next run at 10:30:59 shows as 10:30 AM, 59 seconds off.
		long next = new SimpleDateFormat("MMM d, yyyy hh:mm a").parse(conf.getString("nextSync")).getTime();
		assertTrue(Math.abs(next - System.currentTimeMillis() - 30 * 60000L) < 120000L, conf.getString("nextSync"));
		assertEquals("true", conf.getString("hasauthtoken"));
		assertEquals("Successfully connected to Xero Organization - Harbour Tech Ltd", conf.getJSONObject("verifyauthtokenjson").getString("description"));
		// No Account sync has run yet, so no held-back list exists.
		assertEquals("false", conf.getString("hasinitialexcludedlist"));
	}

	@Test
	void theStartSchedulesTheEnabledModulesAgainAndNotTheDisabledOnes() throws Exception {
		admin("action", "scheduleIntegration", "product", "SalesForceCRM", "module", "Account", "timeInterval", "5", "timeUnit", "Mins", "isEnabled", "true");
		// A restart on the same plugin folder: the schedules are gone, and the container starts
		// IntegrationServlet.
		IntegrationScheduler.cancelTask("SalesForceCRM_Account");
		// A fresh servlet handling a request plays the container starting IntegrationServlet.
		admin("action", "getProductList");
		// A next run more than four minutes out shows the full 5-minute interval was scheduled
		// again, not an immediate run.
		assertTrue(IntegrationScheduler.getNextSyncTime("SalesForceCRM_Account") > System.currentTimeMillis() + 4 * 60000L);
		// Requester was never enabled, so it gets no task.
		assertNull(IntegrationScheduler.getNextSyncTime("SalesForceCRM_Requester"));
		IntegrationScheduler.cancelTask("SalesForceCRM_Account");
	}

	@Test
	void disableIntegrationOfXeroWorkLogAlsoDisablesWorkLogTypeAndEndsTheSchedule() throws Exception {
		// Enabling WorkLog also enables WorkLogType, as the next assert requires.
		admin("action", "scheduleIntegration", "product", "Xero", "module", "WorkLog", "timeInterval", "1", "timeUnit", "DAYS", "isEnabled", "true");
		Product xero = IntegrationHandler.getInstance().loadProduct("Xero");
		assertTrue(xero.getModule("WorkLog").isEnabled() && xero.getModule("WorkLogType").isEnabled());
		JSONObject disabled = new JSONObject(admin("action", "disableIntegration", "product", "Xero", "module", "WorkLog").body());
		assertEquals("success", disabled.getString("statusmessage"));
		xero = IntegrationHandler.getInstance().loadProduct("Xero");
		assertTrue(!xero.getModule("WorkLog").isEnabled() && !xero.getModule("WorkLogType").isEnabled());
		// "NA" means no task is left for the module.
		assertEquals("NA", new JSONObject(admin("action", "loadSchedulerConfiguration", "product", "Xero", "module", "WorkLog").body()).getString("nextSync"));
	}

	@Test
	void syncNowRunsTheModuleInTheBackgroundButWorkLogOnlyWithAMappingId() throws Exception {
		connectXero();
		JSONObject started = new JSONObject(admin("action", "syncNow", "product", "Xero", "module", "Account").body());
		// The answer comes back before the sync ends.
		assertEquals("Please wait! Sync is in progress.", started.getString("description"));
		awaitSyncs();
		// The first Account run keeps every Xero contact back for the admin's initial mapping.
		assertEquals(setOf(BLUEWATER, NORTHGATE, CEDAR), excluded().keySet());
		// The raw string comparison also fixes the key order of the refusal JSON.
		assertEquals("{\"statusmessage\":\"failed\",\"description\":\"Sync now is disable for worklog.\"}",
				admin("action", "syncNow", "product", "Xero", "module", "WorkLog").body());
	}

	@Test
	void syncNowOfWorkLogWithAMappingIdReExportsThatInvoice() throws Exception {
		connectXero();
		// Bluewater must be mapped to account 1 before a WorkLog export can find its contact.
		write("Xero/Account/conf/uniquemapping_Xero_MSP.properties", BLUEWATER + "=1\n");
		// Maps two Xero item ids to help desk work log types 2 and 1.
		write("Xero/WorkLogType/conf/uniquemapping_Xero_MSP.properties", "b7e2d9a0-2222-4c3d-9e8f-000000000012=1\nb7e2d9a0-1111-4c3d-9e8f-000000000011=2\n");
		Row failed = new Row("IntegrationsInvoiceMapping");
		failed.set("PRODUCTNAME", "Xero");
		failed.set("ACCOUNTID", 1L);
		failed.set("SYNCPERIODSTARTTIME", 1768000000000L);
		failed.set("SYNCPERIODENDTIME", 1769000000000L);
		// A failed export row that syncNow with mappingid retries.
		failed.set("SYNCSTATUS", "Failure : Check if Account sync is done!");
		MemoryStore.getInstance().addRow(failed);
		// The MAPPINGID is read after addRow, so the store fills it in when the row is added.
		admin("action", "syncNow", "product", "Xero", "module", "WorkLog", "mappingid", failed.get("MAPPINGID").toString());
		awaitSyncs();
		// The same Row object is checked, so the export must update this row in place.
		assertEquals("Success", failed.get("SYNCSTATUS"));
		JSONObject invoice = xeroInvoice((String) failed.get("INVOICEID"));
		assertEquals(invoice.getString("InvoiceNumber"), failed.get("INVOICENAME"));
		assertEquals("Bluewater Dental", invoice.getJSONObject("Contact").getString("Name"));
		assertEquals(List.of("Reset mailbox permissions for the finance team", "Replaced the docking station at reception"),
				values(invoice.getJSONArray("LineItems"), "Description"));
		// A single row shows that the retry did not add a second mapping.
		assertEquals(1, MemoryStore.getInstance().getRows("IntegrationsInvoiceMapping").size());
	}

	@Test
	void getInitialSyncProductListsAnEnabledProductWithAccountsToMap() throws Exception {
		connectXero();
		admin("action", "syncNow", "product", "Xero", "module", "Account");
		awaitSyncs();
		// A held-back list alone is not enough; the Account module must also be enabled.
		assertEquals(0, jsonp(admin("action", "getInitialSyncProduct", "searchText", "", "callback", "cb")).length());
		admin("action", "scheduleIntegration", "product", "Xero", "module", "Account", "timeInterval", "1", "timeUnit", "HOURS", "isEnabled", "true");
		assertEquals(List.of("Xero"), values(jsonp(admin("action", "getInitialSyncProduct", "searchText", "", "callback", "cb")), "id"));
	}

	@Test
	void loadInitialConfPagesTheHeldBackAccountsByName() throws Exception {
		connectXero();
		admin("action", "syncNow", "product", "Xero", "module", "Account");
		awaitSyncs();
		JSONObject conf = new JSONObject(admin("action", "loadInitialConf", "product", "Xero", "pgNo", "1").body());
		// Sorted by name: by id the order would be Bluewater, Northgate, Cedar.
		assertEquals(List.of(BLUEWATER, CEDAR, NORTHGATE), values(conf.getJSONArray("Xero"), "id"));
		assertEquals(List.of("Bluewater Dental", "Cedar Law Group", "Northgate Logistics"), values(conf.getJSONArray("Xero"), "text"));
		assertEquals(setOf("Acme Corp", "Globex"), new HashSet<>(values(conf.getJSONArray("MSP"), "text")));
		// ProductLength counts every held-back account, not just this page.
		assertEquals(3, conf.getInt("ProductLength"));
		assertEquals(0, new JSONObject(admin("action", "loadInitialConf", "product", "Xero", "pgNo", "2").body()).getJSONArray("Xero").length());
	}

	@Test
	void saveInitialMappingMapsOrCreatesAccountsOnceEach() throws Exception {
		connectXero();
		admin("action", "syncNow", "product", "Xero", "module", "Account");
		awaitSyncs();
		// "-2" asks for a new help desk account named by otherAccount. Cedar asks for account 1,
		// which Bluewater already took.
		JSONArray rows = new JSONArray().put(row(BLUEWATER, "1", "Bluewater Dental")).put(row(NORTHGATE, "-2", "Northgate Logistics")).put(row(CEDAR, "1", "Cedar Law Group"));
		JSONObject saved = new JSONObject(admin("action", "saveInitialMapping", "product", "Xero", "module", "Account", "mappingData", rows.toString()).body());
		assertEquals("success", saved.getString("statusmessage"));
		// Cedar's refused pair must produce this warning while the call still succeeds.
		assertTrue(saved.getString("description").startsWith("Some Accounts have not been mapped."), saved.toString());
		Long northgate = AccountUtil.getInstance().getMSPAccountId("Northgate Logistics");
		// Northgate is mapped to the account created for it, and Cedar is absent.
		assertEquals(Map.of(BLUEWATER, "1", NORTHGATE, northgate.toString()), new HashMap<>(conf("Xero", "Account", "uniquemapping_Xero_MSP.properties")));
		// Only the unmapped account stays held back.
		assertEquals(setOf(CEDAR), excluded().keySet());
		awaitSyncs();
		JSONObject conf = new JSONObject(admin("action", "loadInitialConf", "product", "Xero", "pgNo", "1").body());
		assertEquals(List.of(CEDAR), values(conf.getJSONArray("Xero"), "id"));
		// Accounts already in the mapping (1 and Northgate's new one) are no longer offered,
		// leaving only 2.
		assertEquals(List.of("2"), values(conf.getJSONArray("MSP"), "id"));
	}

	@Test
	void saveAuthtokenStoresTheOrganizationInPlaceOrAsANewParam() throws Exception {
		JSONObject saved = new JSONObject(admin("action", "saveAuthtoken", "product", "ZohoBooks", "orgId", "600012345").body());
		assertEquals("Organization saved successfully", saved.getString("description"));
		// ZohoBooks already has organization_id, so its value is replaced in place.
		assertEquals("600012345", IntegrationUtil.getParam("ZohoBooks", "organization_id"));
		admin("action", "saveAuthtoken", "product", "Xero", "orgId", "42");
		JSONArray params = IntegrationUtil.getIntegJSON("Xero").getJSONObject("product").getJSONArray("params");
		// Xero has no such parameter, so a new one is appended at the end; similar ignores key
		// order.
		assertTrue(new JSONObject("{\"Name\":\"organization_id\",\"Value\":\"42\",\"Type\":\"parameters\"}").similar(params.getJSONObject(params.length() - 1)), params.toString());
	}

	@Test
	void aUserWithoutTheSDAdminRoleIsRefusedAndNothingRuns() throws Exception {
		String shipped = read("Xero/Account/conf/Account_integ.properties");
		// Lacking the SDAdmin role, the servlet must refuse the request.
		System.setProperty("helpdesk.roles", "SDTechnician");
		try {
			Answer answer = admin("action", "saveMapping", "product", "Xero", "module", "Account", "mappingData", pairs("City", "City"));
			assertEquals("You are not authorized to access this servlet", answer.body());
		} finally {
			// Cleared in finally so that later tests run as admin again.
			System.clearProperty("helpdesk.roles");
		}
		// An unchanged file shows the mapping was never saved.
		assertEquals(shipped, read("Xero/Account/conf/Account_integ.properties"));
	}

	@Test
	void aGetOfAWritingActionIsRedirectedAndNothingRuns() throws Exception {
		String shipped = read("Xero/Account/conf/Account_integ.properties");
		Answer answer = get(new IntegrationServlet(), "action", "saveMapping", "product", "Xero", "module", "Account", "mappingData", pairs("City", "City"));
		// A GET of a writing action must redirect with an empty body and change nothing.
		assertEquals("/AuthError.jsp", answer.redirect);
		assertEquals("", answer.body());
		assertEquals(shipped, read("Xero/Account/conf/Account_integ.properties"));
	}

	private static Answer admin(String... namesAndValues) throws Exception {
		// A new servlet for each call, so no servlet state carries over between actions.
		return post(new IntegrationServlet(), namesAndValues);
	}

	/**
	 * The list a JSONP answer for callback "cb" wraps.
	 */
	private static JSONArray jsonp(Answer answer) {
		String body = answer.body();
		assertTrue(body.startsWith("cb(") && body.endsWith(")"), body);
		// Strips the 3-character "cb(" prefix and the closing parenthesis.
		return new JSONArray(body.substring(3, body.length() - 1));
	}

	/**
	 * Connects Xero as the admin does: XeroOAuth2Begin, the authorize page, XeroOAuth2Servlet.
	 */
	private static void connectXero() throws Exception {
		IntegrationUtil.saveParam("Xero", "consumer_key", "xero-client");
		IntegrationUtil.saveParam("Xero", "consumer_secret", "xero-secret");
		// Spaces in the begin servlet's redirect are escaped so URL accepts it.
		HttpURLConnection page = (HttpURLConnection) new URL(get(new XeroOAuth2Begin()).redirect.replace(" ", "%20")).openConnection();
		// Not following the redirect keeps the authorize page's Location header, which carries
		// code and state.
		page.setInstanceFollowRedirects(false);
		String code = page.getHeaderField("Location").replaceAll(".*[?&]code=([^&]*).*", "$1");
		// The callback must finish without a redirect once it gets the matching code and state.
		assertNull(get(new XeroOAuth2Servlet(), "code", code, "state", page.getHeaderField("Location").replaceAll(".*[?&]state=([^&]*).*", "$1")).redirect);
	}

	private static JSONObject xeroInvoice(String invoiceId) throws Exception {
		HttpURLConnection list = (HttpURLConnection) new URL("https://api.xero.com/api.xro/2.0/Invoices").openConnection();
		list.setRequestProperty("Authorization", IntegrationUtil.getParam("Xero", "Authorization"));
		// Lists every invoice and searches by id; failing that, it throws AssertionError.
		JSONArray invoices = new JSONObject(new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("Invoices");
		for (int i = 0; i < invoices.length(); i++) {
			if (invoices.getJSONObject(i).getString("InvoiceID").equals(invoiceId)) {
				return invoices.getJSONObject(i);
			}
		}
		throw new AssertionError("Xero holds no invoice " + invoiceId);
	}

	/**
	 * The Xero Account records held back for the initial mapping, by Xero id.
	 */
	private static HashMap excluded() throws Exception {
		// The file holds a map keyed by product_module, whose values map each Xero id to its
		// held-back record.
		HashMap all = (HashMap) IntegrationUtil.getInstance().deserialize(plugin("Xero/Account/conf/InitialSyncExcludedList.ser").toFile());
		return (HashMap) all.get("Xero_Account");
	}

	private static String pairs(String... mspAndProduct) {
		JSONArray pairs = new JSONArray();
		// Walks the arguments in pairs; an odd count runs past the end of the array.
		for (int i = 0; i < mspAndProduct.length; i += 2) {
			pairs.put(new JSONObject().put("msp", mspAndProduct[i]).put("integratedProduct", mspAndProduct[i + 1]));
		}
		return pairs.toString();
	}

	private static JSONObject row(String productId, String msp, String otherAccount) {
		return new JSONObject().put("integratedProduct", productId).put("msp", msp).put("otherAccount", otherAccount);
	}

	private static List<String> values(JSONArray array, String key) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			// toString makes booleans and numbers compare as strings, such as "false" for
			// isEditable.
			values.add(array.getJSONObject(i).get(key).toString());
		}
		return values;
	}

	private static HashSet<String> setOf(String... values) {
		return new HashSet<>(Arrays.asList(values));
	}

	private static Properties conf(String product, String module, String file) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(plugin(product + "/" + module + "/conf/" + file).toFile())) {
			props.load(in);
		}
		return props;
	}

	private static Path plugin(String path) {
		// Splitting on "/" builds the path one segment at a time.
		return Paths.get(IntegrationHandler.getPluginDir(), path.split("/"));
	}

	private static String read(String path) throws Exception {
		return Files.readString(plugin(path));
	}

	private static void write(String path, String content) throws Exception {
		// Creates the conf folders that a module's mapping file needs before it is written.
		Files.createDirectories(plugin(path).getParent());
		Files.writeString(plugin(path), content);
	}
}
