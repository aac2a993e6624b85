/*
 * Runs the sync flows end to end. Each test connects a product the way its admin page does, starts
 * a sync through IntegrationServlet, waits for the background runs with awaitSyncs, and then
 * inspects the in-memory store, the files under the plugin directory and the static data of
 * RemoteServices. The helper remote() returns the live seed arrays, so tests that change them in
 * place change what later requests in the same test receive. Every test syncs Accounts before
 * mapping them, and the contact and item checks read what the mapping or syncNow runs left behind.
 */
package com.calvodex.integrations;

import static com.calvodex.integrations.TestSupport.awaitSyncs;
import static com.calvodex.integrations.TestSupport.freshState;
import static com.calvodex.integrations.TestSupport.get;
import static com.calvodex.integrations.TestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;
import com.calvodex.mspdesk.integ.xero.XeroOAuth2Begin;
import com.calvodex.mspdesk.integ.xero.XeroOAuth2Servlet;

import remote.RemoteServices;

/**
 * The sync flows of accounts, contacts and Xero items into the help desk, and the schedule, each
 * started as the admin pages start it.
 */
public class SyncFlowTest
{
	/**
	 * One servlet serves every call, and TestSupport.call runs init again before each request.
	 */
	static final IntegrationServlet servlet = new IntegrationServlet();

	@BeforeEach
	void fresh() throws Exception {
		// Also clears the shared session map, so OAuth state from one connect does not reach the
		// next test.
		freshState();
	}

	/**
	 * Connects the product as its admin page does: Salesforce with the user's password, the others
	 * with a code from the stand-in's authorize page that the program exchanges.
	 */
	static void connect(String product) throws Exception {
		// Salesforce is connected with the password grant and an empty accesstokenSF; the other
		// products go through an authorize page and a code exchange. No reply is checked, so a
		// failed connect only shows in later assertions.
		boolean sf = product.equals("SalesForceCRM"), xero = product.equals("Xero");
		String[] params = sf ? new String[] { "consumer_key", "ck", "consumer_secret", "cs", "usernameSF", "admin@summitcloud.example", "passwordSF", "Sales4ce!", "accesstokenSF", "" }
				: new String[] { "consumer_key", "ck", "consumer_secret", "cs" };
		for (int i = 0; i < params.length; i += 2) {
			post(servlet, "action", "saveParam", "product", product, "param_name", params[i], "param_value", params[i + 1]);
		}
		if (sf) {
			post(servlet, "action", "generateAuthtokenSalesForce", "product", product);
			return;
		}
		// For Xero the authorize URL is XeroOAuth2Begin's redirect with spaces turned into %20 so
		// that URL accepts it; for the Zoho products the URL is built here with an encoded
		// redirect_uri. openConnection sends nothing yet: the request goes out at the first
		// getHeaderField, after redirects have been turned off.
		HttpURLConnection auth = (HttpURLConnection) new URL(xero ? get(new XeroOAuth2Begin()).redirect.replace(" ", "%20")
				: "https://accounts.zoho.com/oauth/v2/auth?response_type=code&client_id=ck&redirect_uri=" + URLEncoder.encode("http://localhost:8080/servlet/XeroOAuth2Servlet", StandardCharsets.UTF_8)).openConnection();
		auth.setInstanceFollowRedirects(false);
		// The code is the text after "code=" up to the next '&' and may be empty; if the Location
		// has no code, the whole Location is kept.
		String code = auth.getHeaderField("Location").replaceFirst(".*[?&]code=([^&]*).*", "$1");
		if (xero) {
			get(new XeroOAuth2Servlet(), "code", code, "state", auth.getHeaderField("Location").replaceFirst(".*[?&]state=", ""));
		} else {
			// The grant code is saved before generateOAuthToken, which exchanges the stored code.
			post(servlet, "action", "saveParam", "product", product, "param_name", "grantCodeCRM", "param_value", code);
			post(servlet, "action", "generateOAuthToken", "product", product);
		}
	}

	/**
	 * Extra name/value pairs are appended after the module, and the call waits for the run so that
	 * callers can read its results straight away.
	 */
	static void sync(String product, String module, String... more) throws Exception {
		String[] args = { "action", "syncNow", "product", product, "module", module };
		post(servlet, concat(args, more));
		awaitSyncs();
	}

