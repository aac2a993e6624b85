/*
 * Exercises calls that only the help desk makes, and data classes that no shipped flow uses, by
 * running them through the integration engine. Each test starts from a fresh state. When a test
 * needs a different data source or receiver, it rewrites that product's module JSON, and it
 * connects the product through its OAuth pages. It then schedules a sync and waits for it before
 * checking the store, the plugin's properties files or the remote service's answers. The order
 * connect, writeModule, extra properties files, then sync matters, because the sync reads the
 * tokens and the module as they were written. HelpDeskAccounts is the data source that an MSP
 * module names by class, and it is built with that module's IntegrationContext.
 */
package com.calvodex.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.integrations.impl.MSPWorkLogDataSource;
import com.calvodex.integrations.impl.RecordImpl;
import com.calvodex.integrations.mdmp.MDMPSDPMSPUtil;

/**
 * The calls that only the help desk makes, and the data classes that no shipped flow uses, each run
 * through the engine with a module that the test writes into its fresh plugin copy.
 */
public class HelpDeskCallsTest
{
	@BeforeEach
	public void setUp() throws Exception {
		// Gives every test its own plugin copy and store, so module JSON and properties files
		// written by one test never reach the next.
		TestSupport.freshState();
	}

	@Test
	public void mdmCustomersAndTheCustomerHeader() throws Exception {
		MDMPSDPMSPUtil util = new MDMPSDPMSPUtil();
		// The sync must report success before the customer list is read.
		assertTrue(util.syncMDMPCustomers(1L));
		assertEquals(Set.of("Acme Corp"), util.fetchMDMPCustomers().keySet());
		// After handling request 103, the header must follow that request's account, which is
		// Globex.
		util.handleAccountForRequest(new JSONObject().put("WORKORDERID", "103"));
		assertEquals("Globex", customerHeader(util));
		// setAccountName must bring the header back to Acme Corp, the customer the sync found.
		util.setAccountName();
		assertEquals("Acme Corp", customerHeader(util));
	}

	@Test
	public void newCryptTagEncodesTheStoredSecretsAgain() throws Exception {
		// The old form of "367-secret" begins with a zero byte.
		HashMap<String, String> secret = new HashMap<String, String>(Map.of("consumer_secret", "s3cret", "consumer_key", "367-secret"));
		// The secret and the key are stored while no crypt tag is set yet.
		IntegrationUtil.updateProductParams("Xero", secret, true, null, false, null);
		// The first call passes no old tag and tag-1 as the new one; both values must still read
		// back as plaintext under tag-1.
		IntegrationUtil.getInstance().updateMEIntegrationConfiguration(true, null, "tag-1");
		assertEquals("s3cret", IntegrationUtil.getParam("Xero", "consumer_secret", false, "tag-1", false));
		assertEquals("367-secret", IntegrationUtil.getParam("Xero", "consumer_key", false, "tag-1", false));
		// Moves from tag-1 to tag-2; the secret must decode to the same plaintext under the new
		// tag.
		IntegrationUtil.getInstance().updateMEIntegrationConfiguration(false, "tag-1", "tag-2");
		assertEquals("s3cret", IntegrationUtil.getParam("Xero", "consumer_secret", false, "tag-2", false));
	}

	@Test
	public void apiCallsAreCountedPerProductModuleWhileCountingIsOn() throws Exception {
		HttpRequestResponseHandler.enableQueryCount();
		// Two syncs while counting is on, and one after it is off, so the stored count must be 2,
		// not 3.
		sync("ZohoCRM", "Account");
		sync("ZohoCRM", "Account");
		HttpRequestResponseHandler.disableQueryCount();
		sync("ZohoCRM", "Account");
		// The count is kept per product and module, under the key product_module.
		assertEquals("2", props("APIQueryCount.properties").getProperty("ZohoCRM_Account"));
		// Switching counting on and straight off again, with no call in between, must leave no
		// count file at all, although the earlier run wrote one.
		HttpRequestResponseHandler.enableQueryCount();
		HttpRequestResponseHandler.disableQueryCount();
		assertFalse(Files.exists(plugin("APIQueryCount.properties")));
	}

