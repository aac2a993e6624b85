package com.calvodex.integrations;

import static com.calvodex.integrations.SyncFlowTest.connect;
import static com.calvodex.integrations.SyncFlowTest.file;
import static com.calvodex.integrations.SyncFlowTest.mapAccounts;
import static com.calvodex.integrations.SyncFlowTest.props;
import static com.calvodex.integrations.SyncFlowTest.remote;
import static com.calvodex.integrations.SyncFlowTest.row;
import static com.calvodex.integrations.SyncFlowTest.servlet;
import static com.calvodex.integrations.SyncFlowTest.sync;
import static com.calvodex.integrations.TestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.Row;

/**
 * Work-log invoices from the help desk's charges, started by the run that follows the initial
 * account mapping, one invoice per integrated account.
 */
public class WorkLogInvoiceTest
{
	@BeforeEach
	void fresh() throws Exception {
		TestSupport.freshState();
	}

	/**
	 * Charges of requests, problems, changes and projects since 2026-01-01; charges without a
	 * work-log type take defaultType, when there is one.
	 */
	static void configure(String product, String defaultType) throws Exception {
		String[] path = { product, "WorkLog", "conf", "WorkLog_configurations.properties" };
		Properties config = props(path);
		config.setProperty("modules", "requests_problems_changes_projects");
		config.setProperty("syncStartTime", "2026-01-01");
		if (defaultType == null) {
			config.remove("worklogType");
		} else {
			config.setProperty("worklogType", defaultType);
		}
		try (FileOutputStream out = new FileOutputStream(file(path))) {
			config.store(out, null);
		}
	}

	static JSONObject find(JSONArray list, String key, String value) {
		for (int i = 0; i < list.length(); i++) {
			if (value.equals(list.getJSONObject(i).optString(key))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	void xeroInvoicesAndExportAgain() throws Exception {
		connect("Xero");
		// The help desk's work-log types are named as the Xero items' codes.
		row("WorkLogTypeDefinition", "WORKLOGTYPEID", 1L).set("NAME", "REMOTE");
		row("WorkLogTypeDefinition", "WORKLOGTYPEID", 2L).set("NAME", "ONSITE");
		configure("Xero", "");
		sync("Xero", "Account");
		JSONArray contacts = remote("seed.xero.Contacts"), invoices = remote("xeroInvoices");
		int before = invoices.length();
		String acme = contacts.getJSONObject(0).getString("ContactID"), globex = contacts.getJSONObject(1).getString("ContactID");
		mapAccounts("Xero", acme, "1", "", globex, "2", "");

		// Globex's charges (requests 103 and 104, problem 202, change 302, project 402) make one
		// invoice; Acme's firewall change has no work-log type, so its invoice fails.
		Row sent = row("IntegrationsInvoiceMapping", "ACCOUNTID", 2L), failed = row("IntegrationsInvoiceMapping", "ACCOUNTID", 1L);
		assertEquals("Success", sent.get("SYNCSTATUS"));
		JSONObject invoice = find(invoices, "InvoiceID", (String) sent.get("INVOICEID"));
		assertEquals(globex, invoice.getJSONObject("Contact").getString("ContactID"));
		JSONArray lines = invoice.getJSONArray("LineItems");
		assertEquals(5, lines.length());
		assertEquals("REMOTE", lines.getJSONObject(0).getString("ItemCode"));
		assertEquals(80.0, lines.getJSONObject(0).getDouble("UnitAmount"));
		assertTrue(((String) failed.get("SYNCSTATUS")).startsWith("Failure"));
		assertEquals(before + 1, invoices.length());

		// With a default type the failed export is sent again, on its own row.
		configure("Xero", "ONSITE");
		sync("Xero", "WorkLog", "mappingid", failed.get("MAPPINGID").toString());
		failed = row("IntegrationsInvoiceMapping", "MAPPINGID", failed.get("MAPPINGID"));
		assertEquals("Success", failed.get("SYNCSTATUS"));
		invoice = find(invoices, "InvoiceID", (String) failed.get("INVOICEID"));
		assertEquals(acme, invoice.getJSONObject("Contact").getString("ContactID"));
		assertEquals(before + 2, invoices.length());
		assertEquals(5, invoice.getJSONArray("LineItems").length());
	}

	@Test
	void zohoInvoicePerAccountListedAndExportedAgain() throws Exception {
		connect("ZohoInvoice");
		configure("ZohoInvoice", "");
		sync("ZohoInvoice", "Account");
		JSONArray contacts = remote("seed.zoho.contacts"), invoices = remote("zohoInvoices");
		int before = invoices.length();
		String riverside = contacts.getJSONObject(0).getString("contact_id"), oakridge = contacts.getJSONObject(1).getString("contact_id");
		// Oakridge is gone from Zoho when the invoices are sent, so its export fails.
		Object oakridgeContact = contacts.remove(1);
		mapAccounts("ZohoInvoice", riverside, "1", "", oakridge, "2", "");

		assertEquals(before + 1, invoices.length());
		JSONObject sent = find(invoices, "customer_id", riverside);
		JSONArray lines = sent.getJSONArray("line_items");
		assertEquals(5, lines.length());
		assertEquals("Remote Support", lines.getJSONObject(0).getString("name"));
		assertEquals("Reset mailbox permissions for the finance team", lines.getJSONObject(0).getString("description"));
		assertEquals("1.5", lines.getJSONObject(0).getString("quantity"));
		JSONObject listed = new JSONObject(post(servlet, "action", "loadInvoices", "product", "ZohoInvoice", "accountId", "1").body()).getJSONArray("Invoices").getJSONObject(0);
		assertEquals(sent.getString("invoice_number") + " " + sent.getString("invoice_id") + " Success", listed.getString("InvoiceName") + " " + listed.getString("InvoiceId") + " " + listed.getString("SyncStatus"));

		// Once Oakridge is back, its failed export is sent again on its own row.
		contacts.put(oakridgeContact);
		Row failed = row("IntegrationsInvoiceMapping", "ACCOUNTID", 2L);
		assertTrue(((String) failed.get("SYNCSTATUS")).startsWith("Failure"));
		sync("ZohoInvoice", "WorkLog", "mappingid", failed.get("MAPPINGID").toString());
		failed = row("IntegrationsInvoiceMapping", "MAPPINGID", failed.get("MAPPINGID"));
		assertEquals("Success", failed.get("SYNCSTATUS"));
		assertEquals(5, find(invoices, "invoice_id", (String) failed.get("INVOICEID")).getJSONArray("line_items").length());
	}

	@Test
	void zohoInvoiceWithAChargeOfNoWorkLogTypeIsNotSent() throws Exception {
		connect("ZohoInvoice");
		configure("ZohoInvoice", null);
		sync("ZohoInvoice", "Account");
		JSONArray invoices = remote("zohoInvoices");
		int before = invoices.length();
		// Acme's firewall change has no work-log type, and there is no default.
		mapAccounts("ZohoInvoice", remote("seed.zoho.contacts").getJSONObject(0).getString("contact_id"), "1", "");
		assertEquals(before, invoices.length());
		String status = (String) row("IntegrationsInvoiceMapping", "ACCOUNTID", 1L).get("SYNCSTATUS");
		assertTrue(status.startsWith("Failure : JSONObject[\"WorkLogType\"] not found"), status);
	}
}
