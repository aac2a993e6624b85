/*
 * Pulls records from an HTTP endpoint in batches and turns each response into Records with a
 * converter class named in the context params. getBatch reads startIndex and batchSize from the
 * "default" params on its first call and pushes the batch window into the parent handler. It then
 * sends the request and, when the status is 200, hands the body to process, which may request each
 * record again by its primary key. Converters are built by reflection on first use and cached in
 * fields. initialize resets the batch counters, so it must run before a fresh sequence of getBatch
 * calls.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.Converter;
import com.calvodex.integrations.DataSource;
import com.calvodex.integrations.HttpRequestResponseHandler;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RecordHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpDataSourceImpl extends HttpRequestResponseHandler implements DataSource{
	private String rawData = null;
	protected IntegrationContext context = null;
	private static Logger logger = Logger.getLogger(HttpDataSourceImpl.class.getName());
	private Converter converter = null;
	private Converter detailedRecordsConverter = null;
	public HttpDataSourceImpl(IntegrationContext context) {
		super(context);
		this.context = context;
	}
	
	@Override
	public void initialize() throws Exception {
		super.initialize();
		// A negative batchStart makes the next getBatch reload startIndex and batchSize from the
		// params; without this reset a reused instance would continue from its last window.
		batchStart = -1L;
		batchEnd = -1L;
		batchSize = -1L;
		batchNumber = 1L;
		hasMoreRecords = true;
	}
	
	@Override
	public String sendRequest() throws Exception{
		// The last response body is kept for getRawDataAsString; getDetailedRecords also goes
		// through here, so after a deep fetch rawData holds only the final detail response.
		rawData = super.sendRequest();
		return rawData;
	}


	@Override
	public RecordHolder process(String data)
			throws Exception {
		RecordHolder recordHolder = getConverterRecords(data);
		//Now find need dig after the records ?
		if( "true".equals(context.getParams("default").get("digDeep")) ) {
			logger.log(Level.INFO,"Digging Deep@#$$$&&*******");
			// The holder returned here holds only the detail records, not the list records they
			// were looked up from.
			return getDetailedRecords(recordHolder);
		}
		return recordHolder;
	}
	
	/**
	 * Sends one request per record to the base URL plus "/" plus that record's primaryKeyID value.
	 * For example, ".../accounts" with id 42 requests ".../accounts/42". The base URL is put back
	 * after the loop, even when it fails.
	 */
	private RecordHolder getDetailedRecords(RecordHolder recordHolder) throws Exception {
		RecordHolder detailedRecordHolder = new RecordHolder();
		String url = getUrl();
		String uniqueField = (String)context.getParams("default").get("primaryKeyID");
		try {
			while( recordHolder.hasNext() ) { // Get one by one and make a request and process
				Record rec = recordHolder.next();
				//Set URL holding the ID
				String detailedUrl = url + "/" + rec.getValue(uniqueField);
				setUrl(detailedUrl);
				String data = sendRequest();
				// Detail bodies are parsed with the detailed converter, which falls back to the
				// main converter when no "detailedconverter" params exist.
				RecordHolder rh = getConverterRecords(data,true);
				detailedRecordHolder.add(rh);
			}
		} finally {
			//Reset URL, also when a detail request fails
			setUrl(url);
		}
		return detailedRecordHolder;
	}
	
	public RecordHolder getConverterRecords(String stringOutput) throws Exception{
		return getConverterRecords(stringOutput,false);
	}
	
	public RecordHolder getConverterRecords(String stringOutput,boolean detailedConverter) throws Exception{
		Converter converter = null;
		if(detailedConverter) {
			converter = getDetailedConverter();
		}else {
			converter =	getConverter();
		}
		return converter.getRecords(stringOutput);
	}
	
	private Converter getDetailedConverter()  throws Exception{
		if( this.detailedRecordsConverter == null ) {
			HashMap converterMap = context.getParams("detailedconverter");
			// With an empty "detailedconverter" map the main converter instance is shared for both
			// list and detail parsing.
			if( ! converterMap.isEmpty() ) {
				String className    = (String)converterMap.get("class");
				String xpath      = (String)converterMap.get("xpath");
				this.detailedRecordsConverter = (Converter)getNewInstance(className, xpath);
				
			}else {
				this.detailedRecordsConverter = getConverter();
			}
		}
		return this.detailedRecordsConverter;
	}
	/*
	 * This returns the converter to convert raw data in given format to Records
	 */	
	//TODO check if use of class type is apt here??
	private  Converter getConverter() throws Exception{
		if( this.converter == null ) {
			HashMap converterMap = context.getParams("converter","dataSource");
			String className    = (String)converterMap.get("class");
			String xpath      = (String)converterMap.get("xpath");
			this.converter = (Converter)getNewInstance(className, xpath);
		}
		return this.converter;
	}

	/**
	 * Loads the class by name and calls its constructor taking (IntegrationContext, String),
	 * passing this source's context and the configured xpath; a class without that constructor
	 * fails with NoSuchMethodException.
	 */
	private Object getNewInstance(String className, String xpath) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException {
		Class myClass = Class.forName(className);
		Class[] argTypes = new Class[] { IntegrationContext.class, String.class  };
		Constructor constructor = myClass.getDeclaredConstructor(argTypes);
		Object[] arguments = new Object[] { context, xpath};
		return constructor.newInstance(arguments);
	}

	@Override
	public String getRawDataAsString() throws Exception {
		return rawData;
	}
	
	@Override
	public void cleanUp() throws Exception {
	
	}
	
	//Batching
	private Long batchStart = -1L, batchEnd = -1L, batchSize = -1L,batchNumber = 1L;
	private boolean hasMoreRecords = true;
	
	
	@Override
	public RecordHolder getBatch() throws Exception{
		HashMap defaultMap = context.getParams("default");
		// Both keys must be present for batching; if either is missing, batchStart and batchSize
		// stay -1, batchEnd becomes -1 + -1 - 1 = -3, and the negative start ends the run after
		// this one request.
		if( batchStart < 0 && defaultMap.containsKey("startIndex") && defaultMap.containsKey("batchSize") ) {
			batchStart = Long.parseLong(defaultMap.get("startIndex").toString());
			batchSize = Long.parseLong(defaultMap.get("batchSize").toString()); //Assuming this as required and not worrying about null check
		}
		// Example: startIndex 1 and batchSize 50 give batchEnd 50; after the request batchStart
		// becomes 51 and the next window is 51 to 100.
		batchEnd = batchStart + batchSize -1;
		logger.log(Level.INFO,"BatchStart :::::::"+batchStart);
		logger.log(Level.INFO,"BatchEnd :::::::"+batchEnd);
		//Calling parent's setter
		setBatchStart(batchStart);
		setBatchEnd(batchEnd);
		setBatchSize(batchSize);
		
		//from sync module
		setLastSyncTime(context.getModule().getLastSyncTime());
		setBatchNumber(batchNumber);
		
		String response = sendRequest();
		RecordHolder recordHolder = new RecordHolder();
		// A non-200 status throws before hasMoreRecords is touched, so it stays true and the
		// counters are not advanced.
		if ( super.getStatusCode() == 200){
			recordHolder = process(response);		
		}
		else{
			throw new Exception("StatusCode is"+getStatusCode()+". Hence not processing");
		}
		// A page shorter than batchSize is taken as the last one; with deep fetching the size
		// compared is the count of detail records.
		if(batchStart < 0 || (recordHolder.getSize() < batchSize)  || ! hasBatch() ){
			hasMoreRecords = false;
		}
		//increment for next round
		batchStart = batchEnd + 1;
		batchNumber++;
		return recordHolder;
	}
	
	@Override
	public boolean hasMoreRecords() {
		return hasMoreRecords;
	}
	// Batching end
}
