// Stand-in for the help desk's MSP utility: the integration products registered in
// <pluginDir>/IntegrationFrameWork/register.properties (Product=Module_Module...), the custom account
// fields (CIAttributeDefinition rows of the account CI type), and account, site and department
// lookups on the in-memory store.
package com.adventnet.mspdesk.util;

import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.integrations.IntegrationHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

public class MSPDeskUtil {

    private static final MSPDeskUtil INSTANCE = new MSPDeskUtil();

    public static MSPDeskUtil getInstance() {
        return INSTANCE;
    }

    public Properties getProductProperties() throws IOException {
        Properties products = new Properties();
        try (FileInputStream in = new FileInputStream(IntegrationHandler.getPluginDir() + File.separator + "IntegrationFrameWork" + File.separator + "register.properties")) {
            products.load(in);
        }
        return products;
    }

    /**
     * The product's registered modules in order; none for a product that is not registered.
     */
    public String[] getProductModules(String product) throws IOException {
        String modules = getProductProperties().getProperty(product);
        return modules == null ? new String[0] : modules.split("_");
    }

    public String getDescriptionForProduct(String product) {
        return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.msp.integration." + product + ".description");
    }

    public String getImageNameForProduct(String product) {
        return product + ".png";
    }

    public Long getUnassignedDepartmentForSite(Long siteId) {
        for (Row department : MemoryStore.getInstance().getRows("DepartmentDefinition")) {
            if (Objects.equals(siteId, department.get("SITEID")) && AccountUtil.UNASSIGNED_DEPARTMENT.equals(department.get("DEPTNAME"))) {
                return (Long) department.get("DEPTID");
            }
        }
        return null;
    }

    /**
     * The custom fields of the module's CI type as the field template vector: entry 1 holds the
     * display names and entry 13 the field keys (both the attribute names).
     */
    public Vector getCustomModuleFieldsForTemplate(String module) {
        MSPCMDBUtil cmdbUtil = MSPCMDBUtil.getInstance();
        Long ciTypeId = cmdbUtil.getCITypeId(cmdbUtil.getEditedCIType(module));
        Vector<String> names = new Vector<>();
        for (Row attribute : MemoryStore.getInstance().getRows("CIAttributeDefinition")) {
            if (Objects.equals(ciTypeId, attribute.get("CITYPEID"))) {
                names.add((String) attribute.get("ATTRIBUTENAME"));
            }
        }
        Vector<Vector<String>> template = new Vector<>();
        for (int i = 0; i < 14; i++) {
            template.add(i == 1 || i == 13 ? names : new Vector<>());
        }
        return template;
    }

    /**
     * The account of the work order's site.
     */
    public Long getWOAccountId(Long workOrderId) {
        Row workOrder = AccountUtil.find("WorkOrder", "WORKORDERID", workOrderId);
        Row mapping = workOrder == null ? null : AccountUtil.find("AccountSiteMapping", "SITEID", workOrder.get("SITEID"));
        return mapping == null ? null : (Long) mapping.get("ACCOUNTID");
    }

    public String getAccountName(Long accountId) {
        return AccountUtil.getInstance().getAccountName(accountId);
    }
}
