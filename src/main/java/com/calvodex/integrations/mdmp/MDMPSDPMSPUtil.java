/*
 * Links service-desk accounts to the customers of a mobile device management service and chooses
 * the customer name sent with its requests. syncMDMPCustomers posts each associated account as a
 * customer. fetchMDMPCustomers reads the customer list back into a name-to-id map.
 * handleAccountForRequest or setAccountName fill the accountName field, which handleAccountHeader
 * later turns into an X-Customer-Name header. The field starts empty, so no header is added until
 * one of those two setters has run on the same instance.
 */
package com.calvodex.integrations.mdmp;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class MDMPSDPMSPUtil extends MDMSDPUtil {
	private String accountName = "";
	private static Logger logger = Logger.getLogger(MDMPSDPMSPUtil.class.getName());
	
	/**
	 * Returns false when any posted account answers 401 or an exception stops the loop. Other
	 * status codes, such as 500, still leave it true, and accounts after a thrown exception are
	 * not posted.
	 */
	public boolean syncMDMPCustomers(Long loggedUserID) {
		boolean isSynced = true;
		try {
			HashMap accountMap = AccountUtil.getInstance().getDCMDMAssociatedAccounts();
			Iterator accountItr = accountMap.keySet().iterator();
			while (accountItr.hasNext()) {
				Long accountId = (Long) accountItr.next();
				// This local shadows the field, so the sync never changes the name used for the
				// header.
				String accountName = (String) accountMap.get(accountId);
				String email = AccountUtil.getInstance().getSupportEmailIdForAccount(accountId);
				JSONObject accountParamJSON = new JSONObject();
				accountParamJSON.put("CUSTOMER_NAME",accountName);
				accountParamJSON.put("CUSTOMER_EMAIL",email);
				accountParamJSON.put("NO_OF_DEVICES","0");
				JSONObject responseJSON = MDMSDPUtil.getInstance().requestMDM("customers", accountParamJSON, 1);
				int statusCode = responseJSON.optInt("statusCode", -1);
				if (statusCode == 401) {
					isSynced = false;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "syncMDMPCustomers() Exception : ", e);
			isSynced = false;
		}
		return isSynced;
	}
	
	public void handleAccountForRequest(JSONObject dataJSON){
		try{
			String woidStr = dataJSON.optString("WORKORDERID");
			// optString gives an empty string when WORKORDERID is absent, which leaves accountName
			// unchanged; a non-numeric value throws and is only logged.
			if (!"".equals(woidStr)){
				Long woId = Long.valueOf(woidStr);
				Long accountID = MSPFactory.getMSPDeskUtil().getWOAccountId(woId);
				this.accountName = MSPFactory.getMSPDeskUtil().getAccountName(accountID);
			}
		}catch(Exception e){
			logger.log(Level.WARNING, "handleAccountforRequest() Exception : ", e);
		}
	}
	
	public void setAccountName(){
		HashMap mdmCustomerMap = fetchMDMPCustomers();
		if(mdmCustomerMap != null && !mdmCustomerMap.isEmpty()){
			// HashMap order is unspecified, so the chosen name need not be the first customer in
			// the response.
			Object firstKey = mdmCustomerMap.keySet().toArray()[0];
			this.accountName = firstKey.toString();
		}
	}
	
	public void handleAccountHeader(HttpMethod method){
		String accountName = this.accountName;
		if(accountName != null && !accountName.equalsIgnoreCase("")){
			method.addRequestHeader("X-Customer-Name", accountName);
		}
	}
	
	public HashMap fetchMDMPCustomers(){
		HashMap mdmCustomerMap = null;
		try{
			String apiIdentifier = "customers";
			JSONObject mdmResponseJSON = MDMSDPUtil.getInstance().requestMDM(apiIdentifier, null, 0);
			int statusCode = mdmResponseJSON.getInt("statusCode");
			// Other status codes return null rather than an empty map, so callers check for both,
			// as setAccountName does.
			if ((statusCode == 200) || (statusCode == 202) || (statusCode == 409)) {
				String response = mdmResponseJSON.optString("responseBody", "{}");
				JSONObject responseBodyJSON = new JSONObject(response);
				JSONArray customerArr = responseBodyJSON.optJSONArray("customers");
				mdmCustomerMap = new HashMap();
				// If the body has no customers array, optJSONArray gives null, the loop throws,
				// and the catch returns an empty map.
				for (int i = 0; i < customerArr.length(); i++) {
					JSONObject customer = customerArr.getJSONObject(i);
					Long customerID = customer.getLong("customer_id");
					String customerName = customer.getString("customer_name");
					// The map is keyed by name, so a repeated name keeps only its last id.
					mdmCustomerMap.put(customerName, customerID);
				}
			}
		}catch(Exception e){
			logger.log(Level.WARNING, "fetchMDMPCustomers() Exception : ", e);
			mdmCustomerMap = new HashMap();
		}
		return mdmCustomerMap;
	}
}
