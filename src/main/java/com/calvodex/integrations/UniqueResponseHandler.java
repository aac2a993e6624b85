/*
 * Keeps a persistent one-to-one ID mapping between source records and receiver records, plus two
 * per-module exclusion lists: an exception list and an initial-sync exclusion list. The mapping
 * lives in a properties file and each list in a serialized map, all in a conf directory under the
 * plugin directory. The constructor picks that directory from whichever context is not the default
 * product. When the receiver is not the default product, the file is keyed by receiver IDs, and an
 * in-memory inverse lets lookups still go by source ID. handleResponse runs after a record is
 * sent: on "add" it stores the ID pair, clears the record from the exception list, and may also
 * write a CRM account entry to a shared mapping file.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UniqueResponseHandler implements ResponseHandler {

	private static Logger logger =Logger.getLogger(UniqueResponseHandler.class.getName());
	private IntegrationContext srcContext = null;
	private IntegrationContext receiverContext=null;

	/**
	 * uniqueprops mirrors the mapping file's contents. uniquerevprops is its inverse and is filled
	 * only when handleRevMapping is true.
	 */
	private Properties uniqueprops = null;
	private Properties uniquerevprops=null;
	private File uniquemappingfile = null;
	/**
	 * Set only by getUniqueFile. True means the file's keys are receiver IDs and its values are
	 * source IDs.
	 */
	boolean handleRevMapping =false;
	/**
	 * Resolved once when the class loads, so every instance shares the same plugin root.
	 */
	private static String pluginDir =IntegrationHandler.getPluginDir();

	public UniqueResponseHandler(IntegrationContext srcContext,IntegrationContext receiverContext) throws Exception
	{
		this.srcContext=srcContext;
		this.receiverContext=receiverContext;

		// These three loads fill in-memory state that the public methods later use without null
		// checks, so all three must finish before any other call.
		initUniqueMapping();
		initExcludedList();
		initInitialSyncExcludedList();
	}

	private void initUniqueMapping() throws Exception
	{
		// getUniqueFile must run before the branch below, because it is what sets
		// handleRevMapping.
		uniquemappingfile=getUniqueFile(srcContext, receiverContext);

		uniqueprops = new Properties();
		uniquerevprops=new Properties();
		FileInputStream fin =null;
		try {

			if(!uniquemappingfile.exists())
			{
				// A new empty file leaves both Properties empty. createNewFile throws IOException
				// if the conf directory does not exist.
				uniquemappingfile.createNewFile();
			}
			else
			{
				if(!handleRevMapping)
				{
					fin = new FileInputStream(uniquemappingfile);
					uniqueprops.load(fin);
				}
				else
				{
					fin = new FileInputStream(uniquemappingfile);
					uniqueprops.load(fin);

					// Builds the inverse so lookups can go by source ID. For a file line "R1=S9",
					// uniqueprops holds R1→S9 and uniquerevprops holds S9→R1. If two keys share a
					// value, whichever is enumerated last wins.
					Enumeration<String> pId = (Enumeration<String>) uniqueprops.propertyNames();
					while(pId.hasMoreElements())
					{
						String key=pId.nextElement();
						String value=uniqueprops.getProperty(key);

						uniquerevprops.put(value, key);
					}


				}

			}

		}
		finally
		{
			if(fin!=null)
				fin.close();
		}

		logger.log(Level.INFO,"handling unique mapping for :" + srcContext.getProductName()+" to :"+receiverContext.getProductName()+" with rev as "+handleRevMapping);
	}
	/**
	 * If the receiver is the default product, with source A/module M and receiver B, the file is
	 * pluginDir/A/M/conf/uniquemapping_A_B.properties. Otherwise it is pluginDir/B/<receiver
	 * module>/conf/uniquemapping_B_A.properties, and reverse mode is switched on.
	 */
	private File getUniqueFile(IntegrationContext srcContext,IntegrationContext receiverContext)
	{
		File uniquemappingfile=null;

		if(receiverContext.isDefaultProduct())
		{
			String filepath = pluginDir + File.separator
					+ srcContext.getProductName() + File.separator
					+ srcContext.getModuleName() + File.separator + "conf" + File.separator;
			uniquemappingfile = new File(filepath + "uniquemapping_"+srcContext.getProductName()+"_"+receiverContext.getProductName()+".properties");
		}
		else
		{
			String filepath = pluginDir+File.separator+receiverContext.getProductName()+File.separator+receiverContext.getModuleName()+File.separator+"conf" + File.separator;

			handleRevMapping=true;
			uniquemappingfile = new File(filepath + "uniquemapping_"+receiverContext.getProductName()+"_"+srcContext.getProductName()+".properties");
		}

		return uniquemappingfile;
	}

	/**
	 * Rejects a pair whose ID is already mapped by throwing, so existing entries are never
	 * overwritten. On success it rewrites the whole file from uniqueprops.
	 */
	public void storeMapping(String from, String to) throws Exception
	{
		if(handleRevMapping)
		{
			if(uniquerevprops.containsKey(from))
			{
				logger.log(Level.WARNING,"MSP account is already mapped. Hence not creating new mapping");
				throw new Exception("MSP account is already mapped. Hence not creating new mapping");
			}
			else
			{
				// In reverse mode the file is keyed by receiver ID, so the pair goes in as
				// to→from. The inverse is updated too, so the next duplicate check sees it.
				uniqueprops.put(to, from);
				uniquerevprops.put(from,to);
			}

		}
		else
		{
			// Duplicate check in normal mode: `to` is looked up in the map that getReverse builds
			// from uniqueprops.
			if(IntegrationUtil.getInstance().getReverse(uniqueprops).containsKey(to))
			{
				logger.log(Level.WARNING,"MSP account is already mapped. Hence not creating new mapping");
				throw new Exception("MSP account is already mapped. Hence not creating new mapping");
			}
			else
			{
				uniqueprops.put(from, to);
			}
		}

		FileOutputStream fout=null;
		try
		{
			// The file is truncated and every current entry is written again. Properties.store
			// also adds a comment header and a timestamp line.
			fout = new FileOutputStream(uniquemappingfile);
			uniqueprops.store(fout, "unique mappings");
		}
		finally
		{
			if(fout!=null)
				fout.close();
		}
	}

	/**
	 * Returns null for a null or unmapped ID. In reverse mode it reads the inverse, so callers
	 * pass a source ID in either mode; for example, S9 gives R1 in both modes.
	 */
	public String getUniqueValue(String fromId)
	{
		String mappedId = null;

		if (fromId != null) {
			if(handleRevMapping)
			{
				mappedId = uniquerevprops.getProperty(fromId);
			}
			else
			{
				mappedId = uniqueprops.getProperty(fromId);
			}


		}

		return mappedId;
	}


	@Override
	public void handleResponse(Record srcRecord, Record dstRecord, String operation)
			throws Exception {
		// Each side's primary-key field name comes from its own "default" params, so the two
		// records may use different field names.
		Object fromId = srcRecord.getValue((String) srcContext.getParams("default").get("primaryKeyID"));
		Object toId = dstRecord.getValue((String) receiverContext.getParams("default").get("primaryKeyID"));

		if (fromId != null && toId != null)
		{

			if ("add".equals(operation))
			{
				logger.log(Level.INFO,"From record :"+ operation);

				storeMapping(fromId.toString(), toId.toString());

			}

			// Runs for any operation once both IDs exist. If storeMapping throws on a duplicate,
			// this removal and the CRM step below are skipped.
			removeException(fromId.toString());

		}
		else
		{
			logger.log(Level.SEVERE,"unique ids should not be null"+srcContext.getParams("default").get("primaryKeyID")+":::"+receiverContext.getParams("default").get("primaryKeyID"));
		}

		// Called even when an ID is null; the callee checks toId itself.
		handleCRMSyncedRecords(srcRecord,fromId, toId);
	}

	/**
	 * Skips sources whose product name is "ZohoCRM". For others, it adds a zcrm_account_id→toId
	 * entry to a fixed file, pluginDir/ZohoCRM/Account/conf/uniquemapping_ZohoCRM_MSP.properties,
	 * whatever the contexts are.
	 */
	private void handleCRMSyncedRecords(Record srcRecord, Object fromId, Object toId) throws Exception {
		// for sources other than ZohoCRM, also record the CRM account to MSP mapping if it is missing

		logger.log(Level.INFO,"From record :handleCRMSyncedRecords");
		Product srcProduct = srcContext.getProduct();
		String productName = srcProduct.getName();

		if(!"ZohoCRM".equals(productName))
		{

			String crmAccountId = srcRecord.getValue("zcrm_account_id");
			if(crmAccountId!=null && !"".equals(crmAccountId) && toId!=null)
			{
				//save mapping for crm-msp
				String filePath = pluginDir + File.separator
						+ "ZohoCRM" + File.separator
						+ "Account" + File.separator + "conf" + File.separator;

				String fileName = filePath+"uniquemapping_ZohoCRM"+"_"+"MSP"+".properties";

				FileInputStream fin = null;
				FileOutputStream fos =null;
				try
				{
					File file = new File(fileName);
					Properties props = new Properties();
					if(file.exists())
					{
						fin =new FileInputStream(fileName);
						props.load(fin);
					}
					// An existing entry for the CRM account is kept. The file is rewritten only
					// when a new key is added.
					if(props.getProperty(crmAccountId)==null)
					{
						props.put(crmAccountId, toId);
						logger.log(Level.INFO,"Adding crm mapping also. CRMAccountId : "+crmAccountId + " and MSPID : "+toId);
						fos = new FileOutputStream(file);
						props.store(fos, "Mapping of msp and "+srcContext.getProductName()+"for module Account");
					}
				}
				finally
				{
					if(fin!=null)
						fin.close();
					if(fos!=null)
						fos.close();
				}
			}
		}
	}
	/**
	 * Looks up the record's own primary key through getUniqueValue, so the direction rules match;
	 * a missing key gives null.
	 */
	public String getMappedIdForRecord(Record record) throws Exception
	{
		String mappedId = null;
		Object fromId = record.getValue((String) srcContext.getParams("default").get("primaryKeyID"));
		if (fromId != null) {
			mappedId =getUniqueValue(fromId.toString());
		}

		return mappedId;
	}
	/**
	 * Outer key is "product_module" of the source context. The inner map goes from primary-key
	 * value to ExcludedData.
	 */
	private HashMap<String,HashMap> exceptionMap=null;
	private File exceptionFile=null;

	private void initExcludedList() throws Exception
	{
		String filepath = null;
		if (receiverContext.isDefaultProduct()) {


			filepath = pluginDir + File.separator
					+ srcContext.getProductName() + File.separator
					+ srcContext.getModuleName() + File.separator + "conf" + File.separator;

		} else {
			filepath = pluginDir + File.separator + receiverContext.getProductName() + File.separator + receiverContext.getModuleName() + File.separator + "conf" + File.separator;

		}

		// Uses the same conf directory rule as getUniqueFile, so the mapping and both lists sit
		// side by side.
		exceptionFile = new File(filepath + "ExceptionList.ser");

		if (exceptionFile.exists())
		{
			exceptionMap = (HashMap<String, HashMap>)IntegrationUtil.getInstance().deserialize(exceptionFile);
		}
		else
		{
			exceptionMap = new HashMap<String,HashMap>();
		}

	}

	public void addException( Record rec) throws Exception
	{
		addException(rec, null);
	}

	/**
	 * A record whose primary key is null is skipped silently. A second add for the same key
	 * replaces the earlier entry and its description. The whole map is serialized after each add.
	 */
	public void addException( Record rec,String description) throws Exception
	{
		logger.log(Level.FINE,"description in adding exception is "+description);
		ExcludedData exData = new ExcludedData(rec,srcContext,description);
		if(exData.getPrimaryKeyValue()!=null)
		{
			String product = srcContext.getProductName();
			String module = srcContext.getModuleName();
			String key = product+"_"+module;
			if(!exceptionMap.containsKey(key))
			{
				HashMap hm = new HashMap();
				hm.put(exData.getPrimaryKeyValue(), exData);
				exceptionMap.put(key, hm);
			}
			else
			{
				HashMap hm = exceptionMap.get(key);
				hm.put(exData.getPrimaryKeyValue(), exData);
			}
			IntegrationUtil.getInstance().serialize(exceptionMap,exceptionFile);

		}

	}

	/**
	 * Writes the file even when nothing was removed.
	 */
	private void removeException( String primaryKeyValue) throws IOException
	{
		String product = srcContext.getProductName();
		String module = srcContext.getModuleName();
		String key = product+"_"+module;

		if(exceptionMap.containsKey(key))
		{
			HashMap hm = exceptionMap.get(key);
			if(hm.containsKey(primaryKeyValue))
			{
				hm.remove(primaryKeyValue);
			}
		}
		IntegrationUtil.getInstance().serialize(exceptionMap, exceptionFile);
	}

	/**
	 * Checks only the source context's "product_module" bucket. A null primary-key value is simply
	 * looked up like any other key.
	 */
	public boolean isInExceptionList(Record rec) throws Exception
	{

		String value = rec.getValue((String)srcContext.getParams("default").get("primaryKeyID"));
		String product = srcContext.getProductName();
		String module = srcContext.getModuleName();
		String key = product+"_"+module;
		if(exceptionMap.containsKey(key))
		{
			HashMap set = exceptionMap.get(key);
			if(set.containsKey(value))
			{
				return true;
			}
		}
		return false;
	}

	private HashMap<String,HashMap> initalSyncExcludedMap=null;
	private File initalSyncExcludedFile=null;

	private void initInitialSyncExcludedList() throws Exception
	{
		String filepath = null;
		if (receiverContext.isDefaultProduct()) {


			filepath = pluginDir + File.separator
					+ srcContext.getProductName() + File.separator
					+ srcContext.getModuleName() + File.separator + "conf" + File.separator;

		} else {
			filepath = pluginDir + File.separator + receiverContext.getProductName() + File.separator + receiverContext.getModuleName() + File.separator + "conf" + File.separator;

		}

		initalSyncExcludedFile = new File(filepath + "InitialSyncExcludedList.ser");

		if (initalSyncExcludedFile.exists())
		{
			initalSyncExcludedMap = (HashMap)IntegrationUtil.getInstance().deserialize(initalSyncExcludedFile);
		}
		else
		{
			initalSyncExcludedMap = new HashMap<String,HashMap>();
		}

	}

	/**
	 * Only delegates. Re-adding under the same key replaces the stored ExcludedData, which is what
	 * makes it an update.
	 */
	public void updateInitialSyncExclusion(Record rec,String description) throws Exception
	{
		addInitialSyncExclusion(rec, description);
	}
	public void addInitialSyncExclusion( Record rec, String description) throws Exception
	{
		ExcludedData exData = new ExcludedData(rec,srcContext,description);
		if(exData.getPrimaryKeyValue()!=null)
		{
			String product = srcContext.getProductName();
			String module = srcContext.getModuleName();
			String key = product+"_"+module;
			if(!initalSyncExcludedMap.containsKey(key))
			{
				HashMap hm = new HashMap();
				hm.put(exData.getPrimaryKeyValue(), exData);
				initalSyncExcludedMap.put(key, hm);
			}
			else
			{
				HashMap hm = initalSyncExcludedMap.get(key);
				hm.put(exData.getPrimaryKeyValue(), exData);
			}

			IntegrationUtil.getInstance().serialize(initalSyncExcludedMap,initalSyncExcludedFile);

		}

	}

	/**
	 * Discards every module's initial-sync exclusions and persists the empty map.
	 */
	public void initIntialSyncExclusion() throws IOException
	{
		initalSyncExcludedMap = new HashMap<String,HashMap>();
		IntegrationUtil.getInstance().serialize(initalSyncExcludedMap, initalSyncExcludedFile);

	}
	/**
	 * A hit is re-added with description "Initial exclusion", replacing the stored description and
	 * rewriting the file. So this check has a side effect, not just a read.
	 */
	public boolean isExcludedInIntialSync(Record rec) throws Exception
	{


		String value = rec.getValue((String)srcContext.getParams("default").get("primaryKeyID"));
		String product = srcContext.getProductName();
		String module = srcContext.getModuleName();
		String key = product+"_"+module;
		if(initalSyncExcludedMap.containsKey(key))
		{
			HashMap set = initalSyncExcludedMap.get(key);
			if(set.containsKey(value))
			{
				logger.log(Level.INFO,"Updating in Initial excludsion");
				updateInitialSyncExclusion(rec,"Initial exclusion");
				return true;

			}
		}
		return false;
	}

}