	@Test
	public void worklogDescriptionPlaceholdersWithTheirLabels() {
		Map<String, String> variables = MSPWorkLogDataSource.getWorklogDescriptionVariables(new SDResourceBundle(1L));
		// Copying the keys into a list makes their order part of the check, so the map must keep
		// insertion order with the empty "select" key first.
		assertEquals(List.of("", "${WorklogDescription}", "${WorklogStartTime}", "${WorklogEndTime}", "${WorklogTimeTaken}", "${WorklogCreationTime}",
				"${ModuleName}", "${ModuleId}", "${ModuleTitle}"), new ArrayList<String>(variables.keySet()));
		assertEquals("-- Select --", variables.get(""));
		assertEquals("Worklog Start Time", variables.get("${WorklogStartTime}"));
	}

	/**
	 * A ZohoCRM Account module reading the old CRM API with ZohoCRMDataSource, after an earlier
	 * Account sync (so no initial mapping waits).
	 */
	@Test
	public void zohoCRMDataSourceBringsTheCRMAccounts() throws Exception {
		connectZoho("ZohoCRM");
		// Swaps the shipped Account module for one that reads the CRM records with
		// ZohoCRMDataSource, keyed by the record's id.
		writeModule("ZohoCRM", "{'Name':'Account','DataSource':{'class':'com.calvodex.integrations.impl.ZohoCRMDataSource','params':["
				+ "{'Name':'URL','Value':'https://crm.zoho.com/crm/private/json/Accounts/getRecords'},{'Name':'method','Value':'GET'},{'Name':'primaryKeyID','Value':'id'}]}}");
		// Without this start time, the first Account run would hold every record back for the
		// initial mapping, as the Xero syncNow test in IntegrationServletAdminTest shows.
		Files.writeString(plugin("ZohoCRM/LastSyncTime.properties"), "Account_starttime=0\n");
		sync("ZohoCRM", "Account");
		assertEquals(Set.of("Maple Street Bakery", "Granite Engineering"), new HashSet<Object>(AccountUtil.getInstance().getIntegratedAccounts("ZohoCRM").values()));
		// get() throws if no row has that name, which fails the test before the city check.
		Row bakery = MemoryStore.getInstance().getRows("AccountDefinition").stream().filter(r -> "Maple Street Bakery".equals(r.get("ACCOUNTNAME"))).findFirst().get();
		assertEquals("Seattle", bakery.get("CITY"));
	}

	/**
	 * A ZohoInvoice Requester module with ZohoInvoiceContactDataSource: the persons of the contacts
	 * that the Account mapping holds (Riverside Clinic is Acme Corp) become Acme Corp's requesters.
	 */
	@Test
	public void zohoInvoiceContactDataSourceBringsTheMappedContactsPersons() throws Exception {
		connectZoho("ZohoInvoice");
		writeModule("ZohoInvoice", "{'Name':'Requester','DataSource':{'class':'com.calvodex.integrations.impl.ZohoInvoiceContactDataSource','params':["
				+ "{'Name':'URL','Value':'https://invoice.zoho.com/api/v3/contacts'},{'Name':'method','Value':'GET'},{'Name':'primaryKeyID','Value':'contact_person_id'}]}}");
		// Maps one invoice contact id to help desk account 1, so that contact's persons are filed
		// under account 1.
		Files.writeString(plugin("ZohoInvoice/Account/conf/uniquemapping_ZohoInvoice_MSP.properties"), "460000000026049=1\n");
		sync("ZohoInvoice", "Requester");
		// Keeps only the users whose ACCOUNTID is the Long 1; an Integer 1 would never equal the
		// stored Long. The set must hold exactly these three names.
		assertEquals(Set.of("Jane Doe", "Alice Nguyen", "Ben Cole"), MemoryStore.getInstance().getRows("UserDefinition").stream()
				.filter(r -> Long.valueOf(1).equals(r.get("ACCOUNTID"))).map(r -> r.get("NAME")).collect(Collectors.toSet()));
	}

