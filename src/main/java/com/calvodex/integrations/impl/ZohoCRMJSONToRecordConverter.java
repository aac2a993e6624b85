/*
 * Converts Zoho CRM JSON into records through the inherited template converter, then drops or
 * rewrites each record according to its Account_Name.id. The constructor loads the Account unique
 * mapping, keyed by CRM account id with the MSP account id as value, and the set of account ids
 * excluded at initial sync. getRecords uses both to keep only records whose account is mapped and
 * not excluded, replacing the CRM id with the MSP id.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.IntegrationUtil;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RecordHolder;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoCRMJSONToRecordConverter extends HttpJSONTemplateConverter {
    
    private static Logger logger = Logger.getLogger(ZohoCRMJSONToRecordConverter.class.getName());
    private IntegrationContext context = null;
    private Properties props = null;
    private Set excludedAccIds = null;

    public ZohoCRMJSONToRecordConverter(IntegrationContext context,String xpath) throws Exception  {
        super(context,xpath);
        this.context = context;
        // This is the same uniquemapping file that XeroInvoiceReceiver reverses; here it is read
        // forward, from CRM id to MSP id.
        String filePath = IntegrationHandler.getPluginDir() + File.separator+context.getProductName()+File.separator+"Account"+File.separator+"conf"+File.separator+"uniquemapping_"+context.getProductName()+"_"+"MSP"+".properties";
        //Getting the account mapping file.
        props = new Properties();
        File file = new File(filePath);
        FileInputStream fis = null;
        // A missing file leaves props empty, so every record that has an account id is later
        // dropped.
        if(file.exists()) {
            try {
                    fis = new FileInputStream(file);
                    props.load(fis);
            } finally {
                if(fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        //Get all the excluded/ignored accounts from serialized file.
        getExcludedList();
    }

    private void getExcludedList() throws Exception {
        String filePath = IntegrationHandler.getPluginDir() + File.separator+context.getProductName()+File.separator+"Account"+File.separator+"conf"+File.separator+"InitialSyncExcludedList"+".ser";
        File initialfile = new File(filePath);
        HashMap accountInitialSyncMap = (HashMap)IntegrationUtil.getInstance().deserialize(initialfile);
        // The deserialized map is keyed by "<product>_Account"; a missing entry leaves productMap
        // null, and keySet then throws and fails construction.
        HashMap productMap = (HashMap)accountInitialSyncMap.get(context.getProductName()+"_"+"Account");
        // keySet is a live view of productMap, so membership follows that map's keys.
        excludedAccIds = productMap.keySet();
    }

    @Override
    public RecordHolder getRecords(String stringOutput) throws Exception {
        RecordHolder records = super.getRecords(stringOutput);
        RecordHolder finalRecords = new RecordHolder();
        boolean ignore = false;
        for(Record record:records.getAllRecords()){
            ignore = handleRecordForcontacts((RecordImpl)record);
            if(!ignore){
                finalRecords.add(record);
            }
        }
        return finalRecords;
    }

    private boolean handleRecordForcontacts(RecordImpl record) {
        boolean ignore = false;
        try{
            String crmAccountId = record.getValue("Account_Name.id");//NO I18N
            String mspAccountId = props.getProperty(crmAccountId);
            // Because && binds tighter than ||, a record is dropped if its id is excluded, or if
            // it has an id that the mapping lacks.
            if(excludedAccIds.contains(crmAccountId) || crmAccountId != null && mspAccountId == null) {
                ignore = true;
                logger.log(Level.INFO,"Dropping contacts with crm account id-{0} ",crmAccountId);//NO I18N
            } else {
                record.put("Account_Name.id", mspAccountId);//NO I18N
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return ignore;
    }
}
