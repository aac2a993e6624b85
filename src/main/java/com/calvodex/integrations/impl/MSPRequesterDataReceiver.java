/*
 * Turns one incoming requester record into a help desk user through the v3 user API. The caller
 * calls initialize with an operation, then setFields once per field, then send. setFields fills a
 * JSON request body and keeps account, site, department and requester id aside. Fields returned by
 * getBlackListedFields are dropped. send resolves the account, looks up an existing contact (which
 * switches the call to an update), builds a full name for adds, attaches an account or a
 * department depending on the license, and calls the API while the helpdesk id sits in a thread
 * local. The outcome is read back from the same JSON into a Record keyed by the incoming field
 * names.
 */
package com.calvodex.integrations.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.MSPRequesterDefForm;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.integrations.DataClass;
import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.Module;
import com.calvodex.integrations.Product;
import com.calvodex.integrations.Record;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPRequesterDataReceiver implements DataReceiver {

    private static Logger logger = Logger.getLogger(MSPRequesterDataReceiver.class.getName());

    /**
     * Set once by the constructor. Per-record state is reset in initialize, not here.
     */
    private IntegrationContext context = null;
    private String product = null;
    private String module = null;
    private MSPRequesterDefForm reqDefForm = null;
    private JSONObject userInputJSON = null;
    private String accountID = null;
    private String accountName = null;
    private String siteName = null;
    private String deptName = null;
    private Long requesterId = null;
    /**
     * Holds fields that match no known name, keyed by the lowercased field name; initialize
     * replaces it for every record.
     */
    private Properties attributeProps = new Properties();
    private String pluginDir = null;
    private String integProductName = null;
    /**
     * Null until initialize runs, so setFields may only be called after initialize.
     */
    private ArrayList<String> blackListedFields = null;
    /**
     * Starts as the MDH default helpdesk id in text form. Under an SCP license initialize replaces
     * it with the "portal" default param, and send parses it with Long.parseLong.
     */
    private String helpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId().toString();

    public MSPRequesterDataReceiver(IntegrationContext context) {
        this.context = context;
        product = context.getProductName();
        module = context.getModuleName();
        pluginDir = IntegrationHandler.getPluginDir();
        integProductName = context.getIntegratedProductName();
    }

    /**
     * Record handed over by setRecord.
     */
    public Record record = null;
    /**
     * Set by initialize and switched to "update" by send when an existing contact is found; send
     * only calls the API for "add" or "update".
     */
    private String operation = null;

    @Override
    public void setFields(String fieldName, String fieldvalue) throws Exception {

        // The blacklist check comes first, so a blacklisted field is dropped even when it has a
        // mapping below.
        if (blackListedFields.contains(fieldName)) {
            return;
        }
        if (fieldName.equals("First Name")) {
            userInputJSON.put("first_name", fieldvalue);
        } else if (fieldName.equals("Full Name")) {
            userInputJSON.put("name", fieldvalue);
        } else if (fieldName.equals("Middle Name")) {
            userInputJSON.put("middle_name", fieldvalue);
        } else if (fieldName.equals("Last Name")) {
            userInputJSON.put("last_name", fieldvalue);
        } else if (fieldName.equals("Job title")) {
            userInputJSON.put("jobtitle", fieldvalue);
        } else if (fieldName.equals("Description")) {
            userInputJSON.put("description", fieldvalue);
        } else if (fieldName.equals("E-Mail")) {
            userInputJSON.put("email_id", fieldvalue);
        } else if (fieldName.equals("Phone")) {
            userInputJSON.put("phone", fieldvalue);
        } else if (fieldName.equals("Mobile")) {
            userInputJSON.put("mobile", fieldvalue);
        } else if (fieldName.equals("Domain Name")) {
            userInputJSON.put("domain", fieldvalue);
        } else if (fieldName.equals("Login Name")) {
            userInputJSON.put("login_name", fieldvalue);
        } else if (fieldName.equals("User Password")) {
            userInputJSON.put("password", fieldvalue);
        } else if (fieldName.equals("EmployeeID")) {
            userInputJSON.put("employee_id", fieldvalue);
        } else if (fieldName.equals("Service Request Approver")) {
            // Boolean.valueOf gives true only for "true" in any case; every other value, including
            // null, gives false.
            userInputJSON.put("service_request_approver", Boolean.valueOf(fieldvalue));
        } else if (fieldName.equals("Department Name")) {
            // Department, site and account values stay out of the JSON; send turns them into ids
            // first.
            deptName = fieldvalue;
        } else if (fieldName.equals("Site")) {
            siteName = fieldvalue;
        } else if (fieldName.equals("Account Id")) {
            accountID = fieldvalue;
        } else if (fieldName.equals("Account Name")) {
            accountName = fieldvalue;
        } else if (fieldName.equals("RequesterId")) {
            // Long.parseLong throws on a null or non-numeric value. A supplied id makes send skip
            // its contact lookup.
            requesterId = Long.parseLong(fieldvalue);
        } else if (fieldName.equals("IsVIPUser")) {
            userInputJSON.put("is_vipuser", Boolean.parseBoolean(fieldvalue));
        } else if (fieldName != null && fieldvalue != null) {
            attributeProps.put(fieldName.toLowerCase(), fieldvalue);
        }

    }

    private void out(String msg) {
        logger.log(Level.INFO, msg);
    }

    @Override
    public Record send() throws Exception {

        out("accountname::::;" + accountName);
        try {
            // The helpdesk id and the isSchedule flag are set for the whole call, and the finally
            // block clears both even when the call fails.
            MDHThreadLocal.setHelpdeskId(Long.parseLong(helpdeskId));
            MDHThreadLocal.setAdditionalInfo("isSchedule", "true");

            // For any other module nothing is sent, and the Record is still built from the
            // collected JSON.
            if ("Requester".equals(module)) {
                // The account name is looked up from the id only when no name was given.
                if (accountName == null && accountID != null) {
                    accountName = AccountUtil.getInstance().getAccountName(Long.parseLong(accountID));
                }
                // Without an SCP license an account name is required. Under SCP a missing name is
                // allowed through to getMSPAccountId.
                if (!ServiceDeskUtil.isSCPLicense() && accountName == null) {
                    throw new Exception("Accountname cannot be null");
                }
                Long accountId = AccountUtil.getInstance().getMSPAccountId(accountName);
                // With no RequesterId given, an existing contact is searched by email, login name
                // and domain within the account. A hit sets requesterId and turns the call into an
                // update.
                if (requesterId == null) {
                    requesterId = MSPUserAdminUtil.getInstance().getUserIdToUpdate(userInputJSON.optString("email_id", null),
                            userInputJSON.optString("login_name", null),
                            userInputJSON.optString("domain", null),
                            accountId,
                            null,
                            "Contact");
                    if (requesterId != null) {
                        operation = "update";
                    }
                }

                // A full name is built only for adds that got no Full Name. For example,
                // first_name "Ann" and last_name "Bell" with no middle name give "Ann Bell". When
                // all three parts are missing, the placeholder naming the integrated product is
                // used.
                if (userInputJSON.opt("name") == null && operation.equals("add")) {
                    //Adding full name for requester
                    StringBuilder fullName = new StringBuilder();
                    if (userInputJSON.opt("first_name") != null) {
                        String fname = userInputJSON.optString("first_name");
                        fullName.append(fname);
                    }
                    if (userInputJSON.opt("middle_name") != null) {
                        String mname = userInputJSON.optString("middle_name");
                        // A space goes in only after an existing part, so a missing first name
                        // leaves no leading space.
                        if (fullName.length() != 0) {
                            fullName.append(" ");
                        }
                        fullName.append(mname);
                    }
                    if (userInputJSON.opt("last_name") != null) {
                        String lname = userInputJSON.optString("last_name");
                        if (fullName.length() != 0) {
                            fullName.append(" ");
                        }
                        fullName.append(lname);
                    }
                    String fullNameString = fullName.toString();
                    if (fullNameString.isEmpty()) {
                        fullNameString = "Contact Name not provided in " + integProductName;
                    }
                    userInputJSON.put("name", fullNameString);
                    logger.log(Level.FINE, "CIName--> {0}", fullNameString);
                }

                // Under SCP the user carries an account reference, and an unknown account is sent
                // as JSON null. Otherwise the user carries a department, resolved through the
                // site.
                if (ServiceDeskUtil.isSCPLicense()) {
                    if (accountId != null) {
                        userInputJSON.put("account", contructIDEntityJSON(accountId));
                    } else {
                        userInputJSON.put("account", JSONObject.NULL);
                    }
                    logger.log(Level.FINE, "Requester Account ID is {0}", accountId);
                } else {
                    // The site is matched by account and site name, with the account's default
                    // site as fallback. siteId must be non-null here, because the next criteria
                    // calls toString on it.
                    Long siteId = AccountUtil.getInstance().getSiteId(accountName, siteName);
                    if (siteId == null) {
                        siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
                    }
                    // The department is matched by name within that site only, so the same name
                    // under another site is not picked.
                    Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, 0);
                    deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId.toString(), 0));
                    Object deptId = DBUtilities.getInstance().getResultObject("DepartmentDefinition", deptCriteria, "DEPTID");
                    // The site's unassigned department is the fallback. If that is also null, no
                    // department key is sent.
                    if (deptId == null) {
                        deptId = MSPDeskUtil.getInstance().getUnassignedDepartmentForSite(siteId);
                    }
                    if (deptId != null) {
                        userInputJSON.put("department", contructIDEntityJSON(deptId));
                    }
                    logger.log(Level.FINE, "Dept id  is {0} \n Dept name is {1} \n Site is {2}", new Object[]{deptId, deptName, siteId});

                }

                EntityOperation operationToPerform = null;
                // Any operation other than "update" or "add" leaves operationToPerform null, so
                // the API is skipped.
                if ("update".equals(operation)) {
                    operationToPerform = EntityOperation.UPDATE;
                } else if ("add".equals(operation)) {
                    operationToPerform = EntityOperation.ADD;
                }

                if (operationToPerform != null) {
                    // requesterId is null for a plain add and holds the found or supplied id for
                    // an update.
                    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user", requesterId, operationToPerform, userInputJSON, null, null, null, true, false, false, MDHThreadLocal.getUserId(), true, null, true);

                    if (apiRequest != null) {
                        JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
                        if (responseObj.has("response_status")) {
                            JSONObject output = responseObj.getJSONObject("response_status");
                            String status = output.getString("status");
                            // A status other than "success" throws, so the caller sees the record
                            // as failed rather than getting a Record back.
                            if (!"success".equals(status)) {
                                logger.log(Level.WARNING, "{0} ## Record : Failed", operation);
                                throw new Exception("Exception while performing " + operation + " via User API");
                            } else {
                                if (EntityOperation.ADD.equals(operationToPerform) && responseObj.has("user")) {
                                    // For an add, the new user's id is read from user.id. The -1
                                    // default marks a missing id, which leaves requesterId null.
                                    long requesterIdL = responseObj.getJSONObject("user").optLong("id", -1);
                                    requesterId = null;
                                    if (requesterIdL != -1) {
                                        requesterId = requesterIdL;
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // The exception is logged with the operation name and rethrown unchanged, after the
            // finally block has cleared the thread locals.
            logger.log(Level.WARNING, operation + "## Record : Failed with the exception:", e);
            throw e;
        } finally {
            MDHThreadLocal.setHelpdeskId(null);
            MDHThreadLocal.setAdditionalInfo("isSchedule", null);
        }
        // Reached only when nothing threw. The Record reflects the JSON as sent plus the final
        // requesterId.
        return convertReqFormToRecord();
    }

    /**
     * Maps JSON keys back to the incoming field names. An absent key gives null, except Domain
     * Name, which defaults to "-". The approver flag, stored as a Boolean, comes back as the text
     * "true" or "false".
     */
    private Record convertReqFormToRecord() throws Exception {
        RecordImpl rec = new RecordImpl();
        rec.put("First Name",userInputJSON.optString("first_name", null));
        rec.put("Description", userInputJSON.optString("description", null));
        rec.put("Middle Name", userInputJSON.optString("middle_name", null));
        rec.put("Last Name", userInputJSON.optString("last_name", null));
         rec.put("Full Name", userInputJSON.optString("name", null));
               rec.put("Job title", userInputJSON.optString("jobtitle", null));
         rec.put("CostPerHour", userInputJSON.optString("cost_per_hour", null));
          rec.put("E-Mail", userInputJSON.optString("email_id", null));
        rec.put("Phone", userInputJSON.optString("phone", null));
        rec.put("Mobile", userInputJSON.optString("mobile", null));
         rec.put("Domain Name", userInputJSON.optString("domain", "-"));
         rec.put("Login Name", userInputJSON.optString("login_name", null));
            rec.put("User Password", userInputJSON.optString("password", null));
            rec.put("EmployeeID", userInputJSON.optString("employee_id", null));
         rec.put("RequesterId", requesterId == null ? null : requesterId.toString());

          // This is the same ServiceCatalog condition that blacklists the approver field in
          // getBlackListedFields.
          if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                   rec.put("Service Request Approver", userInputJSON.optString("service_request_approver", null));
          }

        return rec;
    }

    @Override
    public void setRecord(Record record) throws Exception {
        this.record = record;

    }

    @Override
    public void initialize(String operation) throws Exception {
        // Every per-record field is reset so that values from the previous record cannot leak into
        // this one. The blacklist is also recomputed each time, so setting changes apply from the
        // next record on.
        this.operation = operation;
        reqDefForm = new MSPRequesterDefForm();
        userInputJSON = new JSONObject();
        accountID = accountName = siteName = deptName = null;
        requesterId = null;
        attributeProps = new Properties();
        blackListedFields = getBlackListedFields();
        // Under an SCP license the default params must hold a "portal" entry; its value becomes
        // the helpdesk id used by send.
        HashMap defaultParams = (HashMap) context.getIntegratedProduct().getParams().get("default");
        if (ServiceDeskUtil.isSCPLicense()) {
            helpdeskId = defaultParams.get("portal").toString();
        }
    }

    /**
     * Reads datetimeformat and dateformat from the default params of the integrated product's
     * Requester source module, passes an empty string for either key when it is absent, and leaves
     * the formatting to MSPCMDBUtil.
     */
    public String getFormattedDate(String date) throws Exception {
        String dateTimeFormat = "";
        String dateFormat = "";

        //To get date and time format from the integrated product's Requester module
        Product integratedProd = context.getIntegratedProduct();
        Module module = integratedProd.getModule("Requester");
        DataClass source = module.getSource();
        HashMap params = source.getParams();
        logger.log(Level.FINE, "params::::" + params);
        HashMap defaultParams = (HashMap) params.get("default");
        logger.log(Level.FINE, "defaultParams::::" + defaultParams);
        if (defaultParams.containsKey("datetimeformat")) {
            dateTimeFormat = defaultParams.get("datetimeformat").toString();
        }
        if (defaultParams.containsKey("dateformat")) {
            dateFormat = defaultParams.get("dateformat").toString();
        }
        logger.log(Level.FINE, "format1::::" + dateTimeFormat);
        logger.log(Level.FINE, "format2::::" + dateFormat);

        return MSPCMDBUtil.getInstance().getFormattedDate(dateTimeFormat, dateFormat, date);
    }

//To construct entity json object    
    private JSONObject contructIDEntityJSON(Object entityID) {
        JSONObject returnJSON = new JSONObject();
        if (entityID != null) {
            returnJSON.put("id", entityID.toString());
        }
        return returnJSON;
    }

    /**
     * Site is dropped when sites are not enabled, and the approver flag when ServiceCatalog is
     * not enabled. Department and VIP flag are dropped under an SCP license.
     */
    private ArrayList<String> getBlackListedFields() throws Exception {
        ArrayList<String> blackList = new ArrayList<>();
        if (!ServiceDeskUtil.getInstance().isSiteEnabled()) {
            blackList.add("Site");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            blackList.add("Service Request Approver");
        }
        if (ServiceDeskUtil.isSCPLicense()) {
            blackList.add("Department Name");
            blackList.add("IsVIPUser");
        }
        return blackList;
    }

}
