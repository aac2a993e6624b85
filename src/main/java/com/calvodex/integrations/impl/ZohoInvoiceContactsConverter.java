/*
 * Converts contact JSON through the template converter and replaces each contact_id value with the
 * MSP account ID taken from the unique mapping file. That file maps a Zoho contact_id to an MSP
 * account ID and is read once, in the constructor; getObject then consults it on each lookup.
 */
package com.calvodex.integrations.impl;

import com.jayway.jsonpath.ReadContext;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoInvoiceContactsConverter extends HttpJSONTemplateConverter 
{
	private Properties props;
	private static Logger logger    	= Logger.getLogger(ZohoInvoiceContactsConverter.class.getName());

	public ZohoInvoiceContactsConverter(IntegrationContext context, String xpath ) throws Exception
	{
		super(context,xpath);
		String filePath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator
				+ "Account" + File.separator + "conf" + File.separator + "uniquemapping_" + context.getProductName() + "_MSP.properties";
		props = new Properties();
		File file = new File(filePath);
		FileInputStream fis = null;
		// If the file does not exist, props stays empty and every contact_id lookup below returns
		// null.
		if (file.exists()) 
		{
			try 
			{
				fis = new FileInputStream(file);
				props.load(fis);
			}
			finally 
			{
				if (fis != null) 
				{
					try
					{
						fis.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		logger.log(Level.INFO, "Props is ::"+props);
	}

	public Object getObject(ReadContext ctx, String conf, String key, Object def)
	{
		Object contactID = super.getObject(ctx, conf, key, def);
		if("contact_id".equals(key))
		{
			logger.log(Level.INFO, "key is ::::::::"+key+"value before changing to msp account id is ::"+contactID);
			// Only the contact_id key is remapped; every other field keeps the value read by the
			// template.
			contactID = props.getProperty((String) contactID);
		}
		return contactID;
	}

	
}
