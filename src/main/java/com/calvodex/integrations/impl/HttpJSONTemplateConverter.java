/*
 * Turns a JSON response into records with JsonPath. The path given to the constructor selects
 * either an array, read element by element, or a single node. For each one, getRecord applies the
 * context's mapping properties: a plain mapping value is a field read under that node, while a
 * value "p!f" means field f read from every element of the sub-array p. Each sub-array element
 * becomes its own record with the plain fields copied in. getObject does every leaf read,
 * unwrapping one-element arrays and turning empty arrays into "".
 */
package com.calvodex.integrations.impl;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ReadContext;
import com.calvodex.integrations.Converter;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.RecordHolder;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minidev.json.JSONArray;

public class HttpJSONTemplateConverter implements Converter {
	
	protected IntegrationContext context = null;
	protected String relPathOfGet = null;
	private static Logger logger = Logger.getLogger(HttpJSONTemplateConverter.class.getName());

	public HttpJSONTemplateConverter() {
		
	}
	public HttpJSONTemplateConverter(IntegrationContext context, String xpath) {
		this.context = context;
		this.relPathOfGet = xpath;
	}
	
	@Override
	public RecordHolder getRecords(String stringOutput) throws Exception {
		return parseJSONToRecord(stringOutput);
	}

	private RecordHolder parseJSONToRecord(String stringOutput) {
		logger.log(Level.INFO, "Going to parse JSON");
		RecordHolder recordHolder = new RecordHolder();
		ReadContext ctx = JsonPath.parse(stringOutput);
		//Check it is sure a list or only one output
		Object accNames = null;
		try {
			// A path that cannot be read yields an empty holder instead of an exception, so the
			// caller sees zero records.
			accNames = ctx.read(relPathOfGet); //Multiple records(accounts) possible
		}catch(Exception e) {
			logger.log(Level.WARNING,"Caution!!!!!!!!!!!!!!!");
			logger.log(Level.WARNING,"Cannot parse output with path " + relPathOfGet);
			logger.log(Level.WARNING,e.getMessage());
			return recordHolder; //Empty recordholder
		}
		
		int size = 1;
		boolean isList = false;
		// Only a JSONArray result counts as a list; any other result is read once with the path as
		// given. Example: "$.accounts" matching 3 elements is read as "$.accounts[0]" through
		// "$.accounts[2]".
		if(accNames.getClass().getName().equals("net.minidev.json.JSONArray")  ){
			isList = true;
			size = ((List)accNames).size(); 
		}
		
		//From accNames information send to mapper to get account details and map them
			try{
				Properties mapProp = context.getMappingProps();
				Properties defProp = context.getDefaultProps();
				int temp;
				for (int i = 0; i < size; i++) {
					RecordImpl rec[] = null;
					logger.log(Level.INFO, "isList is :" + isList + " class name is " + accNames.getClass().getName());
					if(isList){
						rec = getRecord(mapProp, ctx,relPathOfGet+"["+i+"]");
					}else{
						rec = getRecord(mapProp, ctx,relPathOfGet);
						}
					for(temp=0;temp<rec.length;temp++){ 
						 recordHolder.add(rec[temp]);
					}
					
				}
				
			} catch (Exception ex) {
				logger.log(Level.SEVERE,ex.getMessage());
				ex.printStackTrace();
			}
			
		return recordHolder;
	}

	//Creates the map for that path
    private RecordImpl[] getRecord(Properties mapProp,ReadContext ctx,String path) {
    	logger.log(Level.INFO, "Path is :" + path);
        logger.log(Level.INFO, "Going to convert...");
        //A single leaf of the tree might contain multiple key-value pair...For eg. A iterable path type of key value pair
        //seperating them from the normal key-map pairs
        Iterator itr = mapProp.keySet().iterator();
		String to, from;
		String  iterablePath = null;		
		Properties iterableMappingProps = new Properties();
		Properties commonMappingProps = new Properties();
		while (itr.hasNext()) {
		    to = (String) itr.next();
		    from = mapProp.getProperty(to);
		    // Example: "contacts!email" stores email under iterable mappings with iterable path
		    // "contacts"; when several entries carry "!", the path from the last one visited is
		    // used for all of them.
		    if(from.indexOf("!")!=-1){
		    	String[] splitarray =from.split("!");
		    	iterableMappingProps.put(to,splitarray[1]);
		    	iterablePath = splitarray[0];
		    	continue;
		    }
		    commonMappingProps.put(to,from);
		}
		
		//Common values
		RecordImpl commonEntries =getCommonRecordEntries(commonMappingProps,ctx,path);
		//check if there are any iterable path entries
		if(iterableMappingProps.isEmpty()){
			RecordImpl[] record = new RecordImpl[1];
			record[0]=commonEntries;
			return record;
		}
		
		//getting entries with iterable path
		RecordImpl[] iterableEntries = getIterableRecordEntries(iterableMappingProps,ctx,path,iterablePath);
		//Once entries are present.. Add common entries to each of the Record generated.
		for(int len=0;len<iterableEntries.length;len++){
			// An empty sub-array yields no records at all for this node, so its plain fields are
			// dropped as well.
			iterableEntries[len].putAll(commonEntries.getMap());
		}
		
        logger.log(Level.INFO, "Path based convertion Completed.");
		return iterableEntries;
    }
    
