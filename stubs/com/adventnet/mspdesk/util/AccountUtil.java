// Stand-in for the help desk's account utility. Accounts are AccountDefinition rows of the in-memory
// store (ACCOUNTID, ACCOUNTNAME, the form's values, DEFAULTSITEID, MDMASSOCIATED, the CI attribute
// columns); their sites are SiteDefinition rows (SITEID, SITENAME) joined through
// AccountSiteMapping (ACCOUNTID, SITEID), and every site added here gets an "Unassigned"
// DepartmentDefinition row (DEPTID, DEPTNAME, SITEID). A product's integrated accounts are the MSP
// account ids in its Account uniquemapping file (product id = MSP account id).
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.calvodex.integrations.IntegrationHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

public class AccountUtil {

    static final String UNASSIGNED_DEPARTMENT = "Unassigned";
    private static final AccountUtil INSTANCE = new AccountUtil();

    static {
        MemoryStore.registerIdColumn("AccountDefinition", "ACCOUNTID");
        MemoryStore.registerIdColumn("SiteDefinition", "SITEID");
        MemoryStore.registerIdColumn("DepartmentDefinition", "DEPTID");
    }

    public static AccountUtil getInstance() {
        return INSTANCE;
    }

    public AccountDefForm getAccountDefForm() {
        return new AccountDefForm();
    }

    public String getAccountName(Long accountId) {
        Row account = find("AccountDefinition", "ACCOUNTID", accountId);
        return account == null ? null : (String) account.get("ACCOUNTNAME");
    }

    public Long getMSPAccountId(String accountName) {
        Row account = find("AccountDefinition", "ACCOUNTNAME", accountName);
        return account == null ? null : (Long) account.get("ACCOUNTID");
    }

    public String getLoginUrlForAccount(Long accountId) {
        Row account = find("AccountDefinition", "ACCOUNTID", accountId);
        return account == null ? null : (String) account.get("LOGINURL");
    }

    public String getSupportEmailIdForAccount(Long accountId) {
        Row account = find("AccountDefinition", "ACCOUNTID", accountId);
        return account == null ? null : (String) account.get("SUPPORTMAILADDRESS");
    }

    /**
     * The MSP accounts still free for the product: every account less those its Account uniquemapping
     * file already maps.
     */
    public Map getAllAccounts_Integration(String product, Long helpdeskId) throws IOException {
        HashMap<Long, String> accounts = getAccounts(false);
        accounts.keySet().removeAll(getIntegratedAccounts(product).keySet());
        return accounts;
    }

