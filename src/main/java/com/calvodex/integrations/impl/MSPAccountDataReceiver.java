/*
 * Writes one incoming account into the service desk, creating or updating it through AccountUtil
 * and MSPCMDBUtil. A caller runs initialize(operation), then setFields once per field, then send.
 * setFields routes known field names to AccountDefForm setters and keeps any other name,
 * lower-cased, in attributeProps for the account's CI attributes. send decides between add and
 * update, writes the form, and returns a Record built from the form and the resulting account id.
 * The helpdesk id is placed in MDHThreadLocal only for the span of send.
 */
package com.calvodex.integrations.impl;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.integrations.DataClass;
import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Module;
import com.calvodex.integrations.Product;
import com.calvodex.integrations.Record;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAccountDataReceiver implements DataReceiver{
    private static Logger logger = Logger.getLogger(MSPAccountDataReceiver.class.getName());
	private IntegrationContext context = null;
	private String product = null;
	private String module = null;
	/**
	 * Resolved once when the receiver is built; initialize(String) replaces it with the "portal"
	 * param when isSCPLicense is true.
	 */
	private String helpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId().toString();
	private Properties props = null;
	private AccountDefForm accDefForm = null;
	private String accountID = null;
	private Properties attributeProps = new Properties(); //Info Regarding attributes created separately
	public MSPAccountDataReceiver(IntegrationContext context) {
		this.context = context;
		this.product = context.getProductName();
		this.module = context.getModuleName();
	}
	
	public Record record = null;
	private String operation = null;
	
	/**
	 * Replaces only the form; operation, accountID and attributeProps keep their earlier values.
	 */
	public void initialize() throws Exception{
		accDefForm = AccountUtil.getInstance().getAccountDefForm();
	}
	
	@Override
	public void setFields(String fieldName, String fieldvalue)
			throws Exception {
		//Mapping Fields to MSP Account Fields
		//TODO Is there any requirement to add values to below fields? Check with portal code
		if (fieldName.equals("Account Name")) {
			accDefForm.setAccountName(fieldvalue);
		} 
		else if (fieldName.equals("Description")) {
			accDefForm.setDescription(fieldvalue);
		}
		else if (fieldName.equals("DoorNumber")) {
			accDefForm.setDoorNumber(fieldvalue);
		}
		else if (fieldName.equals("Street")) {
			accDefForm.setStreet(fieldvalue);
		}
		else if (fieldName.equals("City")) {
			accDefForm.setCity(fieldvalue);
		}
		else if (fieldName.equals("Landmark")) {
			accDefForm.setLandmark(fieldvalue);
		}
		else if (fieldName.equals("PostalCode")) {
			accDefForm.setPostalCode(fieldvalue);
		}
		else if (fieldName.equals("State")) {
			accDefForm.setState(fieldvalue);
		}
		else if (fieldName.equals("Country")) {
			accDefForm.setCountry(fieldvalue);
		}
		else if (fieldName.equals("EmailId")) {
			accDefForm.setOrganizationEmail(fieldvalue);
		}
		else if (fieldName.equals("Landline")) {
			accDefForm.setOrganizationPhone(fieldvalue);
		}
		else if (fieldName.equals("Fax")) {
			accDefForm.setOrganizationFax(fieldvalue);
		}
		else if (fieldName.equals("Site")) {
			accDefForm.setSiteName(fieldvalue);
		}
		else if (fieldName.equals("WebUrl")) {
			accDefForm.setOrganizationUrl(fieldvalue);
		}
		else if (fieldName.equals("LoginURL")) {
			accDefForm.setLoginURL(fieldvalue);
		}
		else if (fieldName.equals("LoginWebURL")) {
			accDefForm.setLoginWebURL(fieldvalue);
		}
		else if (fieldName.equals("SupportMailAddress")) {
			accDefForm.setSupportMailAddress(fieldvalue);
		}
		else if (fieldName.equals("DefaultSiteName")) {
			accDefForm.setDefaultSiteName(fieldvalue);
		}
		else if (fieldName.equals("Account Id")) {
			// A supplied id lets send skip the lookup by name.
			accountID = fieldvalue; 
		}
			
	    else if (!(fieldName == null || fieldvalue == null)) {
	        attributeProps.put(fieldName.toLowerCase(), fieldvalue);    
	    }
	}
	
	private void out(String msg) {
		logger.log(Level.INFO, msg);
	}
	
	@Override
	public Record send() throws Exception{
		out("accountname::::;"+accDefForm.getAccountName());
		out("Modulename::::;"+module);
		out("HelpdeskId::::;"+helpdeskId);
		Long accountId=null;
		try{
			// A non-numeric helpdesk id throws here, is logged and rethrown by the catch, and
			// finally still clears the thread-local.
			MDHThreadLocal.setHelpdeskId(Long.parseLong(helpdeskId));
			// Only the "Account" module writes anything; for other modules accountId stays null
			// when the result record is built.
			if("Account".equals(module)){
				setValueinMSPThreadLocal();
				if("update".equals(operation)){
					// On update the stored name for accountID replaces any incoming "Account
					// Name", so the account keeps its name; a null accountID makes Long.valueOf
					// throw.
					accDefForm.setAccountName(AccountUtil.getInstance().getAccountName(Long.valueOf(accountID)));
					logger.log(Level.FINE,"Setting existing account name in form"+accDefForm.getAccountName());
				}
				MSPCMDBUtil cmdbUtil = MSPCMDBUtil.getInstance();
				String ciTypeId = cmdbUtil.getCITypeId(cmdbUtil.getEditedCIType("Account")).toString(); // Replace this with string constants
				accDefForm.setCiTypeId(ciTypeId);
				// The lower-cased extra fields become attribute data for the Account CI type, and
				// the CI name is then forced to the account name.
				HashMap dataMap = (HashMap)MSPCMDBUtil.getInstance().getAttributeDataMap(attributeProps,Long.valueOf(ciTypeId));
                logger.log(Level.INFO,"DataMap :"+dataMap);
                dataMap.put("CI_CI_CINAME",accDefForm.getAccountName());    
                
                Iterator i = dataMap.keySet().iterator();
			    while ( i.hasNext() ){
			    	String key = i.next().toString();

				    boolean isDateField = MSPCMDBUtil.getInstance().isDateField(key, "AccountCI");
					logger.log(Level.INFO,"isDateField::::"+isDateField);
					// Date attributes are rewritten with the source's configured formats; put on
					// an existing key does not disturb the key iterator.
					if(isDateField) {
						String newValue = getFormattedDate(dataMap.get(key).toString());
						logger.log(Level.INFO,"newValue::::"+newValue);
						dataMap.put(key, newValue);
					}
				
				}
			    
                accDefForm.setAllCIDataHash(dataMap); 
				accDefForm.setCiName(accDefForm.getAccountName());
				accDefForm.setAddFieldsProps(attributeProps);
				if(accDefForm.getDescription() == null){
					accDefForm.setDescription("Account created through "+product+" Integration");
				}
				// Without an id the account is found by name: a match missing from this integrated
				// product's account map throws, a match inside it switches the operation to
				// update, and no match leaves the operation as given.
				if(accountID == null){
					accountId = AccountUtil.getInstance().getMSPAccountId(accDefForm.getAccountName());
					out("Getting accountID from account name::::;"+accountId);
					Map availableAccountsMapforIntegration = AccountUtil.getInstance().getAllAccounts_Integration(context.getIntegratedProductName(), Long.parseLong(helpdeskId));
					if(accountId != null && !availableAccountsMapforIntegration.containsKey(accountId)){							
						// has to update the account CI but accCI not present so throw exception
						out("Trying to update while add operation. But AccountID already present in mapping, hence not proceeding further:;"+accountId);
						throw new Exception("Trying to update while add operation. But AccountID already present in mapping, hence not proceeding further : "+accountId);
					}					
					if(accountId != null){
						operation = "update";
						accountID = accountId.toString();
					}
				}
				if("update".equals(operation)){	
					// A login URL from the source is kept; otherwise the one already stored for
					// the account is reused.
					if(accDefForm.getLoginURL() == null){ // if loginURL passed from actual source then no worries.
						String loginUrl = AccountUtil.getInstance().getLoginUrlForAccount(Long.valueOf(accountID));
						accDefForm.setLoginURL(loginUrl);							
					}
					accountId = AccountUtil.getInstance().accountCIUpdation(accDefForm,Long.valueOf(accountID));
				}else if("add".equals(operation)){
					if(accDefForm.getLoginURL() == null){

						// Example: "North Wind/Ltd" becomes "northwindltd".
						String loginUrl = accDefForm.getAccountName().replaceAll("[^a-zA-Z0-9]", ""); // initially filtering out the non-alphanumeric characters like dash, space, slash, etc
						loginUrl = loginUrl.toLowerCase();
						accDefForm.setLoginURL(loginUrl);
					}
					logger.log(Level.INFO,"Adding :"+accDefForm.getAccountName());
					accountId = AccountUtil.getInstance().accountCIAddition(accDefForm);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,operation+"## Record : Failed with the exception"+e.getMessage());
			throw e;
		}finally {
			// Cleared on success and failure alike, so the helpdesk id does not carry over to
			// later work on the same thread.
			MDHThreadLocal.setHelpdeskId(null);
		}
		return convertAccFormToRecord(accountId);
	}
	
	
	
	/**
	 * Some keys differ from the names setFields accepts, such as "AccountName" for "Account Name"
	 * and lower-case "emailid" and "landline"; Site is not copied, and a null accountId makes the
	 * last put throw.
	 */
	private Record convertAccFormToRecord(Long accountId) throws Exception{
		RecordImpl rec = new RecordImpl();
		rec.put("AccountName", accDefForm.getAccountName());
		rec.put("Description", accDefForm.getDescription());
		rec.put("DoorNumber", accDefForm.getDoorNumber());
		rec.put("Street", accDefForm.getStreet());
		rec.put("City", accDefForm.getCity());
		rec.put("Landmark", accDefForm.getLandmark());
		rec.put("PostalCode", accDefForm.getPostalCode());
		rec.put("State", accDefForm.getState());
		rec.put("Country", accDefForm.getCountry());
		rec.put("emailid", accDefForm.getOrganizationEmail());
		rec.put("landline", accDefForm.getOrganizationPhone());
		rec.put("Fax", accDefForm.getOrganizationFax());
		rec.put("WebUrl", accDefForm.getOrganizationUrl());
		rec.put("LoginURL", accDefForm.getLoginURL());
		rec.put("LoginWebURL", accDefForm.getLoginWebURL());
		rec.put("SupportMailAddress", accDefForm.getSupportMailAddress());
		rec.put("DefaultSiteName", accDefForm.getDefaultSiteName());
		logger.info("accountid from db ::"+accountId);
		rec.put("Account Id", accountId.toString());
		return rec;
	}
	
	private void setValueinMSPThreadLocal(){
		// Marks the current thread's MSPThreadLocal map with FromInteg; nothing here removes the
		// flag again.
		Map resources = MSPThreadLocal.get();
		resources.put("FromInteg",true);
	}

	@Override
	public void setRecord(Record record) throws Exception {
		this.record = record;
	}

	@Override
	public void initialize(String operation) throws Exception {
		this.operation =operation;
		accDefForm = AccountUtil.getInstance().getAccountDefForm();
		accountID = null;
		attributeProps = new Properties();		
		
		HashMap defaultParams = (HashMap)context.getIntegratedProduct().getParams().get("default");
		if(ServiceDeskUtil.isSCPLicense()){
			helpdeskId = defaultParams.get("portal").toString(); //Handling only multitenant case. For other cases,  2 product case not handled. Keep mdhhelpdeskId
		}
	}
	
    /**
     * Reads datetimeformat and dateformat from the integrated product's Account source "default"
     * params; a missing key is passed on as an empty string.
     */
    public String getFormattedDate(String date) throws Exception 
	{
    	String dateTimeFormat = "";
    	String dateFormat = "";
    	Product integratedProd = context.getIntegratedProduct();
    	Module module = integratedProd.getModule("Account");
    	DataClass source = module.getSource();
    	HashMap params = source.getParams();
    	logger.log(Level.FINE,"params::::"+params);
    	HashMap defaultParams = (HashMap) params.get("default");
    	logger.log(Level.FINE,"defaultParams::::"+defaultParams);
    	if ( defaultParams.containsKey("datetimeformat") ){
    		dateTimeFormat = defaultParams.get("datetimeformat").toString();
    	}
    	if ( defaultParams.containsKey("dateformat") ){
    		dateFormat = defaultParams.get("dateformat").toString();
    	}
    	logger.log(Level.FINE,"format1::::"+dateTimeFormat);
    	logger.log(Level.FINE,"format2::::"+dateFormat);
    	return MSPCMDBUtil.getInstance().getFormattedDate(dateTimeFormat, dateFormat, date);
		
	}
	
}