	/**
	 * The admin's initial mapping: each product account id to an MSP account id, or "-2" and a
	 * name for a new account.
	 */
	static void mapAccounts(String product, String... idMspName) throws Exception {
		// idMspName comes in triples: the product account id, the MSP account id, and the name for
		// a new account ("" when the account already exists). A length not divisible by three
		// throws on the missing entries. The mapping starts a run, which is awaited.
		JSONArray data = new JSONArray();
		for (int i = 0; i < idMspName.length; i += 3) {
			data.put(new JSONObject().put("integratedProduct", idMspName[i]).put("msp", idMspName[i + 1]).put("otherAccount", idMspName[i + 2]));
		}
		post(servlet, "action", "saveInitialMapping", "product", product, "module", "Account", "mappingData", data.toString());
		awaitSyncs();
	}

	static String[] concat(String[] a, String[] b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	static File file(String... path) {
		// Builds a path under the plugin directory, for example file("Xero", "WorkLogType",
		// "conf", "ItemCode.properties").
		return Paths.get(IntegrationHandler.getPluginDir(), path).toFile();
	}

	static Properties props(String... path) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(file(path))) {
			props.load(in);
		}
		return props;
	}

	static Row row(String table, String column, Object value) {
		// Returns the first row whose column equals value, or null. Because equals is used, the
		// value's type must match the stored one: 1L finds a stored Long 1, but an Integer 1 would
		// not. A null value throws.
		return MemoryStore.getInstance().getRows(table).stream().filter(r -> value.equals(r.get(column))).findFirst().orElse(null);
	}

	/**
	 * A static field of the remote services' stand-in: its seed lists ("seed.xero.Contacts") or the
	 * invoices it was sent ("xeroInvoices").
	 */
	static JSONArray remote(String path) throws Exception {
		// The first key names the static field, each further key goes one JSONObject deeper, and
		// the final value must be a JSONArray or the cast throws. Field.get and JSONObject.get
		// return the stored object, so edits to the returned array change what the remote services
		// answer.
		String[] keys = path.split("\\.");
		Field field = RemoteServices.class.getDeclaredField(keys[0]);
		field.setAccessible(true);
		Object value = field.get(null);
		for (int i = 1; i < keys.length; i++) {
			value = ((JSONObject) value).get(keys[i]);
		}
		return (JSONArray) value;
	}

	/**
	 * The MSP side's counts of the last run.
	 */
	static JSONObject lastRun(String product, String module) throws Exception {
		// Reads the summary file written for the product and module and keeps its "MSP" object,
		// which holds counts such as addSuccess, addFailure and updateSuccess.
		return new JSONObject(IntegrationUtil.readFileAsString(file(product, module, "syncHistory", product + "_" + module + ".json"))).getJSONObject("MSP");
	}

	static int excludedCount(String product) throws Exception {
		// Reads ProductLength from the first page of loadInitialConf. The tests expect it to equal
		// the whole seed list after the first sync and two fewer after two accounts are mapped.
		return new JSONObject(post(servlet, "action", "loadInitialConf", "product", product, "pgNo", "1").body()).getInt("ProductLength");
	}

	/**
	 * The columns are the product, the path of its seed account list, that list's id and name
	 * keys, and the phone expected on the mapped help desk account.
	 */
	@ParameterizedTest
	@CsvSource({ "Xero, seed.xero.Contacts, ContactID, Name, 503-555-0101", "ZohoCRM, seed.zoho.crm.Accounts, id, Account_Name, 206-555-0130",
			"ZohoBooks, seed.zoho.contacts, contact_id, contact_name, 415-555-0110", "SalesForceCRM, seed.salesforce.Account, Id, Name, 702-555-0160" })
	void accountsIntoHelpDesk(String product, String list, String id, String name, String phone) throws Exception {
		connect(product);
		JSONArray accounts = remote(list);
		sync(product, "Account");
		// After the first sync nothing is mapped, so every seed account is counted and the help
		// desk still has only its two accounts.
		assertEquals(accounts.length(), excludedCount(product));
		assertEquals(2, MemoryStore.getInstance().getRows("AccountDefinition").size());

		String newName = accounts.getJSONObject(1).getString(name);
		// The first seed account is mapped to MSP account 1 and the second to a new account under
		// its own name.
		mapAccounts(product, accounts.getJSONObject(0).getString(id), "1", "", accounts.getJSONObject(1).getString(id), "-2", newName);
		assertEquals(accounts.length() - 2, excludedCount(product));
		// The mapped help desk account takes the phone of the product account mapped to it.
		assertEquals(phone, row("AccountDefinition", "ACCOUNTNAME", "Acme Corp").get("LANDLINE"));
		assertNotNull(row("AccountDefinition", "ACCOUNTNAME", newName));
		// Both the existing account and the newly created one count as updates in the mapping run.
		assertEquals(2, lastRun(product, "Account").getInt("updateSuccess"));

		// Accounts made in the product since: a new one is added; one named as an account already
		// mapped fails and leaves that account as it was.
		JSONObject clash = new JSONObject().put(id, "9002").put(name, "Acme Corp").put("Phone", "000").put("phone", "000");
		accounts.put(new JSONObject().put(id, "9001").put(name, "Fresh Co")).put(clash.put("Phones", new JSONArray().put(new JSONObject().put("PhoneNumber", "000"))));
		// The two added accounts are removed in finally, even when the sync throws, so the live
		// seed list is left as it was.
		try {
			sync(product, "Account");
		} finally {
			accounts.remove(accounts.length() - 1);
			accounts.remove(accounts.length() - 1);
		}
		assertNotNull(row("AccountDefinition", "ACCOUNTNAME", "Fresh Co"));
		assertEquals(phone, row("AccountDefinition", "ACCOUNTNAME", "Acme Corp").get("LANDLINE"));
		JSONObject run = lastRun(product, "Account");
		assertEquals(1, run.getInt("addSuccess"));
		assertEquals(1, run.getInt("addFailure"));
		// The exception list is a serialized map keyed by "<product>_Account", whose inner map is
		// keyed by the failing product id, here the clashing "9002".
		HashMap exceptions = (HashMap) IntegrationUtil.getInstance().deserialize(file(product, "Account", "conf", "ExceptionList.ser"));
		assertTrue(((HashMap) exceptions.get(product + "_Account")).containsKey("9002"));
	}

	/**
	 * The first account is mapped (to Acme Corp, or to a new account of its name), the second stays
	 * excluded; the mapping's run also syncs the contacts.
	 */
	@ParameterizedTest
	@CsvSource({ "ZohoCRM, seed.zoho.crm.Accounts, id, 1, Acme Corp, dana@maplebakery.example, eli@granite-eng.example, 0",
			"ZohoBooks, seed.zoho.contacts, contact_id, 1, Acme Corp, ben@riverside.example, carla@oakridge.example, 1",
			"SalesForceCRM, seed.salesforce.Account, Id, -2, Lakeside Hotel, gina@lakeside.example, hugo@copperline.example, 1" })
	void contactsIntoRequesters(String product, String list, String id, String msp, String account, String landed, String left, int failures) throws Exception {
		// After the product come the seed list, the id key, the MSP target passed to mapAccounts,
		// the account name expected, a contact that must land in that account, one that must not,
		// and the expected addFailure count.
		connect(product);
		sync(product, "Account");
		mapAccounts(product, remote(list).getJSONObject(0).getString(id), msp, account);
		// The landed contact's user row carries the ACCOUNTID of the help desk account its product
		// account was mapped to.
		assertEquals(row("AccountDefinition", "ACCOUNTNAME", account).get("ACCOUNTID"), row("UserDefinition", "EMAIL_ID", landed).get("ACCOUNTID"));
		// The contact of the account left unmapped is not created.
		assertNull(row("UserDefinition", "EMAIL_ID", left));
		// ZohoCRM drops the contacts of an excluded account; the others fail on them.
		assertEquals(failures, lastRun(product, "Requester").getInt("addFailure"));
	}

	/**
	 * With sites and the service catalog on, a contact lands in the site and department it names,
	 * with its approver flag.
	 */
	@Test
	void contactsIntoTheirSiteAndDepartmentWithTheApproverFlag() throws Exception {
		// The modules property is set before anything runs and cleared in finally, so the other
		// tests run without sites and the service catalog.
		System.setProperty("helpdesk.modules", "ServiceCatalog,Site");
		try {
			MemoryStore store = MemoryStore.getInstance();
			// Site 10 is tied to MSP account 1 and holds department 10, and the contact's "site"
			// and "department" values below name them.
			Row site = new Row("SiteDefinition"), siteOfAcme = new Row("AccountSiteMapping"), department = new Row("DepartmentDefinition");
			site.set("SITEID", 10L);
			site.set("SITENAME", "Acme Lab");
			siteOfAcme.set("ACCOUNTID", 1L);
			siteOfAcme.set("SITEID", 10L);
			department.set("DEPTID", 10L);
			department.set("DEPTNAME", "Lab");
			department.set("SITEID", 10L);
			store.addRow(site);
			store.addRow(siteOfAcme);
			store.addRow(department);
			// The first contact person of the product account mapped below is changed in place in
			// the live seed list to name that site and department.
			remote("seed.zoho.contactpersons.460000000026049").getJSONObject(0).put("site", "Acme Lab").put("department", "Lab");
			// The Requester field mapping is rewritten before connecting and syncing, so the run
			// reads the site, the department and the approver flag from the contact's own keys.
			String[] conf = { "ZohoBooks", "Requester", "conf", "Requester_integ.properties" };
			Properties mapping = props(conf);
			mapping.setProperty("Site", "site");
			mapping.setProperty("Department Name", "department");
			mapping.setProperty("Service Request Approver", "is_primary_contact");
			try (FileOutputStream out = new FileOutputStream(file(conf))) {
				mapping.store(out, null);
			}
			connect("ZohoBooks");
			sync("ZohoBooks", "Account");
			mapAccounts("ZohoBooks", "460000000026049", "1", "");
			Row alice = row("UserDefinition", "EMAIL_ID", "alice@riverside.example");
			// DEPTID 10 shows the department was found by its name within the site, and the
			// approver flag comes from is_primary_contact.
			assertEquals(10L, alice.get("DEPTID"));
			assertEquals(true, alice.get("SERVICE_REQUEST_APPROVER"));
		} finally {
			System.clearProperty("helpdesk.modules");
		}
	}

	@Test
	void xeroItemsIntoWorkLogTypes() throws Exception {
		connect("Xero");
		// The token is kept so that the end of the test can check the sync did not replace it.
		String token = IntegrationUtil.getParam("Xero", "Authorization");
		// Type 1 is renamed in the store before syncing so that an item coded REMOTE matches it by
		// name.
		row("WorkLogTypeDefinition", "WORKLOGTYPEID", 1L).set("NAME", "REMOTE");
		sync("Xero", "WorkLogType");
		// Three files keyed by ItemID: the help desk type id each item maps to, the item's unit
		// price and its code.
		Properties mapping = props("Xero", "WorkLogType", "conf", "uniquemapping_Xero_MSP.properties");
		Properties prices = props("Xero", "WorkLogType", "conf", "ItemUnitPrice.properties");
		Properties codes = props("Xero", "WorkLogType", "conf", "ItemCode.properties");
		for (Object o : remote("seed.xero.Items")) {
			JSONObject item = (JSONObject) o;
			String itemId = item.getString("ItemID");
			Row type = row("WorkLogTypeDefinition", "WORKLOGTYPEID", Long.valueOf(mapping.getProperty(itemId)));
			assertEquals(item.getString("Code"), type.get("NAME"));
			assertEquals(item.getString("Description"), type.get("DESCRIPTION"));
			// The price is compared as a double parsed from the properties text.
			assertEquals(item.getJSONObject("SalesDetails").getDouble("UnitPrice"), Double.parseDouble(prices.getProperty(itemId)));
			assertEquals(item.getString("Code"), codes.getProperty(itemId));
		}
		// REMOTE is the help desk's type 1, found by its name; the other two are added.
		assertEquals("1", mapping.getProperty(remote("seed.xero.Items").getJSONObject(1).getString("ItemID")));
		assertEquals(4, MemoryStore.getInstance().getRows("WorkLogTypeDefinition").size());
		// The token got at connect was not taken as expired (expires_at is in millis).
		assertEquals(token, IntegrationUtil.getParam("Xero", "Authorization"));

		// An item without a code, synced after items with one, is named by its own name.
		JSONArray items = remote("seed.xero.Items");
		// The new item has no Code, and it is not removed from the live seed list afterwards.
		items.put(new JSONObject().put("ItemID", "b7e2d9a0-4444-4c3d-9e8f-000000000014").put("Name", "Consulting").put("Description", "Advice, per hour"));
		sync("Xero", "WorkLogType");
		// The mapping file is read again, since the Properties loaded earlier hold only the first
		// run's contents.
		String consulting = props("Xero", "WorkLogType", "conf", "uniquemapping_Xero_MSP.properties").getProperty("b7e2d9a0-4444-4c3d-9e8f-000000000014");
		assertEquals("Consulting", row("WorkLogTypeDefinition", "WORKLOGTYPEID", Long.valueOf(consulting)).get("NAME"));
		// An item synced in the first run keeps its description after the second run.
		assertEquals("New device setup, per device", row("WorkLogTypeDefinition", "NAME", "SETUP").get("DESCRIPTION"));
	}

	@Test
	void anExpiredZohoTokenIsRefreshedForItsLifetime() throws Exception {
		connect("ZohoCRM");
		String token = IntegrationUtil.getParam("ZohoCRM", "Authorization");
		// An expires_at of 0 marks the token as expired, so the next sync must refresh it.
		IntegrationUtil.saveParam("ZohoCRM", "expires_at", "0");
		// now is taken before the sync, so the new expiry must be at least now plus 3,600,000 ms,
		// one hour, which an old timestamp cannot meet.
		long now = System.currentTimeMillis();
		sync("ZohoCRM", "Account");
		assertNotEquals(token, IntegrationUtil.getParam("ZohoCRM", "Authorization"));
		assertTrue(Long.parseLong(IntegrationUtil.getParam("ZohoCRM", "expires_at")) >= now + 3600_000L);
	}

	@Test
	void scheduleRunsEnabledModuleOnly() throws Exception {
		connect("SalesForceCRM");
		File history = file("SalesForceCRM", "Account", "syncHistory", "SalesForceCRM_Account_syncHistory.json");
		// The value of isEnabled is appended per call: "true" schedules a run every second and
		// "false" removes the schedule.
		String[] schedule = { "action", "scheduleIntegration", "product", "SalesForceCRM", "module", "Account", "timeInterval", "1", "timeUnit", "SECONDS", "isEnabled" };
		try {
			post(servlet, concat(schedule, new String[] { "true" }));
			// Enabling sets a next sync time for the "SalesForceCRM_Account" task.
			assertNotNull(IntegrationHandler.getNextSyncTime("SalesForceCRM_Account"));
			// Polls every 100 ms for at most 100 rounds, about 10 seconds, until the history holds
			// two runs.
			for (int i = 0; i < 100 && runs(history) < 2; i++) {
				Thread.sleep(100);
			}
			assertEquals(2, runs(history));
			post(servlet, concat(schedule, new String[] { "false" }));
			assertNull(IntegrationHandler.getNextSyncTime("SalesForceCRM_Account"));
			// A run already started may still write history after disabling, so it is awaited
			// before counting; the 1.5 second sleep is longer than the 1 second interval, so a
			// schedule still left would add a run.
			awaitSyncs();
			int runs = runs(history);
			Thread.sleep(1500);
			assertEquals(runs, runs(history));
		} finally {
			// Cancels the task even when an assertion fails, so it does not keep running into
			// later tests.
			IntegrationScheduler.cancelTask("SalesForceCRM_Account");
		}
	}

	private static int runs(File history) throws Exception {
		// A missing history file counts as zero runs; otherwise the count is the length of its
		// syncHistory array.
		return history.exists() ? new JSONObject(IntegrationUtil.readFileAsString(history)).getJSONArray("syncHistory").length() : 0;
	}
}