    public HashMap<Long, String> getIntegratedAccounts(String product) throws IOException {
        Properties mapping = new Properties();
        File file = new File(IntegrationHandler.getPluginDir() + File.separator + product + File.separator + "Account" + File.separator + "conf" + File.separator + "uniquemapping_" + product + "_MSP.properties");
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                mapping.load(in);
            }
        }
        HashMap<Long, String> accounts = new HashMap<>();
        for (Object mspId : mapping.values()) {
            Long accountId = Long.valueOf(mspId.toString().trim());
            String name = getAccountName(accountId);
            if (name != null) {
                accounts.put(accountId, name);
            }
        }
        return accounts;
    }

    public HashMap<Long, String> getDCMDMAssociatedAccounts() {
        return getAccounts(true);
    }

    public Long getOrCreateAccount(String accountName) throws Exception {
        Long accountId = getMSPAccountId(accountName);
        if (accountId == null) {
            AccountDefForm form = new AccountDefForm();
            form.setAccountName(accountName);
            accountId = accountCIAddition(form);
        }
        return accountId;
    }

    public Long accountCIAddition(AccountDefForm form) throws Exception {
        String name = form.getAccountName();
        if (name == null || name.trim().isEmpty()) {
            throw new Exception("The account name is missing");
        }
        if (getMSPAccountId(name) != null) {
            throw new Exception("An account named " + name + " already exists");
        }
        return save(MemoryStore.getInstance().addRow(new Row("AccountDefinition")), form);
    }

    public Long accountCIUpdation(AccountDefForm form, Long accountId) throws Exception {
        Row account = find("AccountDefinition", "ACCOUNTID", accountId);
        if (account == null) {
            throw new Exception("No account with id " + accountId);
        }
        return save(account, form);
    }

    /**
     * Null when the account has no site of that name (or no name is given).
     */
    public Long getSiteId(String accountName, String siteName) {
        Long accountId = getMSPAccountId(accountName);
        for (Row mapping : MemoryStore.getInstance().getRows("AccountSiteMapping")) {
            Row site = accountId != null && accountId.equals(mapping.get("ACCOUNTID")) ? find("SiteDefinition", "SITEID", mapping.get("SITEID")) : null;
            if (site != null && siteName != null && siteName.equalsIgnoreCase((String) site.get("SITENAME"))) {
                return (Long) site.get("SITEID");
            }
        }
        return null;
    }

    /**
     * The account's DEFAULTSITEID, else the first site mapped to it.
     */
    public Long getDefaultSiteForAccount(Long accountId) {
        Row account = find("AccountDefinition", "ACCOUNTID", accountId);
        if (account != null && account.get("DEFAULTSITEID") != null) {
            return (Long) account.get("DEFAULTSITEID");
        }
        Row mapping = find("AccountSiteMapping", "ACCOUNTID", accountId);
        return mapping == null ? null : (Long) mapping.get("SITEID");
    }

    /**
     * The account form's fields, as MSPAccountDataReceiver.setFields takes them.
     */
    public HashSet getAccountFields(String product) {
        return new HashSet<>(Arrays.asList("Account Id", "Account Name", "Description", "DoorNumber", "Street", "City", "Landmark", "PostalCode", "State", "Country",
                "EmailId", "Landline", "Fax", "Site", "WebUrl", "LoginURL", "LoginWebURL", "SupportMailAddress", "DefaultSiteName"));
    }

    /**
     * Writes the form's non-null values and CI attributes onto the account row. The default site is
     * DefaultSiteName, or "<account> Default Site" for an account that has none yet; a named Site is
     * added to the account when it is missing.
     */
    private Long save(Row account, AccountDefForm form) {
        String[][] columns = {{"ACCOUNTNAME", form.getAccountName()}, {"DESCRIPTION", form.getDescription()}, {"DOORNUMBER", form.getDoorNumber()},
                {"STREET", form.getStreet()}, {"CITY", form.getCity()}, {"LANDMARK", form.getLandmark()}, {"POSTALCODE", form.getPostalCode()},
                {"STATE", form.getState()}, {"COUNTRY", form.getCountry()}, {"EMAILID", form.getOrganizationEmail()}, {"LANDLINE", form.getOrganizationPhone()},
                {"FAX", form.getOrganizationFax()}, {"WEBURL", form.getOrganizationUrl()}, {"LOGINURL", form.getLoginURL()},
                {"LOGINWEBURL", form.getLoginWebURL()}, {"SUPPORTMAILADDRESS", form.getSupportMailAddress()}};
        for (String[] column : columns) {
            if (column[1] != null) {
                account.set(column[0], column[1]);
            }
        }
        if (form.getAllCIDataHash() != null) {
            for (Object entry : form.getAllCIDataHash().entrySet()) {
                account.set(((Map.Entry) entry).getKey().toString(), ((Map.Entry) entry).getValue());
            }
        }
        Long accountId = (Long) account.get("ACCOUNTID");
        String defaultSite = form.getDefaultSiteName();
        if (defaultSite == null && account.get("DEFAULTSITEID") == null) {
            defaultSite = account.get("ACCOUNTNAME") + " Default Site";
        }
        if (defaultSite != null) {
            account.set("DEFAULTSITEID", getOrAddSite(account, defaultSite));
        }
        if (form.getSiteName() != null) {
            getOrAddSite(account, form.getSiteName());
        }
        return accountId;
    }

    private Long getOrAddSite(Row account, String siteName) {
        Long siteId = getSiteId((String) account.get("ACCOUNTNAME"), siteName);
        if (siteId == null) {
            MemoryStore store = MemoryStore.getInstance();
            Row site = new Row("SiteDefinition");
            site.set("SITENAME", siteName);
            siteId = (Long) store.addRow(site).get("SITEID");
            Row mapping = new Row("AccountSiteMapping");
            mapping.set("ACCOUNTID", account.get("ACCOUNTID"));
            mapping.set("SITEID", siteId);
            store.addRow(mapping);
            Row department = new Row("DepartmentDefinition");
            department.set("DEPTNAME", UNASSIGNED_DEPARTMENT);
            department.set("SITEID", siteId);
            store.addRow(department);
        }
        return siteId;
    }

    private HashMap<Long, String> getAccounts(boolean mdmAssociatedOnly) {
        HashMap<Long, String> accounts = new HashMap<>();
        for (Row account : MemoryStore.getInstance().getRows("AccountDefinition")) {
            if (!mdmAssociatedOnly || Boolean.TRUE.equals(account.get("MDMASSOCIATED"))) {
                accounts.put((Long) account.get("ACCOUNTID"), (String) account.get("ACCOUNTNAME"));
            }
        }
        return accounts;
    }

    /**
     * The first row of the table whose column equals the value (texts ignoring case), or null.
     */
    static Row find(String table, String column, Object value) {
        Criteria criteria = new Criteria(Column.getColumn(table, column), value, 0);
        for (Row row : MemoryStore.getInstance().getRows(table)) {
            if (criteria.matches(row)) {
                return row;
            }
        }
        return null;
    }
}
