/*
 * Creates a Zoho invoice from work-log fields and records each export attempt. getJSONString maps
 * AccountId to customer_id through the reversed unique mapping file and turns WorkLogDetails into
 * line_items. sendRequest posts that body and writes the outcome through XeroInvoiceReceiver:
 * without a mappingid parameter it inserts a new row, otherwise it updates that row. The mapping
 * is loaded on first use and cached for the instance.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RestJsonReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoInvoiceWorkLogDataReceiver extends RestJsonReceiver
{
	private static Logger       logger  = Logger.getLogger(ZohoInvoiceWorkLogDataReceiver.class.getName());
	private IntegrationContext 	context = null;
	private	String				operation = null;

	/**
	 * Resolved once when the class loads and shared by all instances.
	 */
	private static String pluginDir = IntegrationHandler.getPluginDir();
	public ZohoInvoiceWorkLogDataReceiver(IntegrationContext context) 
	{
		super(context);
		this.context=context;
	}

	private	HashMap		detailsMap 	= null;
	private	Record 		record		= null;

	public void initialize(String operation) throws Exception
	{
		this.operation = operation;
		super.initialize(operation);
	}


	/**
	 * Sends the invoice and records the export in IntegrationsInvoiceMapping as
	 * XeroInvoiceReceiver does: a new row without a mappingid, else that row updated.
	 */
	@Override
	public String sendRequest() throws Exception
	{
		// Read before the try, so a missing or non-numeric AccountId throws without any status row
		// being written.
		Long accId = Long.valueOf(this.getFieldMap().get("AccountId").toString());
		// The last sync time and the sync start time bound the period stored with the export row.
		Long startTime = context.getModule().getLastSyncTime(), endTime = context.getModule().getSyncStartTime();
		Object mappingid = context.getModule().getParams().get("mappingid");
		try
		{
			String response = super.sendRequest();
			// The response must hold an "invoice" object with invoice_id and invoice_number; a
			// parse failure here also goes to the catch and is recorded as a failure.
			JSONObject invoice = new JSONObject(response).getJSONObject("invoice");
			String invoiceId = invoice.get("invoice_id").toString(), invoiceName = invoice.get("invoice_number").toString();
			if (mappingid == null) {
				XeroInvoiceReceiver.setInvoiceDetailsinDB(context.getProductName(), accId, invoiceId, invoiceName, startTime, endTime, System.currentTimeMillis(), "Success");
			} else {
				XeroInvoiceReceiver.updateStatus(mappingid, invoiceId, invoiceName, true);
			}
			return response;
		}
		catch (Exception e)
		{
			if (mappingid == null) {
				XeroInvoiceReceiver.setInvoiceDetailsinDB(context.getProductName(), accId, null, null, startTime, endTime, System.currentTimeMillis(), "Failure : " + e.getMessage());
			} else {
				XeroInvoiceReceiver.updateStatus(mappingid, null, null, false);
			}
			// The original exception is rethrown after the failure is recorded, so the caller
			// still sees it.
			throw e;
		}
	}

	/**
	 * returns the JSON string representation of the work log data to be sent
	 * @return String
	 * 
	 */
	public String getJSONString() throws Exception
	{
		detailsMap = this.getFieldMap();

		JSONObject outputJSON	= new JSONObject();
		try 
		{

			// "AccountId" must be present. Any failure here is rethrown, so that no invoice is
			// sent and the export is recorded as a failure.
			outputJSON.put("customer_id", getCustomerId(detailsMap.get("AccountId").toString()));
			// getLineItems reads detailsMap, so it relies on detailsMap having been assigned at
			// the start of this method.
			outputJSON.put("line_items", getLineItems());

		} 
		catch (Exception e) 

		{
			e.printStackTrace();
			throw e;
		}

		logger.log(Level.INFO, "OUTPUTJSON received");
		return outputJSON.toString();
	}

	private Properties customerIdMappingProps = null;
	private String getCustomerId(String accountId) throws Exception {
		// Only the first call reads the file, so later changes to it are not seen by this
		// instance.
		if(customerIdMappingProps == null){
			String filepath = pluginDir+File.separator+this.context.getProductName()+File.separator+"Account"+File.separator+"conf"+File.separator;
			File uniquemappingfile = new File(filepath+"uniquemapping_"+this.context.getProductName()+"_MSP.properties");
			customerIdMappingProps = new Properties();
			FileInputStream fis = null;
			if(uniquemappingfile.exists()){
				try {
					fis = new FileInputStream(uniquemappingfile);
					customerIdMappingProps.load(fis);
				} finally {
					if(fis != null)
						fis.close();
				}
			}
			// Example: the file line "12345=678" (contact 12345, account 678) becomes 678 ->
			// 12345; if two contacts share one account, the one enumerated last wins.
			customerIdMappingProps = getReverse(customerIdMappingProps); // MSP account ID as key, contact_id as value
		}
		
		String customerId = null;
		
		// The match is on the exact string, so "678" must equal the stored key character for
		// character.
		if(customerIdMappingProps.containsKey(accountId)){
			customerId = customerIdMappingProps.get(accountId).toString();
		}
		logger.log(Level.INFO, "Customer ID####" + customerIdMappingProps);
		logger.log(Level.INFO, "Customer ID####" + customerId+"accountid is"+ accountId);
		if(customerId == null){
			// Thrown when the account has no mapped contact, so that no invoice is sent.
			throw new Exception("Check if Account sync is done!, Customer id is not present for MSP-AccountID"+accountId); 
		}
		
		return customerId;
	}

	private JSONArray getLineItems() throws JSONException 
	{
		String worklogdetails =(String) detailsMap.get("WorkLogDetails");
		// WorkLogDetails must be a JSON array string, and every element needs WorkLogType,
		// WorkLogDescription and Quantity, or a JSONException aborts the whole body.
		JSONArray workLogdetailsArray = new JSONArray(worklogdetails);
		JSONArray lineItemsArray = new JSONArray();

		for ( int i = 0; i < workLogdetailsArray.length(); i++)
		{
			JSONObject worklogDetail = workLogdetailsArray.getJSONObject(i);
			String name = worklogDetail.getString("WorkLogType");
			String description = worklogDetail.getString("WorkLogDescription");
			// Quantity is sent as text whatever its JSON type, e.g. 2.5 becomes "2.5".
			String quantity = worklogDetail.get("Quantity").toString();
			JSONObject lineItemJSON =new JSONObject();
			lineItemJSON.put("name", name);
			lineItemJSON.put("quantity", quantity);
			lineItemJSON.put("description", description);
			// The rate is set only when Price is present, and the Price value is passed on
			// unchanged.
			if(worklogDetail.has("Price"))
			{
				lineItemJSON.put("rate", worklogDetail.get("Price"));
			}

			lineItemsArray.put(lineItemJSON);

		}

		return lineItemsArray;
	}

	private Properties getReverse(Properties prop) {
		Properties revprops = new Properties();
		Enumeration<String> names = (Enumeration<String>) prop.propertyNames();
		while(names.hasMoreElements()){
			String key = names.nextElement();
			String value = prop.getProperty(key);
			revprops.put(value, key);
		}
		
		return revprops;
	}

}
