/*
 * Syncs work log types from an integrated product's items into the help desk admin configuration.
 * It also keeps each item's unit price, and for Xero its item code, in properties files under the
 * module's conf folder. The constructor loads the mapping files once. For each record, initialize
 * clears the fields, setRecord takes the item id, setFields fills name, description, price and
 * code, and send adds or updates the work log type before rewriting the mapping files. For Xero,
 * an existing type is found first through the item-id mapping file and then by name.
 */
package com.calvodex.integrations.impl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.Record;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

public class MSPWorkLogTypeDataReceiver implements DataReceiver {

    /**
     * Configuration type passed to every HdAdminUtil add and update call.
     */
    private static final String WORKLOGTYPE = "worklogType";
    private static Logger logger = Logger.getLogger(MSPWorkLogTypeDataReceiver.class.getName());

    private String itemId;
    private String name;
    private String description;
    private String unitPrice;
    private String itemCode; //for xero module
    /**
     * Maps item id to price in memory. The whole map is written back to unitPriceFilePath after
     * each send.
     */
    private Properties unitPriceMapping;
    private String unitPriceFilePath;
    /**
     * Maps a Xero item id to an existing work log type id. This map is only read, never written.
     */
    private Properties xeroMspMapping;
    private Properties itemCodeMapping;
    private String itemCodeFilePath;
    private boolean isXero = false;

    /**
     * The price mapping is always loaded. The item code and Xero mappings are loaded only for Xero
     * and stay null otherwise, and every use of them is guarded by isXero.
     */
    public MSPWorkLogTypeDataReceiver(IntegrationContext context) throws FileNotFoundException, IOException {
        loadUnitPriceMapping(context);
        // The comparison is case-sensitive, so only the exact name "Xero" enables the extra
        // mappings.
        isXero = context.getIntegratedProductName().equals("Xero");
        if (isXero) {
            loadItemCodeMapping(context);
            loadXeroMspMapping(context);
        }
    }

    private void loadUnitPriceMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        unitPriceMapping = new Properties();
        // The file is <pluginDir>/<product>/<module>/conf/ItemUnitPrice.properties. When it is
        // missing, the map starts empty and the file is created on the first write.
        unitPriceFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getIntegratedProductName() + File.separator + context.getModuleName()
                + File.separator + "conf" + File.separator + "ItemUnitPrice.properties";
        File file = new File(unitPriceFilePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                unitPriceMapping.load(in);
            }
        }
    }

    private void loadItemCodeMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        itemCodeMapping = new Properties();
        itemCodeFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getIntegratedProductName() + File.separator + context.getModuleName()
                + File.separator + "conf" + File.separator + "ItemCode.properties";
        File file = new File(itemCodeFilePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                itemCodeMapping.load(in);
            }
        }
    }

    private void loadXeroMspMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        xeroMspMapping = new Properties();
        String xeroMspFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getIntegratedProductName() + File.separator + context.getModuleName()
                + File.separator + "conf" + File.separator + "uniquemapping_Xero_MSP.properties";
        File file = new File(xeroMspFilePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                xeroMspMapping.load(in);
            }
        }
    }

    /**
     * Clears the fields of the previous record, so that a field not sent for this one stays null.
     */
    @Override
    public void initialize(String operation) throws Exception {
        // itemId is not cleared here; setRecord overwrites it for each record.
        name = description = unitPrice = itemCode = null;
    }

    @Override
    public void setFields(String fieldName, String fieldvalue) throws Exception {
        switch (fieldName) {
            case "NAME":
                name = fieldvalue;
                break;
            case "DESCRIPTION":
                description = fieldvalue;
                break;
            case "UnitPrice":
                unitPrice = fieldvalue;
                break;
            case "ItemCode":
                itemCode = fieldvalue;
                break;
            default:
                break;
        }

    }

    @Override
    public void setRecord(Record record) throws Exception {
        // "Id" is preferred, and "ItemID" is used only when "Id" is null.
        itemId = record.getValue("Id") == null ? record.getValue("ItemID") : record.getValue("Id");
    }

    @Override
    public Record send() throws Exception {
        Record record = null;
        // An item code, when present, replaces the name both for lookup and for the stored name.
        // For example, name "Consulting" with item code "CONS" is saved as "CONS".
        name = itemCode == null ? name : itemCode;
        // The lookup goes through the reverse map from work log type name to id, so outside Xero
        // the match is by name only.
        Object worklogid = MSPWorklogUtil.getInstance().getAllWorkLogTypesRevMap().get(name);
        if (isXero) {
            // For Xero the item-id mapping wins, and the name lookup only runs when no mapping
            // entry exists.
            worklogid = xeroMspMapping.get(itemId);
            if (worklogid == null) {
                worklogid = MSPWorklogUtil.getInstance().getAllWorkLogTypesRevMap().get(name);
            }
        }
        // No match means a new work log type is added. Otherwise the found id is updated in place.
        if (worklogid == null) {
            record = addWorkLogType();
        } else {
            record = updateWorkLogType(worklogid.toString());
        }
        // The mapping files are rewritten only after the add or update succeeds. If either throws,
        // the files stay as they were.
        postOperation(itemId, unitPrice, itemCode);
        return record;
    }

    private Record updateWorkLogType(String id) throws Exception {
        DataObject dObj = HdAdminUtil.getInstance().updateAdminConfiguration(WORKLOGTYPE, id, name, description, String.valueOf(Boolean.FALSE));
        return convertDOToRecord(dObj);
    }

    private Record addWorkLogType() throws Exception {
        DataObject dObj = HdAdminUtil.getInstance().addAdminConfiguration(WORKLOGTYPE, name, description);
        return convertDOToRecord(dObj);
    }

    private void postOperation(String id, String unitPrice, String itemCode) throws FileNotFoundException, IOException {
        mapUnitPrice(id, unitPrice);
        if (isXero) {
            mapItemCode(id, itemCode);
        }
    }

    private void mapUnitPrice(String id, String unitPrice) throws FileNotFoundException, IOException {
        // A null price is stored as an empty string, because Properties rejects null values. The
        // whole file is rewritten on every call.
        unitPriceMapping.put(id, unitPrice == null ? "" : unitPrice);
        try (FileOutputStream out = new FileOutputStream(new File(unitPriceFilePath))) {
            unitPriceMapping.store(out, "ItemId=Price");
        }
    }

    private void mapItemCode(String id, String code) throws FileNotFoundException, IOException {
        // A null code is stored as an empty string for the same reason, and the whole file is
        // rewritten the same way.
        itemCodeMapping.put(id, code == null ? "" : code);
        try (FileOutputStream out = new FileOutputStream(new File(itemCodeFilePath))) {
            itemCodeMapping.store(out, "ItemId=ItemCode");
        }
    }

    /**
     * Reads the WorkLogTypeDefinition row of the returned DataObject and takes id, name and
     * description from columns 1, 2 and 3.
     */
    private Record convertDOToRecord(DataObject dObj) throws DataAccessException {
        Row row = dObj.getRow("WorkLogTypeDefinition");
        RecordImpl record = new RecordImpl();
        record.put("WORKLOGTYPEID", row.get(1).toString());
        record.put("NAME", (String) row.get(2));
        record.put("DESCRIPTION", (String) row.get(3));
        return record;
    }

}
