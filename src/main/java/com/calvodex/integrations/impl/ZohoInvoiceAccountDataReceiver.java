/*
 * Builds the JSON request body from the receiver's field map, turning dotted keys into nested
 * objects. getJSONString walks every entry and hands dotted keys to the recursive handleSubJSON,
 * which splits off one path segment per call. Entries whose JSON write fails are printed and
 * skipped, so one bad entry does not stop the rest.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RestJsonReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ZohoInvoiceAccountDataReceiver  extends RestJsonReceiver 
{
	private static Logger		logger	= Logger.getLogger(ZohoInvoiceAccountDataReceiver.class.getName());
	IntegrationContext context=null;
	private	String		operation	= null;
	public ZohoInvoiceAccountDataReceiver(IntegrationContext context) {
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
	 * Builds JSON for the account details; keys containing "." become nested objects
	 * @return JSON String for the account details
	 */
	public String getJSONString()
	{
		detailsMap = this.getFieldMap();
		JSONObject outputJSON	= new JSONObject();
		Iterator itr = detailsMap.keySet().iterator();

		while(itr.hasNext())
		{
			String key = (String) itr.next();
			String value =(String)detailsMap.get(key);
			logger.log(Level.INFO, "Thekey is :"+key);
			// Entries with a null or empty key or value are dropped, so an empty field map yields
			// "{}".
			if(key != null && value != null && !"".equals(key) && !"".equals(value))
			{
				try
				{
					if(key.contains("."))
					{
						// Example: "billing_address.city"="Pune" becomes
						// {"billing_address":{"city":"Pune"}}.
						outputJSON=handleSubJSON(outputJSON,key,value);
					}
					else
					{
						outputJSON.put(key, value);
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		logger.log(Level.INFO, "Received output json");
		return outputJSON.toString();
	}
	
	private JSONObject handleSubJSON(JSONObject outputJSON, String key, String value) throws JSONException
	{
		int index = key.indexOf(".");
		// Only a dot after at least one character splits the key; ".x" has index 0 and is stored
		// flat under ".x".
		if(index >0)
		{
			String parentKey = key.substring(0,index);
			String childKey = key.substring(index+1);
			JSONObject subJSON =null;
			if(outputJSON.has(parentKey))
			{
				// If parentKey already holds a plain value, getJSONObject throws and the caller skips
				// this entry.
				subJSON = outputJSON.getJSONObject(parentKey);
			}
			else
			{
				subJSON = new JSONObject();
			}
			// Each call handles one segment, so "a.b.c" nests three levels deep, and reusing the
			// existing sub-object lets "a.b" and "a.c" share one "a" object.
			outputJSON.put(parentKey, handleSubJSON(subJSON, childKey, value));
		}
		else
		{
			outputJSON.put(key, value);
		}
		return outputJSON;
	}
}