	/**
	 * A ZohoInvoice Account module with ZohoInvoiceAccountDataReceiver, fed by an MSP Account module
	 * that reads the help desk's accounts (HelpDeskAccounts); dotted product fields nest.
	 */
	@Test
	public void zohoInvoiceAccountDataReceiverSendsTheAccountsAsContacts() throws Exception {
		connectZoho("ZohoInvoice");
		// The MSP side reads the help desk's own accounts, keyed by ACCOUNTID, the key that
		// HelpDeskAccounts always fills.
		writeModule("MSP", "{'Name':'Account','DataSource':{'class':'" + HelpDeskAccounts.class.getName() + "','params':[{'Name':'primaryKeyID','Value':'ACCOUNTID'}]}}");
		// The receiver POSTs each record to the contacts URL; the converter wraps it under
		// $.contact, and contact_id becomes the key in the mapping file.
		writeModule("ZohoInvoice", "{'Name':'Account','DataReceiver':{'class':'com.calvodex.integrations.impl.ZohoInvoiceAccountDataReceiver','params':["
				+ "{'Name':'URL','Value':'https://invoice.zoho.com/api/v3/contacts'},{'Name':'method','Value':'POST'},{'Name':'primaryKeyID','Value':'contact_id'},"
				+ "{'Name':'class','Value':'com.calvodex.integrations.impl.HttpJSONTemplateConverter','Type':'converter'},{'Name':'xpath','Value':'$.contact','Type':'converter'}]}}");
		// Dotted product fields such as billing_address.city must come out as a nested
		// billing_address object in the posted contact.
		Files.writeString(plugin("ZohoInvoice/Account/conf/Account_integ.properties"), "ACCOUNTNAME=contact_name\nCITY=billing_address.city\nCOUNTRY=billing_address.country\n");
		sync("ZohoInvoice", "Account");
		// Reads the service's contact list back with the Authorization value that the token
		// exchange stored.
		String answer = http("https://invoice.zoho.com/api/v3/contacts", "Authorization", IntegrationUtil.getParam("ZohoInvoice", "Authorization")).body();
		JSONArray contacts = new JSONObject(answer).getJSONArray("contacts");
		assertEquals(4, contacts.length());
		// Keeps the last contact named Acme Corp; if none matches, acme stays null and the city
		// check throws.
		JSONObject acme = null;
		for (Object contact : contacts) {
			acme = "Acme Corp".equals(((JSONObject) contact).getString("contact_name")) ? (JSONObject) contact : acme;
		}
		assertEquals("Springfield", acme.getJSONObject("billing_address").getString("city"));
		// The new contact's id must be mapped back to help desk account 1, the account it came
		// from.
		assertEquals("1", props("ZohoInvoice/Account/conf/uniquemapping_ZohoInvoice_MSP.properties").getProperty(acme.getString("contact_id")));
	}

	/**
	 * The help desk's accounts as records: each store column that the module's mapping names, under
	 * its product field. No shipped MSP module reads accounts.
	 */
	public static class HelpDeskAccounts implements DataSource
	{
		/**
		 * Gives access to the module's mapping properties, which getBatch reads on each call.
		 */
		private IntegrationContext context;

		public HelpDeskAccounts(IntegrationContext context) {
			this.context = context;
		}

