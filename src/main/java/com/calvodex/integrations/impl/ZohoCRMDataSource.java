package com.calvodex.integrations.impl;

import com.calvodex.integrations.DataSource;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.RecordHolder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the Contacts or Accounts result of a Zoho CRM JSON response and turns each row into a
 * record keyed by field name.
 */
public class ZohoCRMDataSource extends HttpDataSourceImpl implements DataSource {

    public static final String QUESTION = "?";   //NO I18N
    private static Logger logger = Logger.getLogger(ZohoCRMDataSource.class.getName());
    private IntegrationContext context=null;

    public ZohoCRMDataSource(IntegrationContext context) {
        super(context);
        this.context = context;
    }

    /**
     * Initializes HttpDataSourceImpl
     * @throws Exception
     */
    @Override
    public void initialize() throws Exception {
        super.initialize();
    }

     /**
     * Adds the last sync time as lastModifiedTime to the parameters of the super class.
     * 
     * @return parameter map, used for generating url string for get request.
     */  
    @Override
    public Map getParameters() {
        
        Map hm = super.getParameters();
        
        // The last sync time must be non-null, since unboxing it for setTimeInMillis would throw
        // otherwise. The value is formatted in the JVM's default time zone.
        Long lastSyncmillis = context.getModule().getLastSyncTime();
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(lastSyncmillis);
        String lastSync=simpleDateFormat.format(calendar.getTime());
        hm.put("lastModifiedTime",lastSync);//NO I18N
        return hm;
    }
    
    /**
     * Processes the data fetched from the instance.
     *
     * @param stringOutput
     * @return RecordHolder - Array of records.
     * @throws Exception
     */
    @Override
     public RecordHolder process(String stringOutput) throws Exception {

        JSONObject jsonOutput=readJSONFromString(stringOutput);
        return parseCRMJSONToRecord(jsonOutput);
    }

    /**
     * Converts the rows of the Contacts or Accounts result into records.
     *
     * @param json
     * @return
     * @throws JSONException
     */
    private RecordHolder parseCRMJSONToRecord(JSONObject json) throws JSONException {

        RecordHolder recordHolder = new RecordHolder();
        // A body without "response" yields an empty holder rather than an error.
        if(json.has("response")){//NO I18N
            JSONObject response = json.getJSONObject("response");//NO I18N
            JSONObject result = response.getJSONObject("result");//NO I18N
            logger.log(Level.INFO,"has no contacts:"+result.has("Contacts"));//NO I18N

            JSONObject moduleJson = null;
            // Contacts takes precedence. When neither Contacts nor Accounts is present,
            // getJSONObject("Accounts") throws JSONException.
            if(result.has("Contacts")) {
                moduleJson = result.getJSONObject("Contacts");//NO I18N
            }else{
                moduleJson = result.getJSONObject("Accounts");//NO I18N
            }

            logger.log(Level.INFO,"Going to process module json");//NO I18N
            // A module result without "row" yields an empty holder.
            if(moduleJson.has("row")){//NO I18N
                Object rowObject = moduleJson.get("row");//NO I18N
                JSONArray rowArray = new JSONArray();

                // a single row comes as an object instead of an array
                if(rowObject instanceof JSONArray){
                    rowArray = (JSONArray)rowObject;
                }else{
                    JSONObject jsonObject = (JSONObject)rowObject;
                    rowArray.put(jsonObject);
                }
                logger.log(Level.INFO,"Going to process rows");//NO I18N
                for(int i = 0; i < rowArray.length(); i++) {
                    JSONObject row = rowArray.getJSONObject(i);
                    RecordImpl record = new RecordImpl();

                    // The row's "no" becomes RowID. Each FL entry's "val" is used as the field
                    // name and its "content" as the value.
                    record.put("RowID",row.getString("no"));//NO I18N
                    JSONArray FL = row.getJSONArray("FL");//NO I18N

                    for(int j = 0; j < FL.length(); j++) {
                        JSONObject fieldObject = FL.getJSONObject(j);
                        logger.log(Level.INFO,"=================================================================");//NO I18N
                        String key = fieldObject.getString("val");//NO I18N
                        String value = fieldObject.getString("content");//NO I18N
                        logger.log(Level.INFO,"key:::{0}",new Object[]{key});//NO I18N
                        record.put(key,value);
                        logger.log(Level.INFO,"=================================================================");//NO I18N
                    }
                    recordHolder.add(record);
                }
            }else{
                logger.log(Level.INFO,"has no contacts:"+result.has("Contacts"));//NO I18N
            }
        }
        return recordHolder;

    }

    /**
     * Clean up tasks to be done here.
     *
     * @throws Exception
     */
    @Override
    public void cleanUp() throws Exception {
    }

    public JSONObject readJSONFromString(String jsonText) throws IOException, JSONException {
        // Leading and trailing whitespace is trimmed before parsing.
        return new JSONObject(jsonText.trim());
    }

    
}
