/*
 * Builds a Xero sales invoice (Type ACCREC) in JSON from one account's worklog entries, sends it
 * through the inherited REST call, and records the result in the IntegrationsInvoiceMapping table.
 * The constructor loads all lookups up front from properties files under the plugin directory:
 * reversed unique mappings from MSP account id to Xero contact id and from worklog type id to Xero
 * item id, plus per-item unit prices, item codes and the LineAmountTypes setting. The body is
 * built from the AccountId and WorkLogDetails fields. sendRequest then inserts a new mapping row,
 * or updates the row named by the mappingid module parameter.
 */
package com.calvodex.integrations.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.IntegrationUtil;
import com.calvodex.integrations.RestJsonReceiver;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XeroInvoiceReceiver extends RestJsonReceiver {

    /**
     * Reversed Account unique mapping, looked up by MSP account id to give the Xero contact id; it
     * is empty when the mapping file is absent.
     */
    private Properties accountIdMapping;
    /**
     * Reversed WorkLogType unique mapping, looked up by worklog type id to give the Xero item id
     * that keys the unit price and item code maps.
     */
    private Properties worklogTypeIdMapping;
    private boolean fillUnitPrice;
    /**
     * Sent as the invoice's LineAmountTypes only when non-null and non-empty; holds the Xero sales
     * tax value when the configuration defers to Xero.
     */
    private String lineAmountTypes;
    /**
     * Xero item id to unit price, consulted only for worklog entries that carry no TotalCharge.
     */
    private Properties unitPriceMapping;
    /**
     * Xero item id to the item code written on each line item; a missing entry yields null.
     */
    private Properties itemCodeMapping;
    /**
     * Kept as a field because the mapping and configuration loaders read it after super(context)
     * returns.
     */
    private IntegrationContext context;

    private static Logger logger = Logger.getLogger(XeroInvoiceReceiver.class.getName());

    /**
     * Constructor
     *
     * @param context
     * @throws FileNotFoundException
     * @throws IOException
     */
    public XeroInvoiceReceiver(IntegrationContext context) throws FileNotFoundException, IOException {
        super(context);
        // Must run before the loaders below, which build their file paths from this field;
        // assigning it later would leave them reading null.
        this.context = context;
        // Each loader installs a fresh Properties, so a missing file leaves an empty map rather
        // than null, while an IOException during reading aborts construction.
        generateAccountIdMapping();
        generateWorkLogTypeIdMapping();
        loadUnitPriceMapping(context);
        loadItemCodeMapping(context);
        loadConfigurations();
    }

    /**
     * Loads unit price mappping properties
     *
     * @param context
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void loadUnitPriceMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        unitPriceMapping = new Properties();
        // Resolves to <pluginDir>/<product>/WorkLogType/conf/ItemUnitPrice.properties, beside the
        // WorkLogType unique mapping.
        String unitPriceFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + "WorkLogType" + File.separator + "conf" + File.separator + "ItemUnitPrice.properties";
        File file = new File(unitPriceFilePath);
        // A missing file is not an error: the map stays empty, and calculateUnitAmount then falls
        // back to "0" for entries without TotalCharge.
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                unitPriceMapping.load(in);
            }
        }
    }

    private void loadItemCodeMapping(IntegrationContext context) throws FileNotFoundException, IOException {
        itemCodeMapping = new Properties();
        // Same folder as the unit prices; keys are Xero item ids as returned by getItemId.
        String itemCodeFilePath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + "WorkLogType" + File.separator + "conf" + File.separator + "ItemCode.properties";
        File file = new File(itemCodeFilePath);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                itemCodeMapping.load(in);
            }
        }
    }

    private void loadConfigurations() throws FileNotFoundException, IOException {
        // Resolves to <pluginDir>/<product>/<module>/conf/<module>_configurations.properties;
        // unlike the mapping files, this path depends on the module name.
        String fileName = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + context.getModuleName() + File.separator + "conf" + File.separator + context.getModuleName() + "_" + "configurations.properties";
        File file = new File(fileName);
        Properties config = new Properties();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                config.load(in);
            }
        }
        logger.info("config " + config);
        // parseBoolean yields false when the key is absent or holds anything other than "true" in
        // any letter case.
        this.fillUnitPrice = Boolean.parseBoolean(config.getProperty("fillUnitPrice"));
        this.lineAmountTypes = config.getProperty("LineAmountTypes");
        // The literal "Get from Xero" is replaced by whatever IntegrationUtil.getXeroSalesTax
        // returns, read once here at construction.
        if("Get from Xero".equals(lineAmountTypes)){
            lineAmountTypes = IntegrationUtil.getXeroSalesTax();
        }
    }

    @Override
    public void initialize(String operation) throws Exception {
        super.initialize(operation);
        logger.finest("Initialize done");
    }

    /**
     * Sends request to Xero invoices API and records the export status
     *
     * @return response
     * @throws Exception
     */
    @Override
    public String sendRequest() throws Exception {
        String prodName= context.getProductName();
        // Parsed outside the try, so a missing or non-numeric AccountId throws before any status
        // row is written.
        Long accId = Long.valueOf(this.getFieldMap().get("AccountId").toString());
        // The invoiced window runs from the module's last sync time to the start of the current
        // sync; both values are stored only when a new row is inserted.
        Long startTime= context.getModule().getLastSyncTime();
        Long endTime=context.getModule().getSyncStartTime();
        // A present mappingid means an existing mapping row is updated in place; null means a new
        // row is inserted.
        Object mappingid=context.getModule().getParams().get("mappingid");
        try {
            String response= super.sendRequest();
            JSONObject resp =new JSONObject(response);
            // Only the first element of Invoices is read, matching the single invoice the body
            // sends; an empty array or missing keys throws and takes the failure branch.
            JSONObject invoiceObj=resp.getJSONArray("Invoices").getJSONObject(0);
            String invoiceid= invoiceObj.get("InvoiceID").toString();
            String invoicename= invoiceObj.get("InvoiceNumber").toString();
            if(mappingid==null) {
                setInvoiceDetailsinDB(prodName, accId, invoiceid, invoicename,startTime, endTime, System.currentTimeMillis(), "Success");
            }else {
                updateStatus(mappingid,invoiceid,invoicename,true);
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            if(mappingid==null) {
                // On failure, the exception message is prefixed with "Failure : " and the invoice
                // id and name stay null; setInvoiceDetailsinDB trims the text to 500 characters.
                setInvoiceDetailsinDB(prodName, accId, null, null,startTime, endTime, System.currentTimeMillis(), "Failure : "+e.getMessage());
            }else {
                updateStatus(mappingid,null,null,false);
            }
            // Rethrown after the status is recorded, so the caller still sees the failure.
            throw e;
        }
    }

    static void updateStatus(Object mappingid, String invoiceid, String invoicename, boolean success) throws RemoteException, DataAccessException, Exception{
        // Only "Success" or "Failure" is stored here; unlike setInvoiceDetailsinDB, no error
        // message is kept.
        String status = success? "Success" : "Failure";
        logger.log(Level.INFO,"Updating invoice export info {0}",new String[]{status});
        UpdateQueryImpl uql = new UpdateQueryImpl("IntegrationsInvoiceMapping");
        // mappingid may be any object whose toString is a decimal long, such as a Long or a
        // numeric String; otherwise Long.valueOf throws NumberFormatException before any update.
        Criteria cri = new Criteria(Column.getColumn("IntegrationsInvoiceMapping", "MAPPINGID"),Long.valueOf(mappingid.toString()),0);
        uql.setCriteria(cri);
        uql.setUpdateColumn("SYNCSTATUS",status);
        uql.setUpdateColumn("SYNCTIME",System.currentTimeMillis());
        // On failure both ids are null, so the row keeps its existing invoice id and name, and
        // only the status and time change.
        if(invoiceid!=null){
            uql.setUpdateColumn("INVOICEID",invoiceid);
        }
        if(invoicename!=null){
            uql.setUpdateColumn("INVOICENAME",invoicename);
        }
        ResourcesUtil.getInstance().update(uql);
    }

    private void generateAccountIdMapping() throws FileNotFoundException, IOException {
        // Reversed so the lookup runs from MSP account id to Xero contact id, the direction
        // getContactId needs.
        this.accountIdMapping = generateReverseMapping("Account");

    }

    private void generateWorkLogTypeIdMapping() throws FileNotFoundException, IOException {
        this.worklogTypeIdMapping = generateReverseMapping("WorkLogType");
    }

    /**
     * Loads the unique mapping file of the given module and returns it reversed
     *
     * @param module
     * @throws FileNotFoundException
     * @throws IOException
     */
    private Properties generateReverseMapping(String module) throws FileNotFoundException, IOException {

        // Both mappings are read from
        // <pluginDir>/<product>/<module>/conf/uniquemapping_<product>_MSP.properties.
        String filepath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + module + File.separator + "conf" + File.separator;
        File uniquemappingfile = new File(filepath + "uniquemapping_" + context.getProductName() + "_" + "MSP" + ".properties");
        Properties props = new Properties();
        if (uniquemappingfile.exists()) {
            try (FileInputStream in = new FileInputStream(uniquemappingfile)) {
                props.load(in);
            }
        }
        // A missing file yields an empty reversed map, so later lookups fail in getContactId or
        // getItemId rather than here.
        return getReverse(props);
    }

    /**
     * Generates the invoice request body using json format
     *
     * @return
     * @throws Exception
     */
    protected String getJSONRequestBody() throws Exception {
        JSONObject invoice = new JSONObject();
        // ACCREC is Xero's accounts-receivable invoice type, that is, a sales invoice.
        invoice.put("Type", "ACCREC");
        // Resolved before the lines, so an account without a contact mapping fails before any
        // worklog entry is processed.
        JSONObject contactRef = getContactRef();
        invoice.put("Contact", contactRef);
        if(lineAmountTypes != null && !lineAmountTypes.equals("")){
            invoice.put("LineAmountTypes",lineAmountTypes);
        }
        // Line items follow the order of the WorkLogDetails array.
        JSONArray lineItems = getLineItems();
        invoice.put("LineItems", lineItems);
        return invoice.toString();
    }

    private JSONObject getContactRef() throws Exception {
        JSONObject contactRef = new JSONObject();
        // getContactId throws when the account has no mapped contact, which aborts building the
        // body.
        contactRef.put("ContactID", getContactId(this.getFieldMap().get("AccountId").toString()));
        logger.info("contactRef " + contactRef.toString());
        return contactRef;
    }

    private JSONArray getLineItems() throws Exception {
        // WorkLogDetails must be a JSON array serialized as a String; another stored type fails
        // the cast, and a null or malformed value makes the JSONArray constructor throw.
        String worklogdetails = (String) this.getFieldMap().get("WorkLogDetails");
        JSONArray workLogdetailsArray = new JSONArray(worklogdetails);
        JSONArray lineItems = new JSONArray();
        for (int i = 0; i < workLogdetailsArray.length(); i++) {
            JSONObject worklogDetail = workLogdetailsArray.getJSONObject(i);
            // Each entry needs WorkLogTypeId, WorkLogDescription and Quantity; a type without a
            // Xero item raises a system notification and fails the whole invoice.
            String itemId = getItemId(worklogDetail.get("WorkLogTypeId").toString());
            String itemCode = itemCodeMapping.getProperty(itemId);
            String description = worklogDetail.getString("WorkLogDescription");
            String quantity = worklogDetail.get("Quantity").toString();
            // TotalCharge is optional; when it is absent, the unit price comes from the
            // ItemUnitPrice mapping instead.
            String totalCharge = worklogDetail.has("TotalCharge") ? worklogDetail.get("TotalCharge").toString() : null;
            String unitAmount = calculateUnitAmount(itemId, totalCharge, quantity);
            String lineAmount = null;
            JSONObject lineItem = createLineItem(itemCode, description, quantity, unitAmount, lineAmount);
            lineItems.put(lineItem);
        }
        logger.info("lineItems " + lineItems.toString());
        return lineItems;
    }

    private JSONObject createLineItem(String itemCode, String description, String quantity, String unitAmount, String lineAmount) throws JSONException {
        JSONObject lineItem = new JSONObject();
        // With org.json, putting a null value leaves the key out, so an item with no mapped code
        // is sent without ItemCode.
        lineItem.put("ItemCode", itemCode);
        lineItem.put("Description", description);
        // Quantity and UnitAmount are written as JSON strings, not numbers, exactly as read or
        // computed.
        lineItem.put("Quantity", quantity);
        lineItem.put("UnitAmount", unitAmount);
        return lineItem;
    }

    /**
     * Generates the request body as byte array
     *
     * @return
     * @throws Exception
     */
    @Override
    protected byte[] getRequestBody() throws Exception {
        String body = getJSONRequestBody();
        logger.fine("RequestBody " + body);
        // JSON goes out in UTF-8, whatever the JVM's default charset.
        return body.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Converts the XML document to String
     *
     * @param doc
     * @return
     * @throws TransformerException
     */
    private String xmlToString(Document doc) throws TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));

        return writer.getBuffer().toString().replaceAll("\n|\r", "");
    }

    private final Document createBaseXML() throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        return docBuilder.newDocument();
    }

    private Element getInvoiceElement(Document doc) {
        Element invoices = doc.createElement("Invoices");
        doc.appendChild(invoices);
        Element invoice = doc.createElement("Invoice");
        invoices.appendChild(invoice);

        return invoice;
    }

    private Element createChildNode(Document doc, Element parent, String nodeName) {
        return createChildNode(doc, parent, nodeName, null);
    }

    private Element createChildNode(Document doc, Element parent, String nodeName, String content) {
        Element element = doc.createElement(nodeName);
        if (content != null) {
            element.setTextContent(content);
        }
        parent.appendChild(element);
        return element;
    }

    private void createContactRef(Document doc, Element parent) throws Exception {
        Element contact = createChildNode(doc, parent, "Contact");
        createChildNode(doc, contact, "ContactID", getContactId(this.getFieldMap().get("AccountId").toString()));
    }

    /**
     * Creates Lineitems object in xml request
     *
     * @param doc
     * @param parent
     * @throws Exception
     */
    private void createLineItems(Document doc, Element parent) throws Exception {
        Element lineItems = createChildNode(doc, parent, "LineItems");
        String worklogdetails = (String) this.getFieldMap().get("WorkLogDetails");
        JSONArray workLogdetailsArray = new JSONArray(worklogdetails);
        for (int i = 0; i < workLogdetailsArray.length(); i++) {
            JSONObject worklogDetail = workLogdetailsArray.getJSONObject(i);
            String itemId = getItemId(worklogDetail.get("WorkLogTypeId").toString());
            String itemCode = itemCodeMapping.getProperty(itemId);
            String description = worklogDetail.getString("WorkLogDescription");
            String quantity = worklogDetail.get("Quantity").toString();
            String totalCharge = worklogDetail.has("TotalCharge") ? worklogDetail.get("TotalCharge").toString() : null;
            String unitAmount = calculateUnitAmount(itemId, totalCharge, quantity);
            String lineAmount = null;
            createLineItem(doc, lineItems, itemCode, description, quantity, unitAmount, lineAmount);
        }
    }

    private void createLineItem(Document doc, Element lineItems, String itemCode, String description, String quantity, String unitAmount, String lineAmount) {
        Element lineItem = createChildNode(doc, lineItems, "LineItem");
        createChildNode(doc, lineItem, "ItemCode", itemCode);
        createChildNode(doc, lineItem, "Description", description);
        createChildNode(doc, lineItem, "Quantity", quantity);
        createChildNode(doc, lineItem, "UnitAmount", unitAmount);
    }

    /**
     * Unit amount is the mapped unit price, or the total charge divided by the quantity.
     *
     * @param itemId
     * @param totalCharge
     * @param quantity
     * @return unitamount
     */
    private String calculateUnitAmount(String itemId, String totalCharge, String quantity) {
        String unitAmount;
        // Example: a TotalCharge of "150" with a Quantity of "4" gives 150/4 = "37.5"; with no
        // TotalCharge and a mapped price of "80", the result is "80" as written in the file.
        if (totalCharge == null) {
            unitAmount = unitPriceMapping.getProperty(itemId);
        } else {
            // Float division, so "100"/"3" gives "33.333332", a zero quantity gives "Infinity" (or
            // "NaN" for 0/0), and a non-numeric string throws NumberFormatException.
            unitAmount = String.valueOf(Float.parseFloat(totalCharge) / Float.parseFloat(quantity));
        }
        // An unmapped item or an empty price value both become "0", so the line is still sent.
        if (unitAmount == null||"".equals(unitAmount)) {
            unitAmount = "0";
        }
        return unitAmount;
    }

    /**
     * Line amount is the total charge, or the mapped unit price times the quantity.
     *
     * @param itemId
     * @param totalCharge
     * @param quantity
     * @return lineamount
     */
    private String calculateLineAmount(String itemId, String totalCharge, String quantity) {
        String lineAmount;
        if (totalCharge == null) {
            lineAmount = String.valueOf(Float.parseFloat(unitPriceMapping.getProperty(itemId)) * Float.parseFloat(quantity));
        } else {
            lineAmount = totalCharge;
        }
        return  lineAmount;
    }

    
    /**
     * Returns same properties with reverse mapping to the received input
     *
     * @param prop
     * @return
     */
    private Properties getReverse(Properties prop) {
        Properties revprops = new Properties();
        // Each value becomes a key pointing back to its original key; if two keys share a value,
        // only one survives, and which one depends on Hashtable iteration order.
        for (Object key : prop.keySet()) {
            revprops.put(prop.getProperty((String) key), key);
        }
        return revprops;
    }

    /**
     * returns the custmer id in XERO.
     */
    private String getContactId(String accountId) throws Exception {
        String customerId = this.accountIdMapping.getProperty(accountId);
        // Null here means the account has no entry in the reversed Account mapping, which is why
        // the message points to Account sync.
        if (customerId == null) {
            throw new Exception("Check if Account sync is done!, Contact id is not present for MSP-AccountID " + accountId);
        }
        return customerId;
    }

    private String getItemId(String workLogTypeId) throws Exception {
        String itemId = this.worklogTypeIdMapping.getProperty(workLogTypeId);
        // Before throwing, a system error notification names the worklog type, so the missing Xero
        // item is visible outside this request.
        if (itemId == null) {
            String title = "SDPMSP to Xero WorkLog Export Failure!";
            String content = "Unable to export worklogs as Invoice. Please make sure that the Worklog Type " + MSPWorklogUtil.getInstance().getAllWorkLogTypes().get(workLogTypeId) + " is available in Xero";
            WorkOrderUtil.getInstance().notifySystemError(title, content);
            throw new Exception("WorkLogType is unavailable in Xero Id - " + workLogTypeId + " Name - " + MSPWorklogUtil.getInstance().getAllWorkLogTypes().get(Long.valueOf(workLogTypeId)) + "");
        }
        return itemId;
    }
    
    
    
    public static void setInvoiceDetailsinDB(String prodName, Long accId, String invoiceID, String invoiceName, Long startTime, Long endTime, Long syncTime, String statusString) throws Exception {
        logger.log(Level.INFO,"Adding invoice export info {0}",new String[]{statusString});
        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        Row r = new Row("IntegrationsInvoiceMapping");
        r.set("PRODUCTNAME", prodName);
        r.set("ACCOUNTID", accId);
        r.set("INVOICEID", invoiceID);
        r.set("INVOICENAME", invoiceName);
        r.set("SYNCPERIODSTARTTIME", startTime);
        r.set("SYNCPERIODENDTIME", endTime);
        r.set("SYNCTIME", System.currentTimeMillis());
        // The status is cut to at most 500 characters, so a 720-character failure message keeps
        // only its first 500.
        r.set("SYNCSTATUS", statusString.substring(0,Math.min(statusString.length(),500)));
        dObj.addRow(r);
        // Each call adds a new row, so repeated exports for the same account and period produce
        // separate rows.
        ResourcesUtil.getInstance().add(dObj);
    }
}