		/**
		 * Builds one record per AccountDefinition row. ACCOUNTID is always set; each mapped store
		 * column with a value is added under its product field. For example, with
		 * CITY=billing_address.city, Acme Corp's record gets billing_address.city=Springfield.
		 */
		public RecordHolder getBatch() {
			RecordHolder records = new RecordHolder();
			Properties mapping = context.getMappingProps();
			for (Row account : MemoryStore.getInstance().getRows("AccountDefinition")) {
				RecordImpl record = new RecordImpl();
				record.put("ACCOUNTID", account.get("ACCOUNTID").toString());
				for (String column : mapping.stringPropertyNames()) {
					// Skips columns the row leaves empty, so toString is never called on null.
					if (account.get(column) != null) {
						record.put(mapping.getProperty(column), account.get(column).toString());
					}
				}
				records.add(record);
			}
			return records;
		}

		public void initialize() {
		}

		public String sendRequest() {
			return null;
		}

		/**
		 * Returns false because getBatch already returns every account in a single batch.
		 */
		public boolean hasMoreRecords() {
			return false;
		}

		public RecordHolder process(String data) {
			return null;
		}

		public String getRawDataAsString() {
			return null;
		}

		public void cleanUp() {
		}
	}

	private static String customerHeader(MDMPSDPMSPUtil util) {
		// The URL is only a carrier for headers; no request is sent.
		GetMethod method = new GetMethod("https://mdm.example/api/v1/devices");
		util.handleAccountHeader(method);
		// getRequestHeader gives null when the util set no such header, so this throws instead of
		// returning a name.
		return method.getRequestHeader("X-Customer-Name").getValue();
	}

	/**
	 * Connects the Zoho product as its admin does: a grant code from the authorize page, then the
	 * tokens.
	 */
	private static void connectZoho(String product) throws Exception {
		// The client id and secret must be saved before the authorize page is asked for a code.
		IntegrationUtil.saveParam(product, "consumer_key", "client-1");
		IntegrationUtil.saveParam(product, "consumer_secret", "secret-1");
		// The default HttpClient does not follow redirects, so the authorize page's Location
		// header stays readable here.
		String location = http("https://accounts.zoho.com/oauth/v2/auth?response_type=code&client_id=client-1&redirect_uri=http://localhost/", "Accept", "*/*")
				.headers().firstValue("Location").get();
		// The greedy pattern drops everything up to the last "code=", leaving the grant code. The
		// same grantCodeCRM parameter is used for every Zoho product.
		IntegrationUtil.saveParam(product, "grantCodeCRM", location.replaceFirst(".*code=", ""));
		// Exchanges the saved grant code for the product's tokens.
		ZohoCRMIntegrationUtil.accessTokenGenerator(product);
	}

	/**
	 * Puts the module in place of the product's module of the same name.
	 */
	private static void writeModule(String product, String module) throws Exception {
		JSONObject json = IntegrationUtil.getIntegJSON(product);
		JSONObject mod = new JSONObject(module);
		JSONArray modules = json.getJSONObject("product").getJSONArray("modules");
		int i = 0;
		// Walks the modules until one has the same Name; if none matches, getJSONObject runs past
		// the end and throws.
		while (!modules.getJSONObject(i).getJSONObject("module").getString("Name").equals(mod.getString("Name"))) {
			i++;
		}
		// Replacing at the same index keeps the module order of the product file.
		modules.put(i, new JSONObject().put("module", mod));
		// Overwrites the whole product file, so the next load sees the new module.
		Files.writeString(Paths.get(IntegrationUtil.getIntegrationFileName(product)), json.toString());
	}

	private static void sync(String product, String module) throws Exception {
		// Starts the module's run in the background.
		IntegrationHandler.getInstance().scheduleProduct(product, module, true, null);
		// Blocks until the background runs end, so the asserts see their results.
		TestSupport.awaitSyncs();
	}

	private static HttpResponse<String> http(String url, String... headers) throws Exception {
		// The header list alternates name and value; an odd count makes the builder throw.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).headers(headers).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static Path plugin(String path) {
		// Resolves a path relative to the plugin folder of the current test.
		return Paths.get(IntegrationHandler.getPluginDir(), path);
	}

	private static Properties props(String path) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(plugin(path).toFile())) {
			props.load(in);
		}
		return props;
	}
}
