package com.calvodex.mspdesk.integ;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Help desk side utilities of the integrations.
 */
public class IntegrationUtil {

	private static IntegrationUtil integUtil = new IntegrationUtil();

	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

	public enum IntegrationSoftware
	{
		QuickBooks
	}

	public static IntegrationUtil getInstance() {
		return integUtil;
	}

	/**
	 * Records an operation on a product's integration, such as "add" when it gets connected.
	 */
	public void addHistory(String operation, boolean success, String product) {
		logger.log(Level.INFO, "Integration history: {0} {1} for {2}", new Object[] { operation, success ? "succeeded" : "failed", product });
	}

	/**
	 * Stores value in the PasswordInfo row whose id paramRow's column holds. Without such a row a
	 * new one is added to newPwdDObject, and paramRow's column is pointed at its id and marked for
	 * update in paramDObject. Returns the PasswordInfo row.
	 */
	public Row updateDomainPassword(String column, String value, DataObject oldPwdDObject, DataObject newPwdDObject, Row paramRow, DataObject paramDObject) throws Exception {
		Object passwordId = paramRow.get(column);
		Row pwdRow = null;
		if (passwordId != null && !"".equals(passwordId.toString())) {
			pwdRow = oldPwdDObject.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.valueOf(passwordId.toString()), 0));
		}
		if (pwdRow == null) {
			pwdRow = new Row("PasswordInfo");
			pwdRow.set("DOMAINPASSWORD", value);
			newPwdDObject.addRow(pwdRow);
			paramRow.set(column, pwdRow.get("PASSWORDID").toString());
			paramDObject.updateRow(paramRow);
		} else {
			pwdRow.set("DOMAINPASSWORD", value);
		}
		return pwdRow;
	}
}
