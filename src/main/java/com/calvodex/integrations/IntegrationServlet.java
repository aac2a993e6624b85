/*
 * Serves the admin screens that configure product integrations. It reads an action parameter and
 * answers with JSON, a JSONP wrapper, a PDF stream or a PEM certificate, built mostly from
 * per-product files under pluginDir. Each product folder holds integration.json with its product
 * and module params. Each module has a conf folder with field mappings, unique account mappings
 * and a serialized initial-sync exclusion map, and a syncHistory folder with summaries. doPost
 * requires the SDAdmin role, then dispatches on action; actions it does not list fall through to
 * execute, and doGet refuses write actions and forwards the rest to doPost. Portal-specific
 * lookups switch the thread's helpdesk id to the product's portal and restore it in finally.
 */
package com.calvodex.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.integrations.servlet.AccessTokenServlet;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mspdesk.integ.qb.servlet.QBOAuth2Servlet;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state is pluginDir, written once in init, and the productDisplayName cache; both are
 * read by every request thread that reaches this servlet, so neither may be changed per request.
 */
public class IntegrationServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(IntegrationServlet.class.getName());
    /**
     * Root of all per-product folders for the paths built in doPost and in the helpers that use
     * this field. It is null until init runs. getPublicKey, saveCert and getWorkLogTypeStatuses
     * build their paths from IntegrationHandler.getPluginDir() instead of this field.
     */
    private String pluginDir = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // The plugin.dir system property wins. Otherwise the folder is "plugin" beside the working
        // directory's parent; for example, a user.dir of /opt/app/bin gives
        // /opt/app/bin/../plugin, which resolves to /opt/app/plugin.
        pluginDir = System.getProperty("plugin.dir");
        if (pluginDir == null) {
            pluginDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "plugin";
        }
        // mkdirs returns false, without throwing, both when the folder already exists and when it
        // cannot be created, so a folder that could not be made only shows up later when files are
        // read.
        new File(pluginDir).mkdirs();
        // The enabled modules of each registered product are scheduled again, as
        // scheduleIntegration saved them.
        try {
            // The try covers the whole loop, so an exception from one product skips every product
            // after it. init still completes normally, and the servlet starts serving requests
            // either way.
            for (String product : IntegrationUtil.getInstance().getProductList().stringPropertyNames()) {
                IntegrationHandler.getInstance().scheduleProduct(product, false);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to schedule the enabled modules", e);
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "MetaServlet doGet invoked");
        String action = request.getParameter("action");
        // Actions that change stored settings or start a sync are refused over GET with a redirect
        // to the error page. Every other action, including unknown or absent ones, is handled by
        // doPost with the same request and response.
        if ("saveAuthtoken".equals(action) || "saveMapping".equals(action) || "scheduleIntegration".equals(action) || "syncNow".equals(action) || "disableIntegration".equals(action) || "saveParam".equals(action) || "saveInitialMapping".equals(action)) {
            response.sendRedirect("/AuthError.jsp");
        } else {
            doPost(request, response);
        }
    }

    /**
     * Single dispatcher for all actions. Each branch writes its own response and returns.
     * Exceptions that a branch does not catch itself reach the outer catch, where they are wrapped
     * in ServletException so the container produces the error response.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "MetaServlet doPost invoked");
        try {
            // Bundle bound to the request; getModules uses it for the localized module labels
            // under the key prefix sdp.msp.integration.
            SDResourceBundle bnd = new SDResourceBundle(request);
            // Authorization gate: only users holding the SDAdmin role get past it. Anyone else
            // receives a plain-text refusal with the default 200 status, and no action runs.
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                logger.log(Level.INFO, "illegal access to IntegrationServlet by user ID : " + ServiceDeskUtil.getInstance().getUserId());
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print("You are not authorized to access this servlet");
                out.close();
                out.flush();
                return;
            }
            String action = request.getParameter("action");

            // Lists the product keys as id/text pairs for a searchable picker. The searchText
            // parameter must be present: an empty string matches every product, otherwise a
            // product is kept when its display name contains the text in any letter case. For
            // example, "bo" keeps a product whose display name contains "Books".
            if ("getProduct".equals(action)) {
                JSONArray outputJSONArray = new JSONArray();
                String id = request.getParameter("id");
                if (id == null) {
                    id = "IntegrationFrameWork";
                }
                Properties props = MSPDeskUtil.getInstance().getProductProperties();
                Set productSet = props.keySet();
                Object productArray[] = productSet.toArray();
                // Object[] is sorted by natural String order, so all uppercase letters sort before
                // all lowercase ones. For example, "Xero" comes before "ZohoCRM", and both come
                // before any key starting with a lowercase letter.
                Arrays.sort(productArray);
                String searchText = request.getParameter("searchText");

                for (Object product : productArray) {
                    String key = (String) product;
                    // The display name comes from the cache or from the product's
                    // integration.json. A registered key without a readable file of that name
                    // makes the whole request fail through the outer catch.
                    String value = getProductDisplayName(key);
                    if (searchText.isEmpty() || (!searchText.isEmpty() && (value.toLowerCase().contains(searchText.toLowerCase())))) {
                        JSONObject outputJSON = new JSONObject();
                        outputJSON.put("id", key);
                        outputJSON.put("text", value);
                        outputJSONArray.put(outputJSON);
                    }
                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                // wrapWithCallback turns the array into a JSONP call only when the callback
                // parameter looks like a JavaScript name; otherwise plain JSON is written.
                out.print(wrapWithCallback(request, outputJSONArray.toString()));
                out.close();
                return;
            } else if ("getProductList".equals(action)) {
                JSONArray outputJSONArray = new JSONArray();
                Properties props = MSPDeskUtil.getInstance().getProductProperties();
                Set productSet = props.keySet();
                Object productArray[] = productSet.toArray();
                Arrays.sort(productArray);
                for (Object product : productArray) {
                    String key = (String) product;
                    JSONObject outputJSON = new JSONObject();
                    outputJSON.put("id", key);
                    String dispName = getProductDisplayName(key);
                    outputJSON.put("displayName", dispName);
                    outputJSON.put("description", MSPDeskUtil.getInstance().getDescriptionForProduct(key));
                    String[] prodModules = MSPDeskUtil.getInstance().getProductModules(key);
                    outputJSON.put("modules", prodModules);

                    // getSyncDetails only adds modules that have a last-sync summary file, so
                    // syncdetails can be shorter than modules or empty for a product that never
                    // synced.
                    JSONArray syncDetails = getSyncDetails(key, prodModules);

                    outputJSON.put("syncdetails", syncDetails);
                    outputJSON.put("imageId", MSPDeskUtil.getInstance().getImageNameForProduct(key));

                    // These six keys are judged by their own token params. Every other product
                    // counts as active when its authtoken param is non-empty.
                    if (key.equals("QuickBooksOnline") || key.equals("Xero") || key.equals("SalesForceCRM") || key.equals("ZohoCRM") || key.equals("ZohoBooks") || key.equals("ZohoInvoice")) {

                        // QuickBooksOnline is active with a non-empty OAuth 2 Authorization param.
                        // Only when that param is absent (null) does it fall back to the OAuth 1
                        // access_token. An Authorization param that exists but is empty leaves the
                        // product inactive, without looking at access_token.
                        if (key.equals("QuickBooksOnline")) {
                            outputJSON.put("isActive", false);
                            if (IntegrationUtil.getInstance().getParam(key, "Authorization") != null) {
                                String authorization = IntegrationUtil.getInstance().getParam(key, "Authorization");
                                if (!authorization.isEmpty()) {
                                    outputJSON.put("isActive", true);
                                }
                            } else {
                                String access_token = IntegrationUtil.getInstance().getParam(key, "access_token");
                                if (!access_token.isEmpty()) {
                                    outputJSON.put("isActive", true);
                                }
                            }
                        }

                        // Xero is judged by Authorization alone, SalesForceCRM below by
                        // accesstokenSF, and the three Zoho keys by Authorization.
                        if (key.equals("Xero")) {
                            String authorization = IntegrationUtil.getInstance().getParam(key, "Authorization");
                            if (authorization.isEmpty()) {
                                outputJSON.put("isActive", false);
                            } else {
                                outputJSON.put("isActive", true);
                            }
                        }

                        if (key.equals("SalesForceCRM")) {
                            String access_token = IntegrationUtil.getInstance().getParam(key, "accesstokenSF");
                            if (access_token.isEmpty()) {
                                outputJSON.put("isActive", false);
                            } else {
                                outputJSON.put("isActive", true);
                            }
                        }

                        if (key.equals("ZohoCRM") || key.equals("ZohoBooks") || key.equals("ZohoInvoice")) {
                            outputJSON.put("isActive", false);
                            String authorization = IntegrationUtil.getInstance().getParam(key, "Authorization");
                            if (!authorization.isEmpty()) {
                                outputJSON.put("isActive", true);
                            }
                        }

                    } else {
                        // Products outside the six keys above show as active only with a non-empty
                        // authtoken, the param that saveAuthtoken writes.
                        String authtoken = IntegrationUtil.getInstance().getParam(key, "authtoken");
                        if (!authtoken.isEmpty() && authtoken != "") {
                            outputJSON.put("isActive", true);
                        } else {
                            outputJSON.put("isActive", false);
                        }
                    }

                    outputJSONArray.put(outputJSON);
                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                // Written as plain JSON, not passed through wrapWithCallback, unlike the picker
                // actions.
                out.print(outputJSONArray.toString());
                out.close();
                return;
            } else if ("getInitialSyncProduct".equals(action)) {
                JSONArray outputJSONArray = new JSONArray();
                String id = request.getParameter("id");
                if (id == null) {
                    id = "IntegrationFrameWork";
                }
                Properties props = MSPDeskUtil.getInstance().getProductProperties();
                Set productSet = props.keySet();
                String searchText = request.getParameter("searchText");
                for (Object product : productSet) {
                    String key = (String) product;
                    String value = getProductDisplayName(key);
                    if (searchText.isEmpty() || (!searchText.isEmpty() && (searchText.isEmpty() || value.toLowerCase().contains(searchText.toLowerCase())))) {
                        String prodfilePath = pluginDir + File.separator + key + File.separator + "integration.json";
                        File prodFile = new File(prodfilePath);
                        logger.log(Level.INFO, "Filepath is :::" + prodfilePath);
                        // Loads integration.json into a Product. getModule("Account") is used
                        // without a null check, so every product that passes the search filter is
                        // expected to define an Account module.
                        Product prod = IntegrationHandler.getInstance().loadProduct(prodFile);
                        Module mod = prod.getModule("Account");
                        if (mod.isEnabled()) {
                            boolean hasInitialExcludedList = false;
                            String initialExcludedListFilePath = pluginDir + File.separator + key + File.separator + "Account" + File.separator + "conf";
                            String initalSyncExcludedFileName = initialExcludedListFilePath + File.separator + "InitialSyncExcludedList.ser";
                            File initalSyncExcludedFile = new File(initalSyncExcludedFileName);
                            // The .ser file holds a map from "<product>_Account" to a map of
                            // excluded records keyed by primary key. A null result counts as no
                            // exclusions.
                            HashMap<String, HashMap> initalSyncExcludedMap = (HashMap<String, HashMap>) IntegrationUtil.getInstance().deserialize(initalSyncExcludedFile);
                            if (initalSyncExcludedMap != null) {
                                // product is the raw key object, so for key P the lookup key is
                                // "P_Account". The entry must also be non-empty for the product to
                                // be listed.
                                String mapkey = product + "_Account";
                                if (initalSyncExcludedMap.containsKey(mapkey)) {
                                    HashMap hm = initalSyncExcludedMap.get(mapkey);
                                    if (!hm.isEmpty()) {
                                        hasInitialExcludedList = true;
                                    }
                                }
                            }
                            logger.log(Level.FINE, "initalSyncExcludedMap is :::" + initalSyncExcludedMap);
                            logger.log(Level.FINE, "hasInitialExcludedList is :::" + hasInitialExcludedList);
                            if (hasInitialExcludedList) {
                                JSONObject outputJSON = new JSONObject();
                                outputJSON.put("id", key);
                                outputJSON.put("text", value);
                                outputJSONArray.put(outputJSON);
                            }
                        }
                    }

                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(wrapWithCallback(request, outputJSONArray.toString()));
                out.close();
                return;
            } else if ("getInvoiceProduct".equals(action)) {
                JSONArray outputJSONArray = new JSONArray();
                String id = request.getParameter("id");
                if (id == null) {
                    id = "IntegrationFrameWork";
                }
                Properties props = MSPDeskUtil.getInstance().getProductProperties();
                Set productSet = props.keySet();
                String searchText = request.getParameter("searchText");
                for (Object product : productSet) {
                    String prodName = (String) product;
                    String value = getProductDisplayName(prodName);
                    if (searchText.isEmpty() || (!searchText.isEmpty() && (searchText.isEmpty() || value.toLowerCase().contains(searchText.toLowerCase())))) {
                        // Each product key is read back from the same Properties, so getProperty
                        // never returns null here for a key taken from its own key set.
                        String prodModule = props.getProperty(prodName);
                        if (prodModule.contains("WorkLog")) {
                            JSONObject outputJSON = new JSONObject();
                            outputJSON.put("id", prodName);
                            outputJSON.put("text", value);
                            outputJSONArray.put(outputJSON);
                        }
                    }
                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(wrapWithCallback(request, outputJSONArray.toString()));
                out.close();
                return;
            } else if ("getModules".equals(action)) {
                JSONArray outputJSONArray = new JSONArray();
                String id = request.getParameter("id");
                if (id == null) {
                    id = "IntegrationFrameWork";
                }

                String product = request.getParameter("product");

                String searchText = request.getParameter("searchText");
                Long helpdeskId = null;
                try {
                    // Module enablement is checked per helpdesk, so the thread is switched to the
                    // product's portal while the list is built. The previous id is saved first and
                    // put back in finally, even when the lookup throws.
                    helpdeskId = MDHThreadLocal.getHelpdesk();
                    MDHThreadLocal.setHelpdeskId(getPortalId(product));
                    String[] modules = MSPDeskUtil.getInstance().getProductModules(product);

                    for (String module : modules) {

                        if ((searchText.isEmpty() || (!searchText.isEmpty() && bnd.getString("sdp.msp.integration." + module).toLowerCase().contains(searchText.toLowerCase()))) && (ServiceDeskUtil.getInstance().isModuleEnabled("Product") || !("Product".equals(module) || "SalesOrders".equals(module)))) {
                            JSONObject outputJSON = new JSONObject();
                            outputJSON.put("id", module);
                            outputJSON.put("text", bnd.getString("sdp.msp.integration." + module));
                            outputJSONArray.put(outputJSON);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.FINE, "Exception when getting modules for Integration", e);
                } finally {
                    MDHThreadLocal.setHelpdeskId(helpdeskId);
                }


                String listOfModules = request.getParameter("callback") + "(" + outputJSONArray.toString() + ")";
                logger.log(Level.INFO, "outputstring is :::::::::" + listOfModules);
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(wrapWithCallback(request, outputJSONArray.toString()));
                out.close();
                return;
            } else if ("loadMapping".equals(action)) {
                logger.log(Level.INFO, "Inside loadMapping::::");
                FileInputStream fis = null;
                FileInputStream fis1 = null;
                JSONArray outputJSONArray = new JSONArray();
                String product = request.getParameter("product");
                String module = request.getParameter("module");

                // product and module become path segments, so directory-traversal characters are
                // stripped from both before any path is built.
                product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);
                module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);

                String filePath_DispName = pluginDir + File.separator + product + File.separator + module + File.separator + "conf" + File.separator + "availablefields.properties";
                Properties props_DispName = new Properties();
                File file_DispName = new File(filePath_DispName);
                String filePath = null;
                Properties configurations = new Properties();

                try {
                    if (file_DispName.exists()) {
                        fis = new FileInputStream(file_DispName);
                        props_DispName.load(fis);
                    }
                    // WorkLog keeps its settings in <module>_configurations.properties and every
                    // other module in <module>_integ.properties; saveMapping writes to the same
                    // two names.
                    if (module.equals("WorkLog")) {
                        filePath = pluginDir + File.separator + product + File.separator + module + File.separator + "conf" + File.separator + module + "_configurations.properties";
                    } else {
                        filePath = pluginDir + File.separator + product + File.separator + module + File.separator + "conf" + File.separator + module + "_integ.properties";
                    }
                    File file = new File(filePath);

                    if (file.exists()) {
                        fis1 = new FileInputStream(file);
                        configurations.load(fis1);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "IO Exception occurred." + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                    if (fis1 != null) {
                        fis1.close();
                    }
                }

                // WorkLog gets defaults for dateformat and LineAmountTypes when they were never
                // saved, so those two settings always appear on its screen.
                if (module.equals("WorkLog")) {
                    if (configurations.getProperty("dateformat") == null) {
                        configurations.setProperty("dateformat", "yyyy-MM-dd HH:mm:ss");
                    }
                    if (configurations.getProperty("LineAmountTypes") == null) {
                        configurations.setProperty("LineAmountTypes", "Get from Xero");
                    }
                }
                logger.log(Level.INFO, "filepath:::" + filePath);
                logger.log(Level.INFO, "Properties:::" + configurations.toString());
                List<String> keys = new ArrayList<String>();
                for (String key : configurations.stringPropertyNames()) {
                    keys.add(key);
                }
                Collections.sort(keys);
                // The shown keys are narrowed to fields that the local Account or Requester module
                // really has. For any other module fieldSet stays empty, and an empty set lets
                // every saved key through.
                HashSet fieldSet = new HashSet();
                if (module.equals("Account")) {

                    fieldSet = AccountUtil.getInstance().getAccountFields(product);
                } else if (module.equals("Requester")) {
                    fieldSet = MSPAPIAdminUtil.getInstance().getRequesterFields(product);
                }
                Vector addFieldVector = getAdditionalFieldsForModule(product, module);
                Vector colVector = null;
                if (addFieldVector != null && !addFieldVector.isEmpty()) {
                    // Element 13 of the custom-field template vector is read as the list of custom
                    // column names; getAvailableFields offers the same names as ids. A saved key
                    // matching one of them passes the filter even when fieldSet lacks it.
                    colVector = (Vector) addFieldVector.get(13);
                }
                Iterator itr = keys.iterator();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    // Example: fieldSet {Name, Phone} and custom columns [UDF_CHAR1] with saved
                    // keys Fax, Name and UDF_CHAR1 yield rows for Name and UDF_CHAR1 only. With an
                    // empty fieldSet all three keys would be returned.
                    if (fieldSet.isEmpty() || fieldSet.contains(key) || (colVector != null && !colVector.isEmpty() && colVector.contains(key))) {
                        String value = configurations.getProperty(key);
                        String[] valueArr = new String[]{value};
                        boolean isEditable = true;
                        // Identity fields are marked read-only so the page cannot remap the keys
                        // used to match records.
                        if ("Account Name".equals(key) || "Account Id".equals(key) || "Product Name".equals(key) || "Product Type".equals(key)) {
                            isEditable = false;
                        }

                        boolean isvisible = true;
                        // saveMapping always writes Created Time for SalesOrders by itself, so the
                        // row is sent hidden.
                        if ("Created Time".equals(key) && module.equals("SalesOrders")) {
                            isvisible = false;
                        }

                        for (int i = 0; i < valueArr.length; i++) {
                            JSONObject outputJSON = new JSONObject();
                            outputJSON.put("key", key);
                            // A stored value with no display name, or an empty one, is shown as
                            // stored.
                            String dispValue = props_DispName.getProperty(valueArr[i]);
                            if (dispValue == null || "".equals(dispValue)) {
                                dispValue = valueArr[i];
                            }
                            outputJSON.put("value", dispValue);
                            // The flags travel as the strings "true" and "false", not as JSON
                            // booleans.
                            outputJSON.put("isEditable", isEditable + "");
                            outputJSON.put("isvisible", isvisible + "");

                            outputJSONArray.put(outputJSON);
                        }
                    }
                }
                String fieldMapping = request.getParameter("callback") + "(" + outputJSONArray.toString() + ")";
                logger.log(Level.INFO, "outputstring is :::::::::" + fieldMapping);
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(outputJSONArray.toString());
                out.close();
                return;
            } else if ("getAvailableFields".equals(action)) {
                logger.log(Level.INFO, "Inside getAvailableFields");
                FileInputStream fis = null;

                JSONObject outputJSON = new JSONObject();
                String product = request.getParameter("product");
                String module = request.getParameter("module");


                product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);
                module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);

                String filePath = pluginDir + File.separator + product + File.separator + module + File.separator + "conf" + File.separator + "availablefields.properties";

                Properties availableFields = new Properties();
                File file = new File(filePath);

                try {
                    if (file.exists()) {
                        fis = new FileInputStream(file);
                        availableFields.load(fis);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "IO Exception occurred." + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
                logger.log(Level.INFO, "filepath:::" + filePath);
                logger.log(Level.INFO, "Properties:::" + availableFields.toString());
                List<String> keys = new ArrayList<String>();
                for (String key : availableFields.stringPropertyNames()) {
                    keys.add(key);
                }
                Collections.sort(keys);
                Iterator itrr = keys.iterator();
                JSONArray integAvailableFieldsJsonArray = new JSONArray();
                while (itrr.hasNext()) {
                    String key = (String) itrr.next();
                    String value = availableFields.getProperty(key);
                    // A field listed with an empty value is shown under its key, the same fallback
                    // loadMapping uses.
                    if (value == null || "".equals(value)) {
                        value = key;
                    }
                    JSONObject integAvailableFields = new JSONObject();
                    // id and text both carry the display text. saveMapping later turns the chosen
                    // text back into the field key with getReverse.
                    integAvailableFields.put("id", value);
                    integAvailableFields.put("text", value);
                    integAvailableFieldsJsonArray.put(integAvailableFields);
                }
                JSONArray mspAvailableFieldsJsonArray = new JSONArray();
                // getFieldsForModule gives a non-empty set only for Account and Requester, so
                // other modules offer custom columns alone, if any.
                HashSet fieldSet = getFieldsForModule(product, module);
                Iterator itr = fieldSet.iterator();

                while (itr.hasNext()) {
                    JSONObject mspAvailableFields = new JSONObject();
                    String fieldName = itr.next().toString();
                    mspAvailableFields.put("id", fieldName);
                    mspAvailableFields.put("text", fieldName);
                    mspAvailableFieldsJsonArray.put(mspAvailableFields);
                }

                // additional fields
                Vector addFieldVector = getAdditionalFieldsForModule(product, module);
                if (addFieldVector != null && !addFieldVector.isEmpty()) {
                    // The two vectors are read side by side by index, so element 1 must be at
                    // least as long as element 13. Column names become the ids and display names
                    // become the labels.
                    Vector colVector = (Vector) addFieldVector.get(13);
                    Vector dispNameVector = (Vector) addFieldVector.get(1);
                    for (int k = 0; k < colVector.size(); k++) {
                        JSONObject mspAvailableFields = new JSONObject();
                        mspAvailableFields.put("id", colVector.get(k));
                        mspAvailableFields.put("text", dispNameVector.get(k));
                        mspAvailableFieldsJsonArray.put(mspAvailableFields);
                    }
                }

                // The product key itself names the JSON property, so the page reads the
                // integration side under the same name it sent.
                outputJSON.put(product, integAvailableFieldsJsonArray);
                outputJSON.put("MSP", mspAvailableFieldsJsonArray);
                logger.log(Level.INFO, outputJSON.toString());
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(outputJSON.toString());
                out.close();
                return;
            } else if ("saveMapping".equals(action)) {
                JSONObject returnValue = new JSONObject();
                FileInputStream fis = null;
                try {

                    String product = request.getParameter("product");
                    // ignore is true for QuickBooksOnline, Xero, ZohoBooks and ZohoInvoice. For
                    // them every posted key is kept and ignoreAdditionalCharges is forced on. For
                    // other products the fillUnitPrice and useMSPTotalCharge rows are dropped.
                    boolean ignore = (product.equals("QuickBooksOnline") || product.equals("Xero")) || (product.equals("ZohoBooks") || product.equals("ZohoInvoice"));
                    String module = request.getParameter("module");
                    String mappingData = request.getParameter("mappingData");
                    JSONArray fieldMapping = new JSONArray(mappingData);
                    logger.log(Level.INFO, "Saving Map::::" + fieldMapping.toString());

                    product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);
                    module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);

                    String filePath_DispName = pluginDir + File.separator + product + File.separator + module + File.separator + "conf" + File.separator + "availablefields.properties";
                    Properties props_DispName = new Properties();
                    File file_DispName = new File(filePath_DispName);
                    try {
                        if (file_DispName.exists()) {
                            fis = new FileInputStream(file_DispName);
                            props_DispName.load(fis);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "IO Exception occurred." + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            fis.close();
                        }
                    }

                    // Reversed so the display names sent by the page map back to the integration's
                    // field keys. A comma-separated value contributes one reverse entry per part.
                    props_DispName = getReverse(props_DispName);
                    Properties confProps = new Properties();
                    for (int i = 0; i < fieldMapping.length(); i++) {
                        JSONObject mappingObj = fieldMapping.getJSONObject(i);
                        String key = mappingObj.getString("msp");
                        // Unknown display names are stored as sent. Example: availablefields has
                        // acc_name=Account Name, so the reverse maps "Account Name" to acc_name,
                        // and the row {msp:"Name", integratedProduct:"Account Name"} is stored as
                        // Name=acc_name.
                        String newValue = props_DispName.getProperty(mappingObj.get("integratedProduct").toString(), mappingObj.get("integratedProduct").toString());
                        if (ignore || !((key.equals("fillUnitPrice") || key.equals("useMSPTotalCharge")))) {
                            confProps.put(key, newValue);
                        }
                    }
                    if ("SalesOrders".equals(module)) {
                        // SalesOrders always maps Created Time to Created_Time, whatever rows were
                        // posted; loadMapping hides this row from editing.
                        confProps.put("Created Time", "Created_Time");
                    }
                    if (ignore) {
                        confProps.put("ignoreAdditionalCharges", "true");
                    }
                    logger.log(Level.FINE, "Properties:::" + confProps.toString());
                    String filePath = pluginDir + File.separator + product + File.separator + module + File.separator + "conf" + File.separator;
                    String fileName = filePath + module + "_integ.properties";
                    if (module.equals("WorkLog")) {
                        fileName = filePath + module + "_configurations.properties";
                    }
                    File file = new File(fileName);
                    // FileOutputStream truncates the file, so mappings left out of the posted
                    // array are gone after the save. The conf folder must already exist, or the
                    // open throws and the request reports failure.
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        confProps.store(out, "Mapping of msp and " + product + " for module " + module);
                    }
                    logger.log(Level.INFO, "filepath:::" + fileName);
                    logger.log(Level.FINE, "Properties:::" + confProps.toString());

                    if ("SalesForceCRM".equals(product)) {
                        // For SalesForceCRM the new mapping also feeds query construction. That
                        // runs after the file is written, so an error there reports failure even
                        // though the file has already changed.
                        SalesForceIntegrationUtil.constructQuery(confProps, module);
                    }

                    returnValue.put("statusmessage", "success");
                    returnValue.put("description", "Configuration fields mapped successfully!");
                } catch (Exception e) {
                    try {
                        returnValue.put("statusmessage", "failed");
                        returnValue.put("description", "Error occured while saving mapping fields.");
                    } catch (JSONException jsonx) {
                        logger.log(Level.SEVERE, jsonx.toString());
                    }
                    logger.log(Level.SEVERE, e.toString());
                    e.printStackTrace();
                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(returnValue.toString());
                out.close();
                return;
            } else if ("scheduleIntegration".equals(action)) {
                JSONObject returnValue = new JSONObject();
                try {
                    String product = request.getParameter("product");
                    String module = request.getParameter("module");
                    String timeInterval = request.getParameter("timeInterval");
                    String timeUnit = request.getParameter("timeUnit");
                    String isEnabled = request.getParameter("isEnabled");

                    IntegrationUtil.getInstance().saveSchedule(product, module, timeInterval, timeUnit, isEnabled);
                    IntegrationHandler.getInstance().scheduleProduct(product, module);
                    returnValue.put("statusmessage", "success");
                    returnValue.put("description", "Integration scheduled successfully!");
                } catch (Exception e) {
                    try {
                        returnValue.put("statusmessage", "failed");
                        returnValue.put("description", "Error occured while scheduling Integration.");
                    } catch (JSONException jsonx) {
                        logger.log(Level.SEVERE, jsonx.toString());
                    }
                    logger.log(Level.SEVERE, e.toString());
                    e.printStackTrace();
                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(returnValue.toString());
                out.close();
                return;
            } else if ("syncNow".equals(action)) {
                JSONObject returnValue = new JSONObject();
                try {
                    logger.log(Level.INFO, "InsidesyncNow::::::::");
                    String product = request.getParameter("product");
                    String module = request.getParameter("module");
                    String mappingid = request.getParameter("mappingid");
                    HashMap dynamicParams = new HashMap();
                    if ("WorkLog".equals(module)) {
                        // Without a mappingid the WorkLog request ends here with a hand-written
                        // failure JSON, and no content type is set on this path.
                        if (mappingid == null) {
                            PrintWriter out = response.getWriter();
                            out.print("{\"statusmessage\":\"failed\",\"description\":\"Sync now is disable for worklog.\"}");
                            out.close();
                            return;
                        }
                        // The row is looked up by MAPPINGID. A non-numeric mappingid makes
                        // Long.valueOf throw, which ends in the failure reply.
                        DataObject dObj = DataAccessUtil.getInstance().get("IntegrationsInvoiceMapping", new Criteria(new Column("IntegrationsInvoiceMapping", "MAPPINGID"), Long.valueOf(mappingid), 0));
                        Row row = dObj.getRow("IntegrationsInvoiceMapping");
                        dynamicParams.put("mappingid", mappingid);
                        dynamicParams.put("accountid", row.get("ACCOUNTID"));
                        dynamicParams.put("syncstarttime", row.get("SYNCPERIODSTARTTIME"));
                        dynamicParams.put("syncendtime", row.get("SYNCPERIODENDTIME"));
                    }
                    product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);

                    IntegrationHandler.getInstance().scheduleProduct(product, module, true, dynamicParams);
                    returnValue.put("statusmessage", "success");
                    returnValue.put("description", "Please wait! Sync is in progress.");
                } catch (Exception e) {
                    try {
                        returnValue.put("statusmessage", "failed");
                        returnValue.put("description", "Error occured during sync.");
                    } catch (JSONException jsonx) {
                        logger.log(Level.SEVERE, jsonx.toString());
                    }
                    logger.log(Level.SEVERE, e.toString());
                    e.printStackTrace();
                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(returnValue.toString());
                out.close();
                return;
            } else if ("disableIntegration".equals(action)) {
                JSONObject returnValue = new JSONObject();
                try {
                    String product = request.getParameter("product");
                    String module = request.getParameter("module");
                    boolean checkWorkLogType = (product.equals("QuickBooksOnline") || product.equals("Xero")) && module.equals("WorkLog");

                    product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);

                    String filePath = pluginDir + File.separator + product;
                    String fileName = filePath + File.separator + "integration.json";
                    String integString = IntegrationUtil.getInstance().readFileAsString(fileName);
                    JSONObject integJSON = new JSONObject(integString);
                    JSONObject productJSON = integJSON.getJSONObject("product");
                    JSONArray moduleJSONArray = productJSON.getJSONArray("modules");
                    JSONObject moduleIndexJSONObject = null;
                    JSONObject moduleJSONObject = null;
                    for (int moduleIndex = 0; moduleIndex < moduleJSONArray.length(); moduleIndex++) {
                        moduleIndexJSONObject = moduleJSONArray.getJSONObject(moduleIndex);
                        moduleJSONObject = moduleIndexJSONObject.getJSONObject("module");
                        String name = moduleJSONObject.getString("Name");
                        if (checkWorkLogType && name.equals("WorkLogType")) {
                            // enabled is stored as the string "false", not as a JSON boolean.
                            moduleJSONObject.put("enabled", "false");
                        }
                        if (name.equals(module)) {
                            moduleJSONObject.put("enabled", "false");
                        }
                    }
                    // The whole file is rewritten from the parsed JSON, so the file's formatting
                    // and key order can differ from before while the values stay the same.
                    FileWriter outFile = new FileWriter(fileName, false);
                    outFile.write(integJSON.toString());
                    outFile.flush();
                    outFile.close();

                    // Cancelling comes after the write, so a failed write leaves the task
                    // scheduled and the request reports failure.
                    IntegrationScheduler.cancelTask(product + "_" + module);

                    returnValue.put("statusmessage", "success");
                    returnValue.put("description", "Integration disabled successfully!");
                } catch (Exception e) {
                    try {
                        returnValue.put("statusmessage", "failed");
                        returnValue.put("description", "Error occured while disabling Integration.");
                    } catch (JSONException jsonx) {
                        logger.log(Level.SEVERE, jsonx.toString());
                    }
                    logger.log(Level.SEVERE, e.toString());
                    e.printStackTrace();
                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(returnValue.toString());
                out.close();
                return;
            } else if ("loadSchedulerConfiguration".equals(action)) {
                JSONObject returnValue = new JSONObject();
                try {
                    // Demo users, meaning any login other than administrator on a demo build, get
                    // fixed placeholder values, and no file is read or service contacted.
                    if (isDemoBuild()) {
                        returnValue.put("statusmessage", "success");
                        returnValue.put("nextSync", "NA");
                        returnValue.put("hasauthtoken", "false");
                        JSONObject outputJSON = new JSONObject();
                        outputJSON.put("organizationidstatus", "NA");
                        outputJSON.put("statusmessage", "success");
                        outputJSON.put("description", "AuthToken not set yet");
                        outputJSON.put("hasauthtoken", "false");
                        returnValue.put("verifyauthtokenjson", outputJSON);
                        returnValue.put("description", "Demo Build");
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        PrintWriter out = response.getWriter();
                        out.print(returnValue.toString());
                        out.close();
                        return;
                    }

                    String product = request.getParameter("product");
                    String module = request.getParameter("module");

                    product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);

                    String filePath = pluginDir + File.separator + product;
                    String fileName = filePath + File.separator + "integration.json";
                    String integString = IntegrationUtil.getInstance().readFileAsString(fileName);
                    JSONObject integJSON = new JSONObject(integString);
                    JSONObject productJSON = integJSON.getJSONObject("product");

                    JSONArray productparamsJSONArray = new JSONArray();
                    boolean hasAuthToken = false;
                    String authToken = null;
                    HashMap<String, String> tokens = new HashMap<String, String>();
                    boolean hasOrgId = false;
                    String orgId = null;
                    // One pass over the product params fills three things. returnValue gets values
                    // safe to display (masked), tokens gets decoded credentials for
                    // verifyAuthToken, and hasAuthToken and orgId record what is configured.
                    if (productJSON.has("params")) {
                        productparamsJSONArray = productJSON.getJSONArray("params");
                        for (int i = 0; i < productparamsJSONArray.length(); i++) {
                            JSONObject param = productparamsJSONArray.getJSONObject(i);
                            String key = param.getString("Name");
                            String type = param.getString("Type");
                            if ("authtoken".equals(key)) {
                                authToken = param.getString("Value");
                                // authtoken is stored encoded, as saveAuthtoken writes it. The
                                // decoded text goes into tokens, while authToken keeps the stored
                                // form that is masked for display later.
                                tokens.put(key, IntegrationUtil.decode(authToken));
                                if (authToken != null && !"".equals(authToken)) {
                                    hasAuthToken = true;
                                }
                            }
                            if ("organization_id".equals(key)) {
                                orgId = param.getString("Value");
                                if (orgId != null && !"".equals(orgId)) {
                                    hasOrgId = true;
                                }
                            }
                            if ("portal".equals(key)) {
                                returnValue.put(key, param.getString("Value"));
                            }

                            // For oauth-typed params, and for every SalesForceCRM param, the
                            // credential keys are decoded into tokens and masked for display.
                            // authToken is reset to "" so the page's authtoken field shows nothing
                            // for these products.
                            if ("oauth".equals(type) || "SalesForceCRM".equals(product)) {
                                String value = param.getString("Value");
                                if ("consumer_key".equals(key) || "consumer_secret".equals(key) || "access_token".equals(key) || "access_token_secret".equals(key) || "passwordSF".equals(key) || "accesstokenSF".equals(key)) {
                                    authToken = "";
                                    if (!value.equals("")) {
                                        value = IntegrationUtil.decode(value);
                                        tokens.put(key, value);
                                        if ("accesstokenSF".equals(key)) {
                                            // accesstokenSF is masked entirely; the other
                                            // credentials keep their first fifth visible.
                                            value = maskString(value, true);
                                        } else {
                                            value = maskString(value);
                                        }
                                        // For ZohoCRM, ZohoBooks and ZohoInvoice, hasAuthToken
                                        // comes only from a non-empty headers-typed Authorization
                                        // param, handled in the else branch.
                                        if (!"ZohoCRM".equals(product) && !"ZohoBooks".equals(product) && !"ZohoInvoice".equals(product)) {
                                            hasAuthToken = true;
                                        }
                                    }
                                    returnValue.put(key, value);
                                } else if ("CompanyName".equals(key)) {
                                    returnValue.put(key, value);
                                } else if ("expires_at".equals(key) || "refresh_token".equals(key)) {
                                    tokens.put(key, value);
                                } else if ("Authorization".equals(key)) {
                                    // An oauth-typed Authorization param reports OAuth version 1
                                    // to the page; a headers-typed one below reports version 2.
                                    returnValue.put("oauthversion", "1");
                                } else if ("usernameSF".equals(key)) {
                                    returnValue.put(key, value);
                                } else if ("grantCodeCRM".equals(key)) {
                                    if (!value.equals("")) {
                                        value = IntegrationUtil.decode(value);
                                        value = maskString(value);
                                    }
                                    returnValue.put(key, value);
                                } else if ("domainCRM".equals(key)) {
                                    returnValue.put(key, value);
                                }
                            } else {
                                // realm_id serves as the organization id and counts as set even
                                // when its value is empty.
                                if ("realm_id".equals(key)) {
                                    orgId = param.getString("Value");
                                    tokens.put(key, orgId);
                                    hasOrgId = true;
                                } else if ("base_url".equals(key)) {
                                    tokens.put(key, param.getString("Value"));
                                } else if ("headers".equals(type) && ("Authorization".equals(key))) {
                                    if (!param.getString("Value").isEmpty() && ("ZohoCRM".equals(product) || "ZohoBooks".equals(product) || "ZohoInvoice".equals(product))) {
                                        hasAuthToken = true;
                                    }
                                    // The headers-typed Authorization value is decoded into tokens
                                    // under "Authorization", which is the token verifyAuthToken
                                    // requires for the token-based products.
                                    tokens.put(key, IntegrationUtil.decode(param.getString("Value")));
                                    returnValue.put("oauthversion", "2");
                                }
                            }
                        }
                    }
                    JSONArray moduleJSONArray = productJSON.getJSONArray("modules");
                    JSONObject moduleIndexJSONObject = null;
                    JSONObject moduleJSONObject = null;
                    JSONArray moduleparamsJSONArray = new JSONArray();
                    for (int moduleIndex = 0; moduleIndex < moduleJSONArray.length(); moduleIndex++) {
                        moduleIndexJSONObject = moduleJSONArray.getJSONObject(moduleIndex);
                        moduleJSONObject = moduleIndexJSONObject.getJSONObject("module");
                        String name = moduleJSONObject.getString("Name");
                        // Only the first module with a matching Name is read; a module without
                        // params leaves interval and unit null.
                        if (name.equals(module)) {
                            if (moduleJSONObject.has("params")) {
                                moduleparamsJSONArray = moduleJSONObject.getJSONArray("params");
                            }
                            break;
                        }
                    }
                    String timeInterval = null;
                    String timeUnit = null;

                    for (int j = 0; j < moduleparamsJSONArray.length(); j++) {
                        JSONObject param = moduleparamsJSONArray.getJSONObject(j);
                        String key = param.getString("Name");
                        if ("TimeInterval".equals(key)) {
                            timeInterval = param.getString("Value");
                        } else if ("TimeUnit".equals(key)) {
                            timeUnit = param.getString("Value");
                        }
                    }
                    String nextSync = "NA";
                    // The scheduler is asked under "<product>_<module>". null means nothing is
                    // scheduled and "NA" is kept; otherwise the time is formatted for the current
                    // user, with "NA" as the fallback text.
                    Long nextSyncmillis = IntegrationScheduler.getNextSyncTime(product + "_" + module);
                    if (nextSyncmillis != null) {
                        logger.log(Level.INFO, "nextSyncmillis#####################################" + nextSyncmillis);
                        nextSync = ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), nextSyncmillis, nextSync);
                    }
                    String dispAuthToken = authToken;
                    if (hasAuthToken) {
                        // Shows the first length/5 characters and replaces the rest with x. For
                        // example, a 12-character value keeps 2 characters and shows 10 x's, and a
                        // 4-character value is all x's.
                        dispAuthToken = dispAuthToken.substring(0, dispAuthToken.length() / 5) + dispAuthToken.substring(dispAuthToken.length() / 5).replaceAll("(?s).", "x");
                    }

                    boolean hasInitialExcludedList = false;
                    // module is only compared to module names above; it is stripped here, just
                    // before it becomes a path segment.
                    module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
                    String initialExcludedListFilePath = pluginDir + File.separator + product + File.separator + module + File.separator + "conf";
                    String initalSyncExcludedFileName = initialExcludedListFilePath + File.separator + "InitialSyncExcludedList.ser";
                    File initalSyncExcludedFile = new File(initalSyncExcludedFileName);
                    HashMap<String, HashMap> initalSyncExcludedMap = (HashMap<String, HashMap>) IntegrationUtil.getInstance().deserialize(initalSyncExcludedFile);
                    if (initalSyncExcludedMap != null) {
                        // The exclusion map is keyed "<product>_<module>", the same form
                        // getInitialSyncProduct uses with the Account module.
                        String key = product + "_" + module;
                        if (initalSyncExcludedMap.containsKey(key)) {
                            HashMap hm = initalSyncExcludedMap.get(key);
                            if (!hm.isEmpty()) {
                                hasInitialExcludedList = true;
                            }
                        }
                    }

                    returnValue.put("statusmessage", "success");
                    returnValue.put("timeinterval", timeInterval);
                    returnValue.put("timeunit", timeUnit);
                    returnValue.put("hasauthtoken", hasAuthToken + "");
                    returnValue.put("authtoken", dispAuthToken);

                    // Verification can contact the product's remote service, so loading this page
                    // takes as long as that call and fails with it when it throws.
                    JSONObject verifyAuthToken = verifyAuthToken(product, tokens, orgId);
                    returnValue.put("verifyauthtokenjson", verifyAuthToken);
                    returnValue.put("nextSync", nextSync);
                    returnValue.put("hasinitialexcludedlist", hasInitialExcludedList + "");
                } catch (Exception e) {
                    try {
                        returnValue.put("statusmessage", "failed");
                        returnValue.put("description", "Error occured while loading schedule details");
                    } catch (JSONException jsonx) {
                        logger.log(Level.SEVERE, jsonx.toString());
                    }
                    logger.log(Level.SEVERE, e.toString());
                    e.printStackTrace();
                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(returnValue.toString());
                out.close();
                return;
            } else if ("saveAuthtoken".equals(action)) {
                logger.log(Level.INFO, "Inside saveAuthtoken::::::::");
                JSONObject returnValue = new JSONObject();
                String authToken = request.getParameter("key");
                try {
                    if (isDemoBuild()) {
                        returnValue.put("statusmessage", "success");
                        returnValue.put("description", "AuthToken cannot be saved in demo build");
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        PrintWriter out = response.getWriter();
                        out.print(returnValue.toString());
                        out.close();
                        return;
                    }

                    String product = request.getParameter("product");
                    product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);

                    String filePath = pluginDir + File.separator + product;
                    String fileName = filePath + File.separator + "integration.json";

                    String orgId = request.getParameter("orgId");
                    boolean orgIdSet = false;

                    String integString = IntegrationUtil.getInstance().readFileAsString(fileName);
                    JSONObject integJSON = new JSONObject(integString);
                    JSONObject productJSON = integJSON.getJSONObject("product");

                    JSONArray productparamsJSONArray = new JSONArray();
                    if (productJSON.has("params")) {

                        productparamsJSONArray = productJSON.getJSONArray("params");
                        for (int i = 0; i < productparamsJSONArray.length(); i++) {
                            JSONObject param = productparamsJSONArray.getJSONObject(i);
                            String key = param.getString("Name");

                            if ("authtoken".equals(key)) {
                                if (authToken != null && !"".equals(authToken)) {
                                    param.put("Value", IntegrationUtil.encode(authToken));
                                }
                            }
                            if ("organization_id".equals(key)) {
                                if ((orgId != null && !"".equals(orgId))) {
                                    param.put("Value", orgId);
                                    orgIdSet = true;
                                }
                            }
                        }
                    }

                    // An organization id with no existing organization_id entry is appended as a
                    // new "parameters"-typed param. The literal text "null" is not appended.
                    if (!orgIdSet && (orgId != null && !"".equals(orgId) && !"null".equals(orgId))) {
                        JSONObject orgIdJson = new JSONObject();
                        orgIdJson.put("Name", "organization_id");
                        orgIdJson.put("Value", orgId);
                        orgIdJson.put("Type", "parameters");
                        productparamsJSONArray.put(orgIdJson);
                    }
                    FileWriter outFile = new FileWriter(fileName, false);
                    outFile.write(integJSON.toString());
                    outFile.flush();
                    outFile.close();

                    // The description follows what was sent: any non-empty key reports a token
                    // save, otherwise an organization save.
                    if (authToken != null && !"".equals(authToken)) {
                        returnValue.put("description", "AuthToken saved successfully");
                    } else {
                        returnValue.put("description", "Organization saved successfully");
                    }
                    returnValue.put("statusmessage", "success");
                } catch (Exception e) {
                    try {
                        returnValue.put("statusmessage", "failed");
                        if (authToken != null && !"".equals(authToken)) {
                            returnValue.put("description", "Error occured while saving AuthToken");
                        } else {
                            returnValue.put("description", "Error occured while saving Organization");
                        }
                    } catch (JSONException jsonx) {
                        logger.log(Level.SEVERE, jsonx.toString());
                    }
                    logger.log(Level.SEVERE, e.toString());
                    e.printStackTrace();
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(returnValue.toString());
                out.close();
                return;
            } else if ("loadInitialConf".equals(action)) {
                logger.log(Level.INFO, "Inside loadInitialConf::::::::");
                String moduleName = "Account";
                String productName = request.getParameter("product");
                Long pageNo = Long.valueOf(request.getParameter("pgNo"));
                int showPerPage = 25;

                productName = SecurityUtil.getInstance().removeDirectoryTraversalChars(productName);

                String initialfilePath = pluginDir + File.separator + productName + File.separator + moduleName + File.separator + "conf" + File.separator + "InitialSyncExcludedList.ser";
                File initialfile = new File(initialfilePath);
                // The map is keyed "<product>_Account"; only the first entry found by the iterator
                // is read below.
                HashMap accountInitialSyncMap = (HashMap) IntegrationUtil.getInstance().deserialize(initialfile);

                logger.log(Level.INFO, "keys::::::::" + accountInitialSyncMap);
                // Local accounts are fetched for the product's portal id, defaulting to 1 when no
                // portal param is set.
                HashMap mspAccounts = (HashMap) AccountUtil.getInstance().getAllAccounts_Integration(productName, getPortalId(productName));
                logger.log(Level.INFO, "allAccounts::::::::" + mspAccounts);
                HashMap otherProdAccounts = new HashMap();
                if (!accountInitialSyncMap.isEmpty()) {
                    logger.log(Level.INFO, "keys::::::::" + accountInitialSyncMap);
                    Iterator iitr = accountInitialSyncMap.keySet().iterator();

                    if (iitr.hasNext()) {
                        HashMap productMapName = (HashMap) accountInitialSyncMap.get(iitr.next().toString());
                        HashMap uniqueKeyMap = null;
                        String key = null;
                        String value = "";
                        String primaryKey = null;
                        ExcludedData productExcludedData = null;
                        if (productMapName != null) {
                            Iterator productKey = productMapName.keySet().iterator();
                            while (productKey.hasNext()) {
                                value = "";
                                key = productKey.next().toString();
                                productExcludedData = (ExcludedData) productMapName.get(key);
                                // Each excluded record adds its primary key with, as its name, the
                                // value of the first entry of its unique-key map. Records without
                                // that map are skipped; an empty map gives an empty name.
                                uniqueKeyMap = productExcludedData.getUniqueKeyMap();
                                primaryKey = productExcludedData.getPrimaryKeyValue();
                                if (uniqueKeyMap != null) {
                                    Iterator uniKeyItr = uniqueKeyMap.keySet().iterator();
                                    if (uniKeyItr.hasNext()) {
                                        value = uniqueKeyMap.get(uniKeyItr.next().toString()).toString();
                                    }
                                    logger.log(Level.INFO, "value::::::::" + value);
                                    otherProdAccounts.put(primaryKey, value);
                                }
                            }
                            logger.log(Level.FINE, "beforesorting::::::::" + otherProdAccounts);
                        }
                    }
                }
                // sortByComparator returns a LinkedHashMap, a HashMap subclass, so the cast holds
                // and the ascending name order carries over into nameList.
                otherProdAccounts = (HashMap) sortByComparator(otherProdAccounts, true);
                logger.log(Level.FINE, "aftersorting::::::::" + otherProdAccounts);
                ArrayList nameList = new ArrayList(otherProdAccounts.keySet());

                JSONArray mspAccountsJsonArray = new JSONArray();
                JSONArray productAccountsJsonArray = new JSONArray();
                Iterator itrMSP = mspAccounts.keySet().iterator();
                while (itrMSP.hasNext()) {
                    Object key = itrMSP.next();
                    Object value = mspAccounts.get(key);
                    JSONObject integMSPAccounts = new JSONObject();

                    integMSPAccounts.put("id", key.toString());
                    integMSPAccounts.put("text", value.toString());
                    mspAccountsJsonArray.put(integMSPAccounts);
                }

                // Page window: page n covers indexes (n-1)*25 up to n*25-1, and the size check
                // stops early on the last page. For example, with 60 accounts, page 3 gives
                // indexes 50 to 59.
                for (int i = (int) (pageNo - 1) * showPerPage; i < otherProdAccounts.size() && (i < showPerPage * pageNo); i++) {
                    String key = (String) nameList.get(i);
                    String value = (String) otherProdAccounts.get(key);
                    JSONObject integProdAccounts = new JSONObject();
                    integProdAccounts.put("id", key);
                    integProdAccounts.put("text", value);
                    productAccountsJsonArray.put(integProdAccounts);
                }

                JSONObject accountOutputJSON = new JSONObject();
                accountOutputJSON.put(productName, productAccountsJsonArray);
                accountOutputJSON.put("MSP", mspAccountsJsonArray);
                // ProductLength is the full count, not the page size, so the page can work out how
                // many pages exist.
                accountOutputJSON.put("ProductLength", otherProdAccounts.size());
                logger.log(Level.INFO, "OutPut JSON::::" + accountOutputJSON.toString());
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(accountOutputJSON.toString());
                out.close();
                return;
            } else if ("saveInitialMapping".equals(action)) {
                logger.log(Level.INFO, "Inside saveInitialMapping::::::::");
                JSONObject returnValue = new JSONObject();
                FileInputStream fin = null;
                FileOutputStream fout = null;
                try {
                    String product = request.getParameter("product");
                    String module = request.getParameter("module");
                    String mappingData = request.getParameter("mappingData");
                    JSONArray fieldMappingArray = new JSONArray(mappingData);
                    logger.log(Level.INFO, "Json Array Received:::" + fieldMappingArray);
                    ArrayList removeFromExcList = new ArrayList();
                    HashMap newAccounts = new HashMap();
                    Properties fieldUniqueMapping = new Properties();

                    product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);
                    module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);

                    String filePath = pluginDir + File.separator + product + File.separator + module + File.separator + "conf" + File.separator;
                    String fileName = filePath + "uniquemapping_" + product + "_MSP.properties";

                    File file = new File(fileName);
                    Properties oldprops = new Properties();
                    try {
                        // The stream is opened before the exists check, so on the first save the
                        // open throws and is logged, and oldprops stays empty.
                        fin = new FileInputStream(fileName);
                        if (file.exists()) {
                            oldprops.load(fin);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "IO Exception occurred." + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        if (fin != null) {
                            fin.close();
                        }
                    }
                    // Reversing the existing mapping gives the local account ids already in use.
                    // The set keeps any local account from being linked to two integration
                    // accounts.
                    Properties revOldProps = IntegrationUtil.getInstance().getReverse(oldprops);
                    Set mappedMSPAccounts = new HashSet();
                    Iterator itr = revOldProps.keySet().iterator();
                    while (itr.hasNext()) {
                        mappedMSPAccounts.add(itr.next());
                    }

                    for (int i = 0; i < fieldMappingArray.length(); i++) {
                        JSONObject mappingObj = fieldMappingArray.getJSONObject(i);
                        String key = mappingObj.getString("integratedProduct");
                        String newValue = mappingObj.getString("msp");
                        String otherAcc = mappingObj.getString("otherAccount");
                        // Example: if local id 7 is already mapped, the row
                        // {integratedProduct:"A1", msp:"7"} is skipped, while {msp:"9"} maps A1 to
                        // 9 and reserves 9 against the rows that follow.
                        if (!newValue.equals("-2")) {
                            if (!mappedMSPAccounts.contains(newValue)) {
                                fieldUniqueMapping.put(key, newValue);
                                mappedMSPAccounts.add(newValue);
                                removeFromExcList.add(key);
                            }
                        } else {
                            newAccounts.put(key, otherAcc);
                        }
                    }

                    logger.log(Level.INFO, "newAccounts to be added:::" + newAccounts);

                    // New accounts are found or created, and kept only when their local id is
                    // still free. mappedMSPAccounts is updated in place, so ids taken here count
                    // for the rest of the request.
                    Properties newAccProps = addNewAccounts(product, newAccounts, mappedMSPAccounts);
                    removeFromExcList.addAll(newAccProps.keySet());
                    fieldUniqueMapping.putAll(newAccProps);
                    // Old entries are added last, so for an integration key already in the file
                    // the old local id overrides the new one.
                    fieldUniqueMapping.putAll(oldprops);
                    logger.log(Level.INFO, "final unique mapping props:::" + fieldUniqueMapping);

                    // The exclusion list is updated before the mapping file is written, and a
                    // write error below is only logged, so the request can still report success.
                    removeFromExcludedList(removeFromExcList, filePath);
                    try {
                        fout = new FileOutputStream(file);
                        fieldUniqueMapping.store(fout, "Mapping of msp and " + product + "for module " + module);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "IO Exception occurred." + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        if (fout != null) {
                            fout.close();
                        }
                    }

                    logger.log(Level.INFO, "filepath:::" + fileName);
                    logger.log(Level.INFO, "Properties:::" + fieldUniqueMapping.toString());

                    String desc = "Accounts mapped successfully!";

                    // Any row that was neither mapped nor created makes the counts differ and
                    // switches to the partial message. For example, 5 rows of which 4 were
                    // accepted gives the warning.
                    if (fieldMappingArray.length() != removeFromExcList.size()) {
                        desc = "Some Accounts have not been mapped. Account with the same name already exists in SDP-MSP OR it is mapped already to another account in " + product;
                    }

                    IntegrationHandler.getInstance().scheduleProduct(product, true);
                    returnValue.put("statusmessage", "success");
                    returnValue.put("description", desc);
                } catch (Exception e) {
                    try {
                        returnValue.put("statusmessage", "failed");
                        returnValue.put("description", "Error occured while mapping accounts.");
                    } catch (JSONException jsonx) {
                        logger.log(Level.SEVERE, jsonx.toString());
                    }
                    logger.log(Level.SEVERE, e.toString());
                    e.printStackTrace();
                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(returnValue.toString());
                out.close();
                return;
            } else if ("verifyAuthToken".equals(action)) {
                logger.log(Level.INFO, "Inside verifyAuthToken");

                String product = request.getParameter("product");

                product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);

                String filePath = pluginDir + File.separator + product;
                String fileName = filePath + File.separator + "integration.json";
                String authToken = null;
                HashMap<String, String> tokens = new HashMap<String, String>();
                String orgId = null;
                String integString = IntegrationUtil.getInstance().readFileAsString(fileName);
                JSONObject integJSON = new JSONObject(integString);
                JSONObject productJSON = integJSON.getJSONObject("product");
                JSONArray productparamsJSONArray = new JSONArray();
                if (productJSON.has("params")) {

                    productparamsJSONArray = productJSON.getJSONArray("params");
                    for (int i = 0; i < productparamsJSONArray.length(); i++) {
                        JSONObject param = productparamsJSONArray.getJSONObject(i);
                        String key = param.getString("Name");
                        if ("authtoken".equals(key)) {
                            authToken = param.getString("Value");
                            authToken = IntegrationUtil.decode(authToken);
                            tokens.put("authtoken", authToken);
                        } else if ("organization_id".equals(key)) {
                            orgId = param.getString("Value");
                        }

                        // The credential params are decoded per key with decodeIfNeeded before
                        // they go into tokens. Here Authorization is handled in this list
                        // regardless of its Type.
                        if ("consumer_key".equals(key) || "consumer_secret".equals(key) || "access_token".equals(key) || "access_token_secret".equals(key) || "Authorization".equals(key) || "CompanyName".equals(key) || "passwordSF".equals(key)
                                || "accesstokenSF".equals(key)) {
                            authToken = "";
                            String value = param.getString("Value");
                            if (!value.equals("")) {
                                value = IntegrationUtil.decodeIfNeeded(key, value);
                                tokens.put(key, value);
                                if ("accesstokenSF".equals(key)) {
                                    value = maskString(value, true);
                                } else {
                                    value = maskString(value);
                                }
                            }
                        }
                        // realm_id replaces organization_id as orgId for products that store it.
                        // The base_url, expiry, refresh token and usernameSF values go into tokens
                        // as stored.
                        if ("realm_id".equals(key)) {
                            orgId = param.getString("Value");
                        } else if ("base_url".equals(key) || "expires_at".equals(key) || "refresh_token".equals(key)) {
                            tokens.put(key, param.getString("Value"));
                        } else if ("usernameSF".equals(key)) {
                            tokens.put(key, param.getString("Value"));
                        }
                    }
                }

                JSONObject outputJSON = verifyAuthToken(product, tokens, orgId);
                logger.log(Level.INFO, outputJSON.toString());
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(outputJSON.toString());
                out.close();
                return;
            } else if ("loadSummary".equals(action)) {
                logger.log(Level.INFO, "Inside loadSummary");
                String product = request.getParameter("product");
                product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);
                JSONObject outputJSON = new JSONObject();
                JSONArray returnArray = new JSONArray();
                String[] modules = null;

                if (ServiceDeskUtil.isSCPLicense() && product.equals("ZohoCRM")) {
                    modules = new String[]{"Account", "Requester", "WorkLog", "Product", "SalesOrders"};
                } else {
                    modules = new String[]{"Account", "Requester", "WorkLog"};
                }
                JSONObject prodJSON = new JSONObject();
                JSONArray modArray = getSyncDetails(product, modules);
                String dispName = getProductDisplayName(product);
                prodJSON.put("prodName", dispName);
                prodJSON.put("DetailsArray", modArray);
                returnArray.put(prodJSON);

                outputJSON.put("SummaryDetails", returnArray);
                logger.log(Level.INFO, outputJSON.toString());
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(outputJSON.toString());
                out.close();
                return;
            } else if ("loadHistory".equals(action)) {
                logger.log(Level.INFO, "Inside loadHistory");
                String product = request.getParameter("product");
                String module = request.getParameter("module");
                Long pageNo = Long.valueOf(request.getParameter("pageNo"));
                JSONArray returnArray = new JSONArray();

                product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);
                module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);

                String fileName = pluginDir + File.separator + product + File.separator + File.separator + module + File.separator + "syncHistory" + File.separator + product + "_" + module + "_syncHistory.json";
                String historyString = IntegrationUtil.getInstance().readFileAsString(fileName);

                logger.log(Level.FINE, "historyString:::::", historyString);
                JSONObject historyJSON = new JSONObject(historyString);
                JSONArray syncArray = historyJSON.getJSONArray("syncHistory");
                int showPerPage = 10;
                // Page window: page 2 covers entries 10 to 19, and the length check stops early on
                // the last page.
                for (int i = (int) (pageNo - 1) * showPerPage; i < syncArray.length() && (i < showPerPage * pageNo); i++) {
                    JSONObject returnVal = new JSONObject();
                    JSONObject syncObject = syncArray.getJSONObject(i);
                    JSONObject syncObjectdetails;
                    // WorkLog counts are read from the entry keyed by the product, other modules'
                    // counts from the "MSP" entry, as in getSyncDetails. The start time always
                    // comes from the product entry.
                    if (module.equals("WorkLog")) {
                        syncObjectdetails = syncObject.getJSONObject(product);
                    } else {
                        syncObjectdetails = syncObject.getJSONObject("MSP");
                    }

                    returnVal.put("Added", syncObjectdetails.get("addSuccess"));
                    returnVal.put("Modified", syncObjectdetails.get("updateSuccess"));

                    JSONObject syncObjectTimedetails = syncObject.getJSONObject(product);
                    Long syncDateMillis = Long.valueOf(syncObjectTimedetails.get("syncStartTime").toString());
                    String syncDate = ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), syncDateMillis, "NA");
                    returnVal.put("SyncTime", syncDate);
                    returnArray.put(returnVal);
                }
                JSONObject outputJSON = new JSONObject();
                outputJSON.put("HistoryDetails", returnArray);
                outputJSON.put("size", syncArray.length());
                logger.log(Level.INFO, outputJSON.toString());
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(outputJSON.toString());
                out.close();
                return;
            } else if ("loadIntegratedProductAccounts".equals(action)) {
                logger.log(Level.INFO, "Inside loadIntegratedProductAccounts");
                String productName = request.getParameter("product");
                JSONArray outputJSONArray = new JSONArray();
                productName = SecurityUtil.getInstance().removeDirectoryTraversalChars(productName);
                HashMap prodAccounts = AccountUtil.getInstance().getIntegratedAccounts(productName);
                logger.log(Level.FINE, "Accounts integrated with product {0} is {1}", new Object[]{productName, prodAccounts});
                Iterator itrMSP = prodAccounts.keySet().iterator();
                String searchText = request.getParameter("searchText");
                while (itrMSP.hasNext()) {
                    Object key = itrMSP.next();
                    Object value = prodAccounts.get(key);

                    if (searchText.isEmpty() || (!searchText.isEmpty() && (searchText.isEmpty() || value.toString().toLowerCase().contains(searchText.toLowerCase())))) {
                        JSONObject integMSPAccounts = new JSONObject();
                        integMSPAccounts.put("id", key.toString());
                        integMSPAccounts.put("text", value.toString());
                        outputJSONArray.put(integMSPAccounts);
                    }
                }

                String str = request.getParameter("callback") + "(" + outputJSONArray.toString() + ")";
                logger.log(Level.FINE, "outputstring is :::::::::", str);
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(wrapWithCallback(request, outputJSONArray.toString()));
                out.close();
                return;
            } else if ("loadInvoices".equals(action)) {
                logger.log(Level.INFO, "Inside loadInvoices");
                String product = request.getParameter("product");
                // A missing or non-numeric accountId throws here, and the outer catch turns it
                // into ServletException.
                Long accId = Long.valueOf(request.getParameter("accountId"));
                SelectQueryImpl invoiceQuery = new SelectQueryImpl(Table.getTable("IntegrationsInvoiceMapping"));
                invoiceQuery.addSelectColumn(Column.getColumn("IntegrationsInvoiceMapping", "*"));
                Criteria criteria = new Criteria(Column.getColumn("IntegrationsInvoiceMapping", "ACCOUNTID"), accId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("IntegrationsInvoiceMapping", "PRODUCTNAME"), product, 0));
                invoiceQuery.setCriteria(criteria);
                DataObject invoiceDO = DataAccessUtil.getInstance().get(invoiceQuery);
                JSONArray returnArray = new JSONArray();
                Iterator invRows = invoiceDO.getRows("IntegrationsInvoiceMapping");
                logger.log(Level.FINE, "invoiceQuery is " + invoiceQuery);
                logger.log(Level.FINE, "InvoiceDO is " + invoiceDO);
                while (invRows.hasNext()) {
                    Row invRow = (Row) invRows.next();
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    String syncPeriodStartTime = ServiceDeskUtil.getInstance().getTimeAsString(userId, (Long) invRow.get("SYNCPERIODSTARTTIME"), "NA");
                    String syncPeriodEndTime = ServiceDeskUtil.getInstance().getTimeAsString(userId, (Long) invRow.get("SYNCPERIODENDTIME"), "NA");
                    JSONObject returnVal = new JSONObject();
                    returnVal.put("InvoiceName", invRow.get("INVOICENAME"));
                    returnVal.put("InvoiceId", invRow.get("INVOICEID"));
                    returnVal.put("SyncPeriodStartTime", syncPeriodStartTime);
                    returnVal.put("SyncPeriodEndTime", syncPeriodEndTime);
                    returnVal.put("SyncStatus", invRow.get("SYNCSTATUS"));
                    returnVal.put("MappingId", invRow.get("MAPPINGID"));
                    returnArray.put(returnVal);
                }
                JSONObject outputJSON = new JSONObject();
                outputJSON.put("Invoices", returnArray);
                logger.log(Level.INFO, outputJSON.toString());
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(outputJSON.toString());
                out.close();
                return;
            } else if ("downloadInvoiceAsPDF".equals(action)) {
                logger.log(Level.INFO, "Inside downloadInvoiceAsPDF");
                String product = request.getParameter("product");
                String invoiceId = request.getParameter("invoiceId");
                response.setContentType("application/pdf");
                OutputStream out = response.getOutputStream();
                if ("QuickBooksOnline".equals(product)) {
                    com.calvodex.integrations.IntegrationUtil.getInstance().getQBInvoiceasPDF(out, invoiceId);
                } else if ("Xero".equals(product)) {
                    com.calvodex.integrations.IntegrationUtil.getInstance().getXeroInvoiceasPDF(out, invoiceId);
                } else {
                    product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);
                    com.calvodex.integrations.IntegrationUtil.getInstance().getInvoiceasPDF(out, product, null, invoiceId);
                }
                out.flush();
                out.close();
                return;

            } else {
                // Actions not matched above go to execute, which returns without writing anything
                // for actions it does not know.
                execute(request, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Keeps the first fifth of the value visible; see the two-argument form for the arithmetic.
     */
    private String maskString(String value) {
        return maskString(value, false);
    }

    /**
     * Wraps the JSON as JSONP only for a callback made of letters, digits, _, $ and dots that does
     * not start with a digit or dot. For example, "cb.fn" gives cb.fn([...]), while "a(b)" fails
     * the pattern and plain JSON is returned. A missing callback becomes the text "null", which
     * matches and gives null([...]).
     */
    private String wrapWithCallback(HttpServletRequest request, String json) {
        String callback = String.valueOf(request.getParameter("callback"));
        if (callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
            return callback + "(" + json + ")";
        }
        return json;
    }

    /**
     * With all, every character becomes x; otherwise the first length/5 characters stay. For
     * example, "abcdefghij" (10 characters) gives "abxxxxxxxx", and any value under 5 characters
     * is masked entirely. (?s) lets the dot match line breaks too, so none stay visible.
     */
    private String maskString(String value, boolean all) {
        if (all) {
            return value.replaceAll("(?s).", "x");
        } else {
            return value.substring(0, value.length() / 5) + value.substring(value.length() / 5).replaceAll("(?s).", "x");
        }
    }

    /**
     * Handles the actions doPost does not match itself. Each case sets output and, for downloads,
     * the content type and headers; the writer is taken after the content type and encoding are set.
     */
    private void execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String action = request.getParameter("action");
        String output = "";
        String product = request.getParameter("product");
        // Stripped once here for every case, before any case uses product in a file path.
        product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);
        SDResourceBundle bnd = new SDResourceBundle(request);
        logger.info(action);
        String contentType = "application/json";
        String encoding = "UTF-8";
        String description = "";
        // A switch on a null String throws NullPointerException, so a request with no action fails
        // here, and doPost turns that into ServletException.
        switch (action) {
            case "saveParam":
                String param_name = request.getParameter("param_name");
                String param_value = request.getParameter("param_value");
                // For Xero, the consumer key and secret are also written as access_token and
                // access_token_secret, so each pair holds the same value after a save.
                if ("Xero".equals(product)) {
                    HashMap<String, String> updatedParams = new HashMap<>();
                    updatedParams.put(param_name, param_value);
                    if ("consumer_key".equals(param_name)) {
                        updatedParams.put("access_token", param_value);
                    } else if ("consumer_secret".equals(param_name)) {
                        updatedParams.put("access_token_secret", param_value);
                    }

                    IntegrationUtil.updateProductParams(product, updatedParams);
                } else {
                    // For other products, portal cannot change once an Authorization value exists.
                    // The break skips both the save and the response body, so the reply is empty.
                    if (("portal".equals(param_name)) && !(IntegrationUtil.getInstance().getParam(product, "Authorization").isEmpty())) {
                        break;
                    }
                    IntegrationUtil.saveParam(product, param_name, param_value);
                }
                // The success text comes from the integration.save.success bundle key, with
                // getDisplayName's label of the param as its argument.
                description = bnd.getString("integration.save.success", new Object[]{getDisplayName(request.getParameter("param_name"))});
                output = getDefaultOutput(description);
                break;
            case "getWorkLogTypeStatuses":
                output = getWorkLogTypeStatuses(product);
                break;
            case "getOrgName":
                // Only Xero and SalesForceCRM look up a name. A null name gives the failure JSON;
                // any other product keeps "" and gets a success reply with an empty description.
                if (product.equals("Xero")) {
                    description = IntegrationUtil.getXeroOrgName();
                }
                if (product.equals("SalesForceCRM")) {
                    description = SalesForceIntegrationUtil.getSalesForceOrgName();
                }
                if (description == null) {
                    output = "{\"statusmessage\":\"failure\"}";
                } else {
                    output = getDefaultOutput(description);
                }
                break;
            // Sent as a download named publickey.cer. No charset is set because encoding is null.
            // output.length() counts characters, which equals the byte count here because PEM text
            // is ASCII.
            case "getPublicKey":
                output = getPublicKey(product);
                contentType = "application/force-download";
                encoding = null;
                response.setContentLength(output.length());
                response.setHeader("Content-Transfer-Encoding", "binary");
                response.setHeader("Content-Disposition", "attachment; filename=\"publickey.cer\"");
                break;
            // Replies with the new certificate's PEM, sent with the same attachment headers as
            // getPublicKey but a text/html content type.
            case "regeneratePublicKey":
                output = regeneratePublicKey(product);
                contentType = "text/html";
                encoding = null;
                response.setContentLength(output.length());
                response.setHeader("Content-Transfer-Encoding", "binary");
                response.setHeader("Content-Disposition", "attachment; filename=\"publickey.cer\"");
                break;
            // On success a history entry is added for SalesForceCRM; any exception becomes the
            // failure JSON and is printed.
            case "generateAuthtokenSalesForce":
                try {
                    SalesForceIntegrationUtil.accessTokenGeneratorSalesForce();
                    output = "{\"statusmessage\":\"success\"}";
                    com.calvodex.mspdesk.integ.IntegrationUtil.getInstance().addHistory("add", true, "SalesForceCRM");
                } catch (Exception e) {
                    output = "{\"statusmessage\":\"failure\"}";
                    e.printStackTrace();
                }
                break;
            case "generateOAuthToken":
                try {
                    ZohoCRMIntegrationUtil.accessTokenGenerator(product);
                    output = "{\"statusmessage\":\"success\"}";
                    com.calvodex.mspdesk.integ.IntegrationUtil.getInstance().addHistory("add", true, product);
                } catch (Exception e) {
                    // The failure reply carries the exception message, inserted into hand-built
                    // JSON.
                    output = "{\"statusmessage\":\"" + e.getMessage() + "\"}";
                    e.printStackTrace();
                }
                break;
            // Unknown actions return before any header or body is written, leaving the response
            // empty.
            default:
                return;
        }

        response.setContentType(contentType);
        if (encoding != null) {
            response.setCharacterEncoding(encoding);
        }
        PrintWriter out = response.getWriter();
        out.print(output);
        out.close();
    }

    /**
     * Loads the product's public_privatekey.pfx keystore with the store type, password and alias
     * held in its oauth params, and returns the certificate stored under that alias as PEM. A
     * product without oauth params, or with any of these three values missing, throws
     * NullPointerException before the file is opened.
     */
    private static String getPublicKey(String productName) throws Exception {
        Product product = IntegrationHandler.getInstance().loadProduct(productName);

        HashMap productOAuthParams = (HashMap) product.getParams().get(IntegrationConstants.OAUTHConstants.oauth.toString());

        String storeType = productOAuthParams.get("keystoretype").toString();
        String storePass = productOAuthParams.get("password").toString();
        String alias = productOAuthParams.get("alias").toString();

        KeyStore keyStore = KeyStore.getInstance(storeType);

        try (InputStream oauthPKCS12Stream = new FileInputStream(IntegrationHandler.getPluginDir() + File.separator + productName + File.separator + "public_privatekey." + "pfx")) {
            keyStore.load(oauthPKCS12Stream, storePass.toCharArray());
        }
        Certificate cert = keyStore.getCertificate(alias);

        return retrievePEM(cert);
    }

    /**
     * Creates a new RSA key pair and a self-signed certificate, stores them in a fresh PKCS12 file
     * under a random password, writes signer, store type, alias and password into Xero's params,
     * and returns the certificate as PEM. The file and params always go to Xero's folder and
     * params; product only shapes the alias.
     */
    private static String regeneratePublicKey(String product) throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException, NoSuchProviderException, SignatureException, IOException, JSONException, KeyStoreException, CertificateException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {

        // Registers the BouncyCastle provider that generateCert names as "BC". addProvider returns
        // -1 and changes nothing when the provider is already installed, so calling it on every
        // regeneration adds only one instance.
        Security.addProvider(new BouncyCastleProvider());

        KeyPair keyPair = generateKeyPair();
        Certificate cert = generateCert(keyPair);
        String alias = "sdpmspto" + product;
        // 130 random bits written in base 32 give a password of at most 26 characters, since each
        // base-32 digit holds 5 bits and 130/5 = 26.
        String password = new BigInteger(130, new SecureRandom()).toString(32);

        String location = saveCert(cert, keyPair, alias, password.toCharArray());
        mapCertforXero("SHA1withRSA", location, "PKCS12", alias, password);

        return retrievePEM(cert);

    }

    /**
     * A new key pair is made on every call, with RSA keys of 1024 bits.
     */
    private static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        logger.info("Generating public private key pair using RSA...");
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(1024, new SecureRandom());
        return keyGen.generateKeyPair();
    }

    /**
     * Builds a self-signed X.509 v3 certificate: issuer and subject are the same name, and it is
     * signed with the pair's own private key. The serial is the current time in milliseconds, so
     * two certificates made in the same millisecond would share a serial.
     */
    private static Certificate generateCert(KeyPair keyPair) throws CertificateEncodingException, InvalidKeyException, IllegalStateException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException {
        logger.info("Generating X.509 certificate using SHA256WITHRSAENCRYPTION...");

        BigInteger serialNumber = BigInteger.valueOf(System.currentTimeMillis());
        // Validity starts 1000*60*60*24 = 86,400,000 ms, one day, before now; the L suffix keeps
        // that product in long arithmetic.
        Date now = new Date(System.currentTimeMillis() - 1000L * 60 * 60 * 24);
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(now);

        // The end date is 100 years after the backdated start, not after the current time.
        cal.add(Calendar.YEAR, 100);

        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        X500Principal dnName = new X500Principal("CN=SDPMSP");

        certGen.setNotBefore(now);
        certGen.setNotAfter(cal.getTime());
        certGen.setSerialNumber(serialNumber);
        certGen.setIssuerDN(dnName);
        certGen.setSubjectDN(dnName);
        certGen.setPublicKey(keyPair.getPublic());
        certGen.setSignatureAlgorithm("SHA256WITHRSAENCRYPTION");

        return certGen.generateX509Certificate(keyPair.getPrivate(), "BC");
    }

    /**
     * Replaces the keystore file at a fixed path in Xero's folder. It deletes any old file, starts
     * an empty in-memory PKCS12 store (load(null, null) initializes it), and stores the private
     * key with a one-certificate chain under alias. The same password protects the entry and the
     * file, and the path is returned.
     */
    private static String saveCert(Certificate cert, KeyPair keyPair, String alias, char[] password) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
        String location = IntegrationHandler.getPluginDir() + File.separator + "Xero" + File.separator + "public_privatekey." + "pfx";

        File file = new File(location);
        if (file.exists()) {
            logger.info("deleting existing certificate..");
            file.delete();
        }

        logger.log(Level.INFO, "Saving cert to {0}", new Object[]{location});
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        Certificate[] chain = new Certificate[1];
        chain[0] = cert;  //nb you can put more certs in this chain if you want
        store.setKeyEntry(alias, keyPair.getPrivate(), password, chain);

        try (OutputStream fOut = new FileOutputStream(location)) {
            store.store(fOut, password);
        }

        return location;

    }

    /**
     * Writes the new keystore details into Xero's params. keystoretype, alias and password are the
     * same keys getPublicKey reads from the oauth params; location is not written.
     */
    private static void mapCertforXero(String signer, String location, String type, String alias, String password) throws IOException, JSONException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {

        logger.info("Saving cert details to Xero...");

        HashMap<String, String> updatedParams = new HashMap<>();
        updatedParams.put("signer", signer);
        updatedParams.put("keystoretype", type);
        updatedParams.put("alias", alias);
        updatedParams.put("password", password);
        IntegrationUtil.updateProductParams("Xero", updatedParams);

    }

    /**
     * Writes the key in PEM form into a StringWriter; the flush is what moves the buffered text
     * into the writer before it is read.
     */
    private static String retrievePEM(Key key) throws IOException {
        logger.info("Converting key to pem format");
        StringWriter textWriter = new StringWriter();
        PEMWriter pemWriter = new PEMWriter(textWriter);
        pemWriter.writeObject(key);
        pemWriter.flush();
        return textWriter.toString();
    }

    /**
     * Wraps the certificate's DER bytes in a CERTIFICATE PEM block: base64 lines between BEGIN and
     * END CERTIFICATE markers.
     */
    private static String retrievePEM(Certificate cert) throws IOException, CertificateEncodingException {
        logger.info("Converting Certificate to pem format");
        StringWriter textWriter = new StringWriter();
        PEMWriter pemWriter = new PEMWriter(textWriter);
        pemWriter.writeObject(new PemObject("CERTIFICATE", cert.getEncoded()));
        pemWriter.flush();
        return textWriter.toString();
    }

    /**
     * Builds the success JSON by string concatenation, so the description is inserted exactly as
     * given.
     */
    private String getDefaultOutput(String description) {
        return "{\"statusmessage\":\"success\", \"description\":\"" + description + "\"}";
    }

    /**
     * Labels used only by saveParam's success message; any param name not listed is shown as
     * "UNKNOWN".
     */
    private String getDisplayName(String key) {
        switch (key) {
            case "consumer_key":
                return "consumer key";
            case "consumer_secret":
                return "consumer secret";
            case "usernameSF":
                return "User Name";
            case "passwordSF":
                return "Password";
            case "accesstokenSF":
                return "Security Token";
            case "grantCodeCRM":
                return "Grant Code";
            case "domainCRM":
                return "Domain";
            case "portal":
                return "Portal";
        }
        return "UNKNOWN";
    }

    /**
     * Splits all local worklog types into mapped and unmapped by whether their id appears among
     * the values of the WorkLogType unique mapping file. A missing file puts every type in
     * unmapped. Values are compared as strings, so type id 5 matches a stored value "5".
     */
    private String getWorkLogTypeStatuses(String product) throws Exception {
        JSONObject statuses = new JSONObject();
        String mappingFileName = IntegrationHandler.getPluginDir() + File.separator + product + File.separator + "WorkLogType" + File.separator + "conf" + File.separator + "uniquemapping_" + product + "_MSP.properties";
        File mappingFile = new File(mappingFileName);
        Properties mapping = new Properties();
        if (mappingFile.exists()) {
            try (FileInputStream in = new FileInputStream(mappingFile)) {
                mapping.load(in);
            }
        }

        HashMap worklogTypes = MSPWorklogUtil.getInstance().getAllWorkLogTypes();
        JSONArray mappedArray = new JSONArray();
        JSONArray unmappedArray = new JSONArray();
        for (Object worklogTypeid : worklogTypes.keySet()) {
            Object worklogtypeName = worklogTypes.get(worklogTypeid);
            if (mapping.values().contains(worklogTypeid.toString())) {
                mappedArray.put(worklogtypeName);
            } else {
                unmappedArray.put(worklogtypeName);
            }
        }
        statuses.put("mapped", mappedArray);
        statuses.put("unmapped", unmappedArray);
        return statuses.toString();
    }

    /**
     * Overload for a bare authtoken: it wraps the token in a map under "authtoken" and delegates.
     */
    private JSONObject verifyAuthToken(String product, String authToken, String orgId) throws Exception {

        HashMap<String, String> tokens = new HashMap<String, String>();
        tokens.put("authtoken", authToken);
        return verifyAuthToken(product, tokens, orgId);

    }

    /**
     * Builds a status JSON for a product's credentials. Demo users and missing credentials get
     * "AuthToken not set yet". QuickBooksOnline, Xero and SalesForceCRM then look up a company or
     * organization name, ZohoBooks and ZohoInvoice list organizations, and any other product with
     * a token gets an empty object.
     */
    private JSONObject verifyAuthToken(String product, HashMap<String, String> tokens, String orgId) throws Exception {

        JSONObject outputJSON = new JSONObject();
        String authToken = tokens.get("authtoken");

        boolean oauth = product.equals("QuickBooksOnline") || product.equals("Xero") || product.equals("SalesForceCRM") || product.equals("ZohoBooks") || product.equals("ZohoInvoice");

        // For the five token-based products "missing" means no non-empty Authorization in tokens;
        // for all others it means no authtoken. For example, Xero with only consumer keys and no
        // Authorization reports "not set yet".
        if (isDemoBuild() || (oauth && (tokens.get("Authorization") == null || "".equals(tokens.get("Authorization")))) || (!oauth && (authToken == null || "".equals(authToken)))) {
            outputJSON.put("organizationidstatus", "NA");
            outputJSON.put("statusmessage", "success");
            outputJSON.put("description", "AuthToken not set yet");
            outputJSON.put("hasauthtoken", "false");
        } else {

            if (product.equals("QuickBooksOnline") || product.equals("Xero") || product.equals("SalesForceCRM")) {
                int oauthVersion = tokens.containsKey("Authorization") ? 2 : 1;

                String statusmessage = "failed";
                String description = "Unable to connect with " + product + " using the keys provided";
                String organizationidstatus = "invalid";
                String companyName = null;

                String consumer_key = tokens.get("consumer_key");
                String consumer_secret = tokens.get("consumer_secret");
                String access_token = tokens.get("access_token");
                String access_token_secret = tokens.get("access_token_secret");
                String hasauthtoken = "false";

                // QuickBooksOnline first needs the consumer key and secret. With them and a token,
                // the company info call supplies the name; without a token the reply asks the user
                // to finish connecting, with status success.
                if (product.equals("QuickBooksOnline")) {
                    String realm_id = orgId;
                    String base_url = tokens.get("base_url");
                    String authorization = tokens.get("Authorization");
                    String expires_at = tokens.get("expires_at");
                    String refresh_token = tokens.get("refresh_token");

                    if (consumer_key != null && consumer_secret != null) {
                        if (oauthVersion == 1) {
                            if (access_token != null && access_token_secret != null) {
                                hasauthtoken = "true";
                                String companyInfo = AccessTokenServlet.getCompanyInfo(base_url, consumer_key, consumer_secret, access_token, access_token_secret, realm_id);
                                // The name is read from CompanyInfo.CompanyName in the returned
                                // JSON; a reply without it throws out of this method.
                                companyName = "Company - " + new JSONObject(companyInfo).getJSONObject("CompanyInfo").getString("CompanyName");
                            } else {
                                statusmessage = "success";
                                organizationidstatus = "empty";
                                description = "Click on connect to quickbooks complete configuration";
                            }

                        } else if (authorization != null && !"".equals(authorization)) {
                            hasauthtoken = "true";
                            String companyInfo = QBOAuth2Servlet.getCompanyInfo(base_url, authorization, realm_id, expires_at, consumer_key, consumer_secret, refresh_token);
                            companyName = "Company - " + new JSONObject(companyInfo).getJSONObject("CompanyInfo").getString("CompanyName");
                        } else {
                            statusmessage = "success";
                            organizationidstatus = "empty";
                            description = "Click on connect to quickbooks complete configuration";
                        }
                    } else {
                        statusmessage = "success";
                        organizationidstatus = "empty";
                        description = "Configure Auth Tokens to integrate";
                    }
                } else if (product.equals("Xero")) {
                    hasauthtoken = "true";
                    companyName = IntegrationUtil.getXeroOrgName();
                    if (companyName != null) {
                        companyName = "Organization - " + companyName;
                    }
                } else if (product.equals("SalesForceCRM")) {
                    hasauthtoken = "true";
                    companyName = SalesForceIntegrationUtil.getSalesForceOrgName();
                    if (companyName != null) {
                        companyName = "Organization - " + companyName;
                    }
                }

                // A null name means the connection was not confirmed. The status is still success
                // but the organization is invalid, and the description is whatever a branch above
                // set, by default the unable-to-connect text.
                if (companyName == null) {
                    statusmessage = "success";
                    organizationidstatus = "invalid";

                } else {
                    try {
                        description = "Successfully connected to " + product + " " + companyName;
                        statusmessage = "success";
                        organizationidstatus = "valid";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                outputJSON.put("statusmessage", statusmessage);
                outputJSON.put("organizationidstatus", organizationidstatus);
                outputJSON.put("hasauthtoken", hasauthtoken);
                outputJSON.put("description", description);

                return outputJSON;
            }
            // Uses the Authorization token to list organizations. A null map means the request
            // failed, and an empty map means the account has none. Otherwise a saved orgId is
            // checked against the list, and with no orgId the list is returned so the user can
            // choose.
            if (product.equals("ZohoBooks") || product.equals("ZohoInvoice")) {
                authToken = tokens.get("Authorization");

                HashMap orgIdMap = getOrganizationIds(product, authToken);
                if (orgIdMap == null) {
                    outputJSON.put("statusmessage", "failed");
                    outputJSON.put("description", "Unable to connect to " + product + " with the provided Credentials. Please check the connection to " + product);
                    if (orgId != null) {
                        outputJSON.put("organizationid", orgId);
                    }
                } else if (orgIdMap.isEmpty()) {
                    outputJSON.put("organizationidstatus", "NA");
                    outputJSON.put("statusmessage", "success");
                } else {
                    outputJSON.put("statusmessage", "success");
                    if (orgId != null) {
                        if (orgIdMap.containsKey(orgId)) {
                            outputJSON.put("organizationidstatus", "valid");
                            outputJSON.put("organizationid", orgId);
                            // Display form is "<name> ( <id> )", for example "Main ( 123 )" for id
                            // 123.
                            outputJSON.put("organizationiddispname", orgIdMap.get(orgId) + " ( " + orgId + " )");
                            outputJSON.put("description", "AuthToken verified Successfully");
                        } else {
                            outputJSON.put("organizationidstatus", "invalid");
                            outputJSON.put("organizationid", orgId);
                            outputJSON.put("organizationiddispname", "");
                            outputJSON.put("description", "AuthToken is not associated to ZOHO account where the organization was configured.");
                        }
                    } else {
                        outputJSON.put("organizationidstatus", "empty");
                        JSONArray orgJsonArr = new JSONArray();
                        Iterator itr = orgIdMap.keySet().iterator();
                        while (itr.hasNext()) {
                            String id = (String) itr.next();
                            String name = (String) orgIdMap.get(id);
                            JSONObject orgJson = new JSONObject();
                            orgJson.put("orgid", id);
                            orgJson.put("orgname", name);
                            orgJsonArr.put(orgJson);
                        }
                        outputJSON.put("description", "Please select an organization to proceed.");
                        outputJSON.put("organizations", orgJsonArr);
                        outputJSON.put("organizationscount", orgJsonArr.length());
                    }
                }
                // hasauthtoken is "true" in every ZohoBooks and ZohoInvoice outcome, including a
                // failed request.
                outputJSON.put("hasauthtoken", "true");
                return outputJSON;
            }
        }

        return outputJSON;
    }

    /**
     * Inverts key to value into value to key, and a comma-separated value gives one entry per
     * part. For example, a=x,y and b=z give x to a, y to a and z to b. A value that starts with a
     * comma is not split, and when two keys share a value, the one enumerated last wins, in an
     * unspecified order.
     */
    private Properties getReverse(Properties prop) {
        Properties revprops = new Properties();
        Enumeration<String> pId = (Enumeration<String>) prop.propertyNames();
        while (pId.hasMoreElements()) {
            String key = pId.nextElement();
            String value = prop.getProperty(key);
            if (value.indexOf(",") > 0) {
                String[] valueArr = value.split(",");
                for (int i = 0; i < valueArr.length; i++) {
                    revprops.put(valueArr[i], key);
                }
            } else {
                revprops.put(value, key);
            }
        }
        return revprops;
    }

    /**
     * Reloads the exclusion list, deletes the given primary keys from its first product entry and
     * writes back a map holding only that entry. The file must exist with at least one entry;
     * otherwise the first-key lookup throws, and saveInitialMapping reports failure.
     */
    private void removeFromExcludedList(ArrayList removeFromExcList, String filePath) throws Exception {
        String fileName = filePath + "InitialSyncExcludedList.ser";
        File file = new File(fileName);
        HashMap excludedMap = (HashMap) IntegrationUtil.getInstance().deserialize(file);
        String prodName = excludedMap.keySet().iterator().next().toString();
        HashMap keyMap = (HashMap) excludedMap.get(prodName);

        Iterator itr = removeFromExcList.iterator();
        while (itr.hasNext()) {
            String primaryKey = itr.next().toString();
            if (keyMap.containsKey(primaryKey)) {
                keyMap.remove(primaryKey);
            }
        }

        HashMap newExcludedMap = new HashMap();
        newExcludedMap.put(prodName, keyMap);
        IntegrationUtil.getInstance().serialize(newExcludedMap, fileName);

    }

    /**
     * Finds or creates a local account for each integration account name and returns integration
     * id to local id, only for local ids not already mapped. The thread's resources are marked
     * FromInteg=true first, and the helpdesk is switched to the product's portal and restored in
     * finally. An exception stops the loop; pairs made before it are still returned.
     */
    private Properties addNewAccounts(String product, HashMap newAccounts, Set mappedMSPAccounts) throws Exception {
        Properties accIdsProps = new Properties();
        Iterator itr = newAccounts.keySet().iterator();
        Map resources = MSPThreadLocal.get();
        resources.put("FromInteg", true);
        Long helpdeskId = null;
        try {
            helpdeskId = MDHThreadLocal.getHelpdesk();
            MDHThreadLocal.setHelpdeskId(getPortalId(product));
            while (itr.hasNext()) {
                String prodAccId = itr.next().toString();
                String accountId = AccountUtil.getInstance().getOrCreateAccount(newAccounts.get(prodAccId).toString()).toString();
                logger.log(Level.INFO, "accountId:::" + accountId + ":::prodAccId:::" + prodAccId);
                if (!mappedMSPAccounts.contains(accountId)) {
                    accIdsProps.put(prodAccId, accountId);
                    mappedMSPAccounts.add(accountId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception when creating Account", e.getMessage());
        } finally {
            MDHThreadLocal.setHelpdeskId(helpdeskId);
        }
        logger.log(Level.INFO, "accIdsProps:::" + accIdsProps);
        return accIdsProps;
    }

    /**
     * Returns a LinkedHashMap ordered by value, ascending when order is true and descending
     * otherwise. Collections.sort is stable, so equal values keep their input order. For example,
     * {a:"Bob", b:"Ann"} sorted ascending gives b, then a. A null value would throw inside
     * compareTo.
     */
    private Map<String, String> sortByComparator(Map<String, String> unsortMap, final boolean order) {

        List<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String>>(unsortMap.entrySet());

        // Sorting the list based on values
        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1,
                    Map.Entry<String, String> o2) {
                if (order) {
                    return o1.getValue().compareTo(o2.getValue());
                } else {
                    return o2.getValue().compareTo(o1.getValue());

                }
            }
        });

        // Maintaining insertion order with the help of LinkedHashMap
        Map<String, String> sortedMap = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * Calls the product's organizations endpoint with the Authorization header and returns
     * organization id to name. Any failure returns null, including a non-200 status, which is
     * thrown and caught here. A reply without an organizations array returns an empty map. For
     * ZohoBooks and ZohoInvoice the domain suffix comes from the domainCRM param.
     */
    private HashMap getOrganizationIds(String product, String authToken) throws Exception {
        HashMap returnMap = null;
        try {
            HttpRequestResponseHandler handler = new HttpRequestResponseHandler(null);
            String url = null;
            if ("ZohoBooks".equals(product)) {
                url = "https://books.zoho." + IntegrationUtil.getInstance().getParam(product, "domainCRM") + "/api/v3/organizations";
            } else if ("ZohoInvoice".equals(product)) {
                url = "https://invoice.zoho." + IntegrationUtil.getInstance().getParam(product, "domainCRM") + "/api/v3/organizations";
            } else if ("ZohoCRM".equals(product)) {
                url = "https://crm.zoho.com/crm/private/json/Accounts/getRecords";
            }
            handler.setUrl(url);
            handler.setMethod("GET");

            HashMap params = new HashMap();
            params.put("Authorization", authToken);
            handler.setHeaders(params);

            String response = handler.handleDefaultRequests();
            int statusCode = handler.getStatusCode();

            if (statusCode != 200) {
                logger.log(Level.SEVERE, "The statuscode is {0}", statusCode);
                logger.log(Level.SEVERE, "The response is {0}", response);
                throw new Exception("Status code is " + statusCode + ". Please check the inputs");
            }
            returnMap = new HashMap();
            JSONObject responseJSON = new JSONObject(response);
            if (responseJSON.has("organizations")) {
                JSONArray organizationsArray = responseJSON.getJSONArray("organizations");
                for (int i = 0; i < organizationsArray.length(); i++) {
                    JSONObject organizationJSON = organizationsArray.getJSONObject(i);
                    String orgId = organizationJSON.get("organization_id").toString();
                    String orgName = organizationJSON.get("name").toString();
                    returnMap.put(orgId, orgName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed verifying authtoken" + e.getMessage());
            returnMap = null;
            e.printStackTrace();
        }

        return returnMap;
    }

    /**
     * True only on a demo build and for a login other than administrator, so the administrator
     * account sees real data even on a demo build.
     */
    private boolean isDemoBuild() throws Exception {
        boolean isDemoBuild = false;
        String loginname = ServiceDeskUtil.getInstance().getLoginName();
        if (SDDataManager.getInstance().isDemoBuild()) {
            if (!"administrator".equals(loginname)) {
                isDemoBuild = true;

            }
        }
        return isDemoBuild;
    }
    /**
     * Display-name cache shared by all requests. Nothing in this class removes entries, so each
     * product's name is read from file once per servlet instance.
     */
    private Map productDisplayName = Collections.synchronizedMap(new HashMap());

    /**
     * On a miss the name is read from "Display Name" in the product's integration.json and cached.
     * Two requests missing at once both read the file and store the same value.
     */
    private String getProductDisplayName(String product) throws Exception {
        String displayName = (String) productDisplayName.get(product);
        if (displayName == null || displayName == "null" || displayName.isEmpty()) {
            String filePath = pluginDir + File.separator + product + File.separator + "integration.json";
            File jsonFile = new File(filePath);
            String jsonString = IntegrationUtil.getInstance().readFileAsString(jsonFile);
            JSONObject integJson = new JSONObject(jsonString);
            JSONObject productJSON = integJson.getJSONObject("product");
            displayName = productJSON.getString("Display Name");
            productDisplayName.put(product, displayName);
        }
        return displayName;
    }

    /**
     * Builds one status row per module that has a last-sync summary file named
     * <product>_<module>.json, and skips modules without one. Counts come from the product entry
     * for WorkLog and from the MSP entry otherwise. Enabled means the scheduler reports a next run
     * time for "<product>_<module>".
     */
    private JSONArray getSyncDetails(String product, String[] modules) throws Exception {
        // The bundle is built from the current user id, not from a request, so getProductList and
        // loadSummary get labels without passing the request in.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String fileNameProd = pluginDir + File.separator + product;
        JSONArray modArray = new JSONArray();
        for (int i = 0; i < modules.length; i++) {
            String prodModFileName = fileNameProd + File.separator + modules[i] + File.separator + "syncHistory" + File.separator + product + "_" + modules[i] + ".json";
            File f = new File(prodModFileName);
            if (f.exists()) {
                String prodModSummaryString = IntegrationUtil.getInstance().readFileAsString(f);
                logger.log(Level.FINE, "prodModSummaryString:::::", prodModSummaryString);
                JSONObject prodModsummaryJSON = new JSONObject(prodModSummaryString);
                JSONObject modJSON = new JSONObject();
                Boolean syncFail = false;

                modJSON.put("module", bnd.getString("sdp.msp.integration." + modules[i]));
                if (modules[i].equals("WorkLog")) {
                    modJSON.put("Add", prodModsummaryJSON.getJSONObject(product).get("addSuccess"));
                    modJSON.put("Update", prodModsummaryJSON.getJSONObject(product).get("updateSuccess"));
                    // Any failure count above zero marks the last sync failed. For example,
                    // updateFailure 0, addFailure 2 and deleteFailure 0 set syncFail.
                    if (Integer.parseInt(prodModsummaryJSON.getJSONObject(product).get("updateFailure").toString()) > 0 || Integer.parseInt(prodModsummaryJSON.getJSONObject(product).get("addFailure").toString()) > 0 || Integer.parseInt(prodModsummaryJSON.getJSONObject(product).get("deleteFailure").toString()) > 0) {
                        syncFail = true;
                    }
                } else {
                    modJSON.put("Add", prodModsummaryJSON.getJSONObject("MSP").get("addSuccess"));
                    modJSON.put("Update", prodModsummaryJSON.getJSONObject("MSP").get("updateSuccess"));
                    if (Integer.parseInt(prodModsummaryJSON.getJSONObject("MSP").get("updateFailure").toString()) > 0 || Integer.parseInt(prodModsummaryJSON.getJSONObject("MSP").get("addFailure").toString()) > 0 || Integer.parseInt(prodModsummaryJSON.getJSONObject("MSP").get("deleteFailure").toString()) > 0) {
                        syncFail = true;
                    }
                }
                Long lastSyncMillis = Long.valueOf(prodModsummaryJSON.getJSONObject(product).get("syncStartTime").toString());
                String lastSyncDate = ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), lastSyncMillis, "NA");
                modJSON.put("LastSync", lastSyncDate);
                String nextSyncDate = "NA";
                String status = "Disabled";
                String message = "Disabled";
                String badge = "danger";
                Long nextSyncmillis = IntegrationHandler.getNextSyncTime(product + "_" + modules[i]);
                if (nextSyncmillis != null) {
                    nextSyncDate = ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), nextSyncmillis, nextSyncDate);
                    status = "Enabled";
                    message = "Enabled";
                    badge = "success";
                }
                if (lastSyncDate != "NA") {
                    if (syncFail) {
                        modJSON.put("syncFail", "true");
                        modJSON.put("syncmessage", "failure");
                        modJSON.put("syncbadge", "danger");
                        modJSON.put("infoMessage", "LastSync Failed");
                    } else {
                        modJSON.put("syncFail", "false");
                        modJSON.put("syncmessage", "success");
                        modJSON.put("syncbadge", "success");
                        modJSON.put("infoMessage", "LastSync Success");
                    }
                } else {
                    modJSON.put("syncFail", "false");
                    modJSON.put("syncmessage", "");
                    modJSON.put("syncbadge", "");
                    modJSON.put("infoMessage", "");
                }

                modJSON.put("NextSync", nextSyncDate);
                modJSON.put("Status", status);
                modJSON.put("message", message);
                modJSON.put("badge", badge);
                modArray.put(modJSON);
            }
        }
        return modArray;
    }

    /**
     * Local field names for the Account or Requester module of the given product; any other module
     * gets an empty set.
     */
    public HashSet getFieldsForModule(String product, String module) throws Exception {
        HashSet fieldSet = new HashSet();
        if (module.equals("Account")) {
            fieldSet = AccountUtil.getInstance().getAccountFields(product);
        } else if (module.equals("Requester")) {
            fieldSet = MSPAPIAdminUtil.getInstance().getRequesterFields(product);
        }
        return fieldSet;
    }

    /**
     * Only Account has custom fields here; they are read with the helpdesk switched to the
     * product's portal. Errors are logged and null is returned, which callers check for and treat
     * like no custom fields.
     */
    protected Vector getAdditionalFieldsForModule(String product, String module) throws Exception {
        Vector addFieldVec = null;
        Long helpDeskId = null;
        switch (module) {
            case "Account":
                try {
                    helpDeskId = MDHThreadLocal.getHelpdesk();
                    MDHThreadLocal.setHelpdeskId(getPortalId(product));
                    addFieldVec = MSPDeskUtil.getInstance().getCustomModuleFieldsForTemplate("Account");
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception when getting additional fields for Account Module", e.getMessage());
                } finally {
                    MDHThreadLocal.setHelpdeskId(helpDeskId);
                }
                break;
            default:
                break;
        }

        return addFieldVec;
    }

    /**
     * Portal id from the product's portal param, defaulting to 1 when the param is absent. An
     * empty or non-numeric value makes parseLong throw NumberFormatException.
     */
    private Long getPortalId(String product) throws Exception {
        String portalId = IntegrationUtil.getInstance().getParam(product, "portal");
        if (portalId == null) {
            portalId = "1";
        }
        return Long.parseLong(portalId);
    }

}
