package com.calvodex.integrations.impl;

import com.calvodex.integrations.Converter;
import com.calvodex.integrations.DataSource;
import com.calvodex.integrations.HttpRequestResponseHandler;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.RecordHolder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the contact persons of every contact listed in the unique mapping file and returns them
 * all as one batch.
 */
public class ZohoInvoiceContactDataSource extends HttpRequestResponseHandler implements DataSource {

	private	String 				rawData   						= null;  
	private IntegrationContext 	context   						= null;
	private static Logger 		logger    						= Logger.getLogger(ZohoInvoiceContactDataSource.class.getName());
	private	Converter 			converter 						= null; 
	private	Converter 			detailedRecordsConverter 		= null;
	private String				pluginDir						= null;
	
	private Long				batchStart   					= -1L;
    private Long				batchEnd     					= -1L;
    private Long				batchSize    					= -1L;
    private boolean				hasMoreRecords					= false;
	
	
	public ZohoInvoiceContactDataSource(IntegrationContext context) 
	{
		super(context);
		this.context = context;
	}

	/**
	 * Initializes the handler and resolves the plugin directory.
	 */
	public void initialize() throws Exception
	{
		super.initialize();
		// The plugin.dir system property wins; without it the path is "../plugin" relative to the
		// working directory.
		pluginDir		= System.getProperty("plugin.dir");
		if(pluginDir == null)
    	{
    		pluginDir = System.getProperty("user.dir")+File.separator+".."+File.separator+"plugin";
    	}
	}

	/**
	 * Method to invoke HTTP Request
	 * 
	 * @return 	Output Response
	 */
	public String sendRequest() throws Exception
	{
		rawData = super.sendRequest();
		return rawData;
	}

	/**
	 * Not used by this data source.
	 * 
	 * @return null
	 */
	public String getRawDataAsString()   throws Exception
	{
		return null;
	}

	/**
	 * Not used by this data source.
	 * 
	 * @param data Response from HttpRequest
	 * 
	 * @return null
	 */
	public RecordHolder process(String data)  throws Exception
	{
		return null;
	}

	/**
	 * Builds a detailed URL for each contact in the unique mapping file
	 * and invokes the HTTP request of each detailed URL
	 * 
	 * @return	contactPersonRecords
	 */
	public RecordHolder getContactRecords() throws Exception
	{
		RecordHolder detailedRecordHolder = new RecordHolder();
		String url = getUrl();
		logger.log(Level.INFO, "URL:::::"+url);
		// The keys of this file are the contact IDs used in the URL. Each value is stored as the
		// record's contact_id.
		String filePath = pluginDir + File.separator + this.context.getProductName() + File.separator + "Account"
				+ File.separator + "conf" + File.separator + "uniquemapping_" + this.context.getProductName() + "_MSP.properties";
		Properties uniqueMapping = new Properties();
		File file = new File(filePath);
		FileInputStream fis = null;
		try 
		{
			// A missing file leaves the mapping empty, so no request is sent and an empty holder
			// is returned.
			if (file.exists()) 
			{
				fis = new FileInputStream(file);
				uniqueMapping.load(fis);
			}
		}
		finally 
		{
			if (fis != null) 
			{
				fis.close();
			}
		}
		logger.log(Level.INFO, "Properties:::::"+uniqueMapping);
		Iterator itr = uniqueMapping.keySet().iterator();
		while(itr.hasNext())
		{
			String contactId = itr.next().toString();
			// For example, a base of ".../contacts" and ID "123" gives
			// ".../contacts/123/contactpersons".
			String detailedUrl = url + "/" + contactId + "/" + "contactpersons";
			// sendRequest reads the handler's current URL, so it is repointed for each contact.
			// The base is put back after the loop.
			setUrl(detailedUrl);
			logger.log(Level.INFO, "DetailedURL:::::"+detailedUrl);
			String data = sendRequest();
			logger.log(Level.INFO, "Response received");
			RecordHolder holder = getRecords(data,uniqueMapping.getProperty(contactId));
			logger.log(Level.INFO, "Created a record holder");
			detailedRecordHolder.add(holder);
		}
		setUrl(url);
		logger.log(Level.INFO, "Constructed detailed record holder");
		return detailedRecordHolder;
	}

	/**
	 * The response is parsed and records are constructed and added to RecordHolder
	 * 
	 * @param response	Response of Contact Persons
	 * @param accountId 	account ID of corresponding contact
	 * 
	 * @return Record Holder
	 */
	public RecordHolder getRecords(String response,String accountId) throws Exception
	{
		// The response must be a JSON object with a "contact_persons" array, otherwise a
		// JSONException propagates.
		JSONObject resp = new JSONObject(response.trim());
		JSONArray contactPersonArray = resp.getJSONArray("contact_persons");
		RecordHolder rholder = new RecordHolder();
		for(int i=0;i<contactPersonArray.length();i++)
		{
			RecordImpl rec = new RecordImpl();
			// Set before the person's own fields are copied.
			rec.put("contact_id", accountId);
			JSONObject contactPerson = (JSONObject)contactPersonArray.get(i);
			Iterator itr = contactPerson.keys();
			while(itr.hasNext())
			{
				String key = itr.next().toString();
				// Every value is stored as its string form, so nested objects and arrays become
				// JSON text.
				rec.put(key, contactPerson.get(key).toString());
			}
			rholder.add(rec);
		}
		return rholder;
	}


	public void cleanUp() throws Exception
	{
		//NO OP
	}

	public boolean hasMoreRecords()
	{
		//Since this class has only one batch
		return false;
	}


	@Override
	public RecordHolder getBatch() throws Exception {
		return getContactRecords(); //Details records
	}
}