    private RecordImpl getCommonRecordEntries(Properties mapProp,ReadContext ctx,String path)
    {
		String to, from;
		Iterator itr = mapProp.keySet().iterator();
		RecordImpl rec = new RecordImpl();
		while (itr.hasNext()) {
		    to = (String) itr.next();
		    from = mapProp.getProperty(to); 
		    // The record key is the JSON field name from the mapping value, not the mapping key;
		    // null values and empty field names are skipped.
		    Object value = getObject(ctx, path + "." + from, from);
		    if (from != null && value != null && !"".equals(from)) {
		    	 rec.put(from, value.toString());
		    }
		}
	    // Every key of the default properties is also read as a JSON field under the same node.
	    Iterator defPropIter = context.getDefaultProps().keySet().iterator();
		while(defPropIter.hasNext()){
			from = (String) defPropIter.next();
		    Object value = getObject(ctx, path + "." + from, from);
		    if (from != null && value != null && !"".equals(from)) {
		    	 rec.put(from, value.toString());
		    }
		}
		
	    // use primaryKey Id
		String uniqueField = (String)context.getParams("default").get("primaryKeyID");
		// The primary key field is read for every record; if it is absent getObject returns null,
		// toString throws, and parseJSONToRecord catches it and stops.
		rec.put(uniqueField,getObject(ctx, path + "." + uniqueField).toString());
		
        return rec;
    }
    
    private RecordImpl[] getIterableRecordEntries(Properties mapProp,ReadContext ctx,String path,String iterablePath)
    {
		// The sub-array path is appended with no separator, so the part before "!" must carry its
		// own, e.g. "$.accounts[0]" + ".contacts".
		path = path +iterablePath;
		List<?> value = ctx.read(path);
		int size = value.size();
	    RecordImpl[] record = new RecordImpl[size];
	    Enumeration<String> enums = (Enumeration<String>) mapProp.propertyNames();
    	for(int i=0;i<size;i++){
	    	record[i]=new RecordImpl();
			while(enums.hasMoreElements()) {
								
				String to = enums.nextElement();
				String from = mapProp.getProperty(to);
				String entryPath = path+"["+i+"]"+"."+from;
				Object entryvalue = getObject(ctx, entryPath, from);
			    if (from != null && entryvalue != null && !"".equals(from)) {
			    	 // Keys keep the "p!f" form of the mapping, so they do not clash with plain
			    	 // field keys in the later putAll.
			    	 record[i].put(iterablePath+"!"+from, entryvalue.toString());
			    }
		  }
			// The enumeration is used up after each element; fetching it again is what lets every
			// element past the first get its fields.
			enums = (Enumeration<String>) mapProp.propertyNames();
	    }
		
		return record; 
    }
    
	public Object getObject(ReadContext ctx, String conf) {
        return getObject(ctx, conf, null);
    }

    public Object getObject(ReadContext ctx, String conf, String key) {
        return getObject(ctx, conf, key, null);
    }

    /**
     * Returns def when the read throws; an empty array becomes "", a one-element array becomes
     * that element, and longer arrays are returned as arrays.
     */
    public Object getObject(ReadContext ctx, String conf, String key, Object def) {
        Object ret = def;
        try {
        	ret = ctx.read(conf);
            if ( ret instanceof JSONArray) {
                int size = ((JSONArray) ret).size();
                if (size == 0)
                    ret = "";
                if(size == 1)
                    ret = ((JSONArray) ret).get(0);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Prop at:" + ex.getMessage());
        }
        return ret;
    }
	
	private static String pluginDir = IntegrationHandler.getPluginDir();

}
