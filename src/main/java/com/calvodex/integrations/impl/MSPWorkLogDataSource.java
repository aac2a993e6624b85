/*
 * Collects worklog charges from the help desk database, one account per batch, and turns them into
 * records that each carry an account id and a JSON array of worklog entries. initialize fills the
 * account list, either with every account integrated with the product or with the single accountid
 * parameter; hasMoreRecords and getBatch then walk that list through accCounter. Each getBatch
 * reloads a per-module properties file, works out the time window, queries the enabled modules
 * (requests, problems, changes, projects), merges their results and passes them to
 * convertToRecords. convertToRecords relies on getDescription, getQuantity and the worklog type
 * map. Errors raised while querying or converting are written to IntegrationsInvoiceMapping rather
 * than thrown.
 */
package com.calvodex.integrations.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.integrations.DataSource;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.RecordHolder;
import com.calvodex.mspdesk.integ.IntegLogger;
import com.calvodex.mspdesk.integ.IntegrationUtil;
import com.calvodex.mspdesk.integ.qb.util.QBModuleConfigUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supplies records only through hasMoreRecords and getBatch, and initialize must run first because
 * it creates the account list that both of them index.
 */
public class MSPWorkLogDataSource implements DataSource {

    /**
     * Gives access to the integrated module's params, the sync times, and the product and module
     * names that build the configuration file path.
     */
    private IntegrationContext context = null;
    /**
     * Replaced with a fresh holder at the start of every getBatch, so each batch returns only the
     * records for that call's account.
     */
    private RecordHolder outputRecordHolder = null;
    /**
     * Static, so a dateformat value read by one instance's getBatch replaces the pattern that
     * every instance then uses in toDateString.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static Logger logger = Logger.getLogger(MSPWorkLogDataSource.class.getName());

    /**
     * Root folder that getBatch uses to locate the per-module configuration file.
     */
    private String pluginDir = IntegrationHandler.getPluginDir();
    /**
     * Reset and re-read on every getBatch; "minutes" makes getQuantity return whole minutes, and
     * any other value returns decimal hours.
     */
    private String quantityConfig = null;
    /**
     * Description template holding ${...} placeholders, which getDescription fills in separately
     * for each charge.
     */
    private String description = null;
    private Properties config;

    /**
     * Set to true only by loadAccounts when more than one account is found, and cleared by
     * hasMoreRecords once accCounter moves past the last index.
     */
    private boolean hasMoreRecords = false;
    /**
     * Account ids processed in list order, one per getBatch call.
     */
    private ArrayList<Long> accounts = null;
    /**
     * Index of the next account to process; getBatch advances it even when the batch fails.
     */
    private int accCounter = 0;

    public MSPWorkLogDataSource(IntegrationContext context) {
        this.context = context;
    }

    @Override
    public void initialize() throws Exception {
        // A new list on each call, so calling initialize again starts over with no accounts left
        // from an earlier run.
        this.accounts = new ArrayList<>();

        // In last-modified mode every integrated account is synced; otherwise only the account
        // named in params is, and params must then contain accountid or toString throws.
        if (this.context.getIntegratedModule().getConsiderLastModifiedTime()) {
            loadAccounts();
        } else {
            HashMap params = this.context.getIntegratedModule().getParams();
            this.accounts.add(Long.valueOf(params.get("accountid").toString()));
        }
    }

    @Override
    public String sendRequest() throws Exception {
        // Returns null; this source produces its records through getBatch only.
        return null;
    }

    @Override
    public String getRawDataAsString() throws Exception {
        return null;
    }

    @Override
    public RecordHolder process(String data) throws Exception {
        return null;
    }

    @Override
    public void cleanUp() throws Exception {

    }

    @Override
    public boolean hasMoreRecords() {
        // Example: with three accounts, the flag drops to false once accCounter reaches 3, that
        // is, after the third getBatch has run.
        if (accCounter > accounts.size() - 1) {
            hasMoreRecords = false;
        }
        return hasMoreRecords;
    }

    @Override
    public RecordHolder getBatch() throws Exception {
        // Each call processes the single account at accCounter, and the caller must check
        // hasMoreRecords first or get throws for an index past the end.
        logger.log(Level.INFO, "###########getBatch()::: accCounter: " + accCounter + " AccSize: " + accounts.size());
        outputRecordHolder = new RecordHolder();
        boolean isProblemEnabled = false;
        boolean isChangeEnabled = false;
        boolean isRequestEnabled = false;
        boolean isProjectEnabled = false;
        // Cleared first so that settings from the previous account's batch never carry over when
        // the new file leaves them out.
        quantityConfig = null;
        description = null;

        // The path has the form pluginDir/product/module/conf/, and the file read is
        // <module>_configurations.properties in that folder.
        String filePath = this.pluginDir + File.separator + this.context.getIntegratedProductName() + File.separator + this.context.getModuleName() + File.separator + "conf" + File.separator;
        String fileName = filePath + this.context.getModuleName() + "_configurations.properties";

        File file = new File(fileName);
        config = new Properties();

        // If the file is missing, config stays empty and every property below falls back to its
        // default.
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                config.load(in);
            }
        }

        // Defaults to true when the property is absent; when true, the request query also pulls
        // rows from AddRequestCharges.
        boolean includeRequestAdditionalCharges = config.getProperty("includeRequestAdditionalCharges") == null ? true : Boolean.parseBoolean(config.getProperty("includeRequestAdditionalCharges"));

        if (config.getProperty("dateformat") != null) {
            dateFormat = new SimpleDateFormat(config.getProperty("dateformat"));
        }
        String defaultWorklogType = config.getProperty("worklogType");

        // Module names separated by underscores; for example "requests_changes" enables only the
        // request and change queries, unknown names are ignored, and with no value no query runs.
        String modules = config.getProperty("modules");

        if (modules != null) {
            String[] modulesArr = modules.split("_");

            for (String module : modulesArr) {
                if ("requests".equals(module)) {
                    isRequestEnabled = true;
                } else if ("problems".equals(module)) {
                    isProblemEnabled = true;
                } else if ("changes".equals(module)) {
                    isChangeEnabled = true;
                } else if ("projects".equals(module)) {
                    isProjectEnabled = true;
                }
            }
        }

        // An empty template leaves every worklog description empty, since getDescription finds no
        // placeholders to replace.
        description = config.getProperty("worklogDescription", "");
        quantityConfig = config.getProperty("worklogTime", "minutes");

        // Must run before convertToRecords, because that method reads worklogTypes to fill
        // WorkLogType.
        loadWorklogTypes(defaultWorklogType);

        Long accId = this.accounts.get(accCounter);

        // Both bounds are epoch milliseconds, taken either from the module's sync times or from
        // explicit params, depending on the mode.
        Long from = getFromTime();
        Long to = getToTime();

        // This check sits outside the try block, so the exception reaches the caller and
        // accCounter is not advanced.
        if (from > to) {
            logger.log(Level.INFO, "worklog sync Start time is greater than current sync time Hence not proceeding further. lastSyncTime : {0}, current sync StartTime : {1}", new Object[]{from, to});
            throw new Exception("worklog sync Start time is greater than current sync time Hence not proceeding further.");
        }

        try {
            // The base criteria limit results to the current account through AccountSiteMapping,
            // and every module query ANDs it into its own criteria.
            Criteria criteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accId, 0);
            // parseBoolean of an absent property is false, so by default charges are selected by
            // their own creation time in the window.
            boolean pushWKLogsForClosedEntityOnly = Boolean.parseBoolean(config.getProperty("pushClosedWorklogs"));
            Long closedStatusId = null;

            // In the default mode the window applies to ChargesTable.CREATEDTIME; in closed-only
            // mode it applies instead to the entity's close or completion time, so charges of any
            // age on an entity closed in the window are picked up.
            if (!pushWKLogsForClosedEntityOnly) {
                criteria = criteria.and(new Criteria(Column.getColumn("ChargesTable", "CREATEDTIME"), from, 4));
                criteria = criteria.and(new Criteria(Column.getColumn("ChargesTable", "CREATEDTIME"), to, 7));
            } else {
                closedStatusId = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            }

            // Built here but applied only after all module results are merged, since the merged
            // rows would not otherwise be in a single CREATEDTIME order.
            SortColumn sortColumn = new SortColumn("ChargesTable", "CREATEDTIME", true);

            logger.log(Level.FINE, "###########QUERY Criteria:::" + criteria);

            DataObject requestDO = null;
            DataObject problemDO = null;
            DataObject changeDO = null;
            DataObject projectDO = null;

            logger.log(Level.INFO, "###########QUERY");

            if (isRequestEnabled) {
                SelectQueryImpl requestQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
                // The join chain ChargesTable, WorkOrderToCharge, WorkOrder, AccountSiteMapping
                // lets convertToRecords walk from a charge row to its request and its account.
                requestQuery.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 2));
                requestQuery.addJoin(new Join("WorkOrderToCharge", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
                requestQuery.addJoin(new Join("WorkOrder", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
                Criteria reqCrit = null;

                if (pushWKLogsForClosedEntityOnly) {
                    // The WorkOrderStates join is added only in closed-only mode, because that is
                    // the only case that needs the request status.
                    requestQuery.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
                    reqCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), closedStatusId, 0);
                    reqCrit = reqCrit.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), from, 4));
                    reqCrit = reqCrit.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), to, 7));
                    reqCrit = reqCrit.and(criteria);
                } else {
                    reqCrit = criteria;
                }

                requestQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));
                requestQuery.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
                requestQuery.addSelectColumn(Column.getColumn("WorkOrder", "*"));
                requestQuery.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
                if (includeRequestAdditionalCharges) {
                    // This join uses a different join type from the others, and convertToRecords
                    // handles a charge that has no AddRequestCharges row.
                    requestQuery.addJoin(new Join("ChargesTable", "AddRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, 1));
                    requestQuery.addSelectColumn(Column.getColumn("AddRequestCharges", "*"));
                }

                requestQuery.setCriteria(reqCrit);
                requestDO = DataAccessUtil.getInstance().get(requestQuery);
            }

            if (isProblemEnabled) {
                SelectQueryImpl problemQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
                problemQuery.addJoin(new Join("ChargesTable", "ProblemToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 2));
                problemQuery.addJoin(new Join("ProblemToCharge", "Problem", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 2));
                problemQuery.addJoin(new Join("Problem", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
                problemQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));
                problemQuery.addSelectColumn(Column.getColumn("ProblemToCharge", "*"));
                problemQuery.addSelectColumn(Column.getColumn("Problem", "*"));
                problemQuery.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
                Criteria probCrit = null;

                if (pushWKLogsForClosedEntityOnly) {
                    probCrit = new Criteria(Column.getColumn("Problem", "STATUSID"), closedStatusId, 0);
                    probCrit = probCrit.and(new Criteria(Column.getColumn("Problem", "CLOSEDTIME"), from, 4));
                    probCrit = probCrit.and(new Criteria(Column.getColumn("Problem", "CLOSEDTIME"), to, 7));
                    probCrit = probCrit.and(criteria);
                } else {
                    probCrit = criteria;
                }

                problemQuery.setCriteria(probCrit);
                problemDO = DataAccessUtil.getInstance().get(problemQuery);

                // The first enabled module's DataObject becomes the base and later results are
                // merged into it; the same pattern repeats for changes and projects.
                if (requestDO != null) {
                    requestDO.merge(problemDO);
                } else {
                    requestDO = problemDO;
                }
            }

            if (isChangeEnabled) {
                SelectQueryImpl changeQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
                changeQuery.addJoin(new Join("ChargesTable", "ChangeToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 2));
                changeQuery.addJoin(new Join("ChangeToCharge", "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 2));
                changeQuery.addJoin(new Join("ChangeDetails", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
                changeQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));
                changeQuery.addSelectColumn(Column.getColumn("ChangeToCharge", "*"));
                changeQuery.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
                changeQuery.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
                Criteria changeCrit = null;
                if (pushWKLogsForClosedEntityOnly) {
                    // A change counts as closed when its workflow status is "Completed" in the
                    // "Close" stage, rather than the help desk "Closed" status used for requests
                    // and problems.
                    Long changeStatusId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
                    changeCrit = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), changeStatusId, 0);
                    changeCrit = changeCrit.and(new Criteria(Column.getColumn("ChangeDetails", "COMPLETEDTIME"), from, 4));
                    changeCrit = changeCrit.and(new Criteria(Column.getColumn("ChangeDetails", "COMPLETEDTIME"), to, 7));
                    changeCrit = changeCrit.and(criteria);
                } else {
                    changeCrit = criteria;
                }

                changeQuery.setCriteria(changeCrit);
                changeDO = DataAccessUtil.getInstance().get(changeQuery);
                if (requestDO != null) {
                    requestDO.merge(changeDO);
                } else {
                    requestDO = changeDO;
                }
            }
            if (isProjectEnabled) {
                SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
                projectQuery.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 2));
                projectQuery.addJoin(new Join("TaskToCharge", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, 2));
                projectQuery.addJoin(new Join("TaskToProjects", "ProjectDetails", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 2));
                projectQuery.addJoin(new Join("ProjectDetails", "ProjectAccMapping", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 2));
                // Projects reach the account through ProjectAccMapping on ACCOUNTID, while the
                // other modules go through SITEID.
                projectQuery.addJoin(new Join("ProjectAccMapping", "AccountSiteMapping", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, 2));
                projectQuery.addSelectColumn(Column.getColumn("ChargesTable", "*"));
                projectQuery.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
                projectQuery.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
                projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
                projectQuery.addSelectColumn(Column.getColumn("ProjectAccMapping", "*"));
                projectQuery.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
                Criteria projectCrit = null;
                if (pushWKLogsForClosedEntityOnly) {
                    Long projectStatusId = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
                    projectCrit = new Criteria(Column.getColumn("ProjectDetails", "STATUSID"), projectStatusId, 0);
                    projectCrit = projectCrit.and(new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"), from, 4));
                    projectCrit = projectCrit.and(new Criteria(Column.getColumn("ProjectDetails", "ACTUALENDTIME"), to, 7));
                    projectCrit = projectCrit.and(criteria);
                } else {
                    projectCrit = criteria;
                }

                projectQuery.setCriteria(projectCrit);
                projectDO = DataAccessUtil.getInstance().get(projectQuery);
                if (requestDO != null) {
                    requestDO.merge(projectDO);
                } else {
                    requestDO = projectDO;
                }
            }

            logger.log(Level.FINE, "The Final DO is {0}", requestDO);

            // Rows are sorted after the merge so that charges from all modules come out in
            // CREATEDTIME order. With no module enabled there are none.
            if (requestDO != null) {
                requestDO.sortRows("ChargesTable", new SortColumn[]{sortColumn});
                convertToRecords(requestDO);
            }
        } catch (Exception e) {
            // The error is not rethrown, so the batch still returns its holder, which is empty
            // unless convertToRecords had already added records before failing.
            e.printStackTrace();

            // Without a mappingid a new failure row is inserted for this account and window; with
            // one, the existing mapping row is marked Failure.
            Object mappingid = this.context.getIntegratedModule().getParams().get("mappingid");
            logger.log(Level.INFO, "mappingid is " + mappingid);
            if (mappingid == null) {
                setInvoiceDetailsinDB(context.getIntegratedProductName(), accId, null, null, from, to, System.currentTimeMillis(), "Failure : " + e.getMessage());
            } else {
                updateStatus(mappingid, null, null, false);
            }
        }

        // Advancing here, after the catch, means a failed account is skipped rather than retried
        // on the next call.
        accCounter++;

        return outputRecordHolder;
    }

    /**
     * Groups the charge rows by account id, builds one or two JSON entries per charge, and adds
     * one record per account to outputRecordHolder.
     */
    private void convertToRecords(DataObject requestDO) throws Exception {
        JSONArray worklogDetailsArray = new JSONArray();
        // Within an account, entries follow the sorted row order, but records are added in HashMap
        // key order, not in time order.
        HashMap<Long, JSONArray> accountDetailsMap = new HashMap<>();

        Iterator rows = requestDO.getRows("ChargesTable");
        Row chargesRow = null;
        Row workorderRow = null;
        Row changeRow = null;
        Row problemRow = null;
        Row projectRow = null;
        Row accountRow = null;
        String module = null;
        Long moduleId = null;
        String moduleTitle = null;

        logger.log(Level.INFO, "ROW::::::::::::::::::");

        while (rows.hasNext()) {
            chargesRow = (Row)rows.next();
            // Each charge is linked to its owner by trying link tables in turn: request, then
            // problem, then change, then project, and the first match wins.
            Row workorderToChargeRow = requestDO.getRow("WorkOrderToCharge", chargesRow);

            if (workorderToChargeRow != null) {
                workorderRow = requestDO.getRow("WorkOrder", workorderToChargeRow);
                accountRow = requestDO.getRow("AccountSiteMapping", workorderRow);
                module = "Request";
                moduleId = (Long)workorderRow.get("WORKORDERID");
                moduleTitle = (String)workorderRow.get("TITLE");
            } else {
                Row problemToChargeRow = requestDO.getRow("ProblemToCharge", chargesRow);

                if (problemToChargeRow != null) {
                    problemRow = requestDO.getRow("Problem", problemToChargeRow);
                    accountRow = requestDO.getRow("AccountSiteMapping", problemRow);
                    module = "Problem";
                    moduleId = (Long)problemRow.get("PROBLEMID");
                    moduleTitle = (String)problemRow.get("TITLE");
                } else {
                    Row changeToChargeRow = requestDO.getRow("ChangeToCharge", chargesRow);

                    if (changeToChargeRow != null) {
                        changeRow = requestDO.getRow("ChangeDetails", changeToChargeRow);
                        accountRow = requestDO.getRow("AccountSiteMapping", changeRow);
                        module = "Change";
                        moduleId = (Long)changeRow.get("CHANGEID");
                        moduleTitle = (String)changeRow.get("TITLE");
                    } else {
                        Row taskToChargeRow = requestDO.getRow("TaskToCharge", chargesRow);
                        // getRow is passed taskToChargeRow here without a null check; the project
                        // branch is entered only when the TaskToProjects row is found.
                        Row projectToTaskRow = requestDO.getRow("TaskToProjects", taskToChargeRow);

                        if (projectToTaskRow != null) {
                            projectRow = requestDO.getRow("ProjectDetails", projectToTaskRow);
                            Row projectAccountRow = requestDO.getRow("ProjectAccMapping", projectRow);
                            accountRow = requestDO.getRow("AccountSiteMapping", projectAccountRow);
                            module = "Project";
                            moduleId = (Long)projectRow.get("PROJECTID");
                            moduleTitle = (String)projectRow.get("TITLE");
                        }
                    }
                }
            }

            // Charges of one account are collected into the same array by looking up the array
            // already stored for that account id.
            Long accountId = (Long)accountRow.get("ACCOUNTID");

            if (accountDetailsMap.containsKey(accountId)) {
                worklogDetailsArray = accountDetailsMap.get(accountId);
            } else {
                worklogDetailsArray = new JSONArray();
            }

            JSONObject worklogJSON = new JSONObject();

            Long worklogId = (Long)chargesRow.get("CHARGEID");
            Long worklogTypeId = (Long)chargesRow.get("WORKLOGTYPEID");
            // A charge with no type of its own falls back to the id of the configured worklogType
            // name, found through the reverse name-to-id map.
            if (worklogTypeId == null) {
                worklogTypeId = (Long) MSPWorklogUtil.getInstance().getAllWorkLogTypesRevMap().get(this.config.getProperty("worklogType"));
            }
            String description = getDescription(module, moduleId, moduleTitle, chargesRow);

            worklogJSON.put("WorkLogId", worklogId);
            worklogJSON.put("WorkLogDescription", description);
            // TIMESPENT is unboxed into getQuantity's long parameter, so this row is expected to
            // always carry a value.
            worklogJSON.put("Quantity", getQuantity((Long)chargesRow.get("TIMESPENT")));
            worklogJSON.put("WorkLogTypeId", worklogTypeId);
            // This looks up the raw WORKLOGTYPEID, not the fallback id, so a charge with no type
            // gets the default name stored under the null key by loadWorklogTypes.
            worklogJSON.put("WorkLogType", worklogTypes.get(chargesRow.get("WORKLOGTYPEID")));

            // TotalCharge is sent only when useMSPTotalCharge is set to true; by default it is
            // left out.
            if (Boolean.parseBoolean(config.getProperty("useMSPTotalCharge"))) {
                worklogJSON.put("TotalCharge", chargesRow.get("TOTAL_CHARGE"));
            }

            worklogDetailsArray.put(worklogJSON);

            logger.info("includeAdd " + !Boolean.parseBoolean(config.getProperty("ignoreAdditionalCharges")));

            // Additional charges are included unless ignoreAdditionalCharges is set to true,
            // because parseBoolean of an absent value is false.
            if (!Boolean.parseBoolean(config.getProperty("ignoreAdditionalCharges"))) {
                Row additionalChargesRow = requestDO.getRow("AddRequestCharges", chargesRow);

                if (additionalChargesRow != null) {
                    // The extra entry shares WorkLogId and description with its base charge but
                    // takes Quantity and Price from AddRequestCharges and uses that row's
                    // DESCRIPTION as the type.
                    worklogJSON = new JSONObject();
                    worklogJSON.put("WorkLogId", worklogId);
                    worklogJSON.put("WorkLogDescription", description);
                    worklogJSON.put("Quantity", additionalChargesRow.get("QUANTITY"));
                    worklogJSON.put("Price", additionalChargesRow.get("PRICE"));
                    worklogJSON.put("WorkLogType", additionalChargesRow.get("DESCRIPTION"));
                    worklogDetailsArray.put(worklogJSON);
                }
            }

            accountDetailsMap.put(accountId, worklogDetailsArray);
        }

        Iterator iter = accountDetailsMap.keySet().iterator();

        while (iter.hasNext()) {
            Long key = (Long)iter.next();
            JSONArray detailsArray = accountDetailsMap.get(key);
            RecordImpl rec = new RecordImpl();
            // Both values are stored as strings: the account id is concatenated with "" and the
            // array is serialized to JSON text.
            rec.put("AccountId", key + "");
            rec.put("WorkLogDetails", detailsArray.toString());
            this.outputRecordHolder.add(rec);
        }

        logger.log(Level.INFO, accountDetailsMap.toString());
        logger.log(Level.INFO, "outputRecordHolder###########################");
        logger.log(Level.INFO, this.outputRecordHolder.toString());
    }

    /**
     * Returns the window start: the module's last sync time in last-modified mode, or the
     * syncstarttime param otherwise.
     */
    private Long getFromTime() throws Exception {
        Long from;

        if (this.context.getIntegratedModule().getConsiderLastModifiedTime()) {
            Long lastSyncTime = this.context.getModule().getLastSyncTime();
            // A negative last sync time is treated as never synced, so the start is read from the
            // syncStartTime property in yyyy-MM-dd form.
            if (lastSyncTime < 0L) {
                String lastSyncTimeStr = this.config.getProperty("syncStartTime");

                if ((lastSyncTimeStr == null) || ("".equals(lastSyncTimeStr))) {
                    throw new Exception("worklog sync Start time is not specified in configuration.");
                }

                // Parsing only a date gives midnight of that day in the JVM's default time zone;
                // for example, "2020-01-15" yields the first millisecond of that day.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(lastSyncTimeStr);
                lastSyncTime = date.getTime();
            }
            from = lastSyncTime;
        } else {
            HashMap params = this.context.getIntegratedModule().getParams();
            // The param must hold epoch milliseconds as text, or Long.valueOf throws.
            from = Long.valueOf(params.get("syncstarttime").toString());
        }

        logger.log(Level.INFO, "lastsync time considered is " + from);

        return from;
    }

    /**
     * Returns the window end: the current sync's start time in last-modified mode, or the
     * syncendtime param otherwise.
     */
    private Long getToTime() {
        Long to;

        if (this.context.getIntegratedModule().getConsiderLastModifiedTime()) {
            to = this.context.getModule().getSyncStartTime();
        } else {
            HashMap params = this.context.getIntegratedModule().getParams();
            to = Long.valueOf(params.get("syncendtime").toString());
        }

        return to;
    }

    /**
     * Fills each placeholder found in the description template with values from the charge row and
     * the owning entity, and returns the finished text.
     */
    private String getDescription(String module, Long moduleId, String moduleTitle, Row chargesRow) {
        String desc = this.description;

        if (desc.contains("${WorklogStartTime}")) {
            // Pattern.quote makes the $ and braces match literally, so replaceAll replaces every
            // copy of the placeholder.
            desc = desc.replaceAll(Pattern.quote("${WorklogStartTime}"), toDateString(String.valueOf(chargesRow.get("TS_STARTTIME"))));
        }

        if (desc.contains("${WorklogEndTime}")) {
            desc = desc.replaceAll(Pattern.quote("${WorklogEndTime}"), toDateString(String.valueOf(chargesRow.get("TS_ENDTIME"))));
        }

        if (desc.contains("${WorklogCreationTime}")) {
            desc = desc.replaceAll(Pattern.quote("${WorklogCreationTime}"), toDateString(String.valueOf(chargesRow.get("CREATEDTIME"))));
        }

        if (desc.contains("${WorklogTimeTaken}")) {
            Long timespent = (Long)chargesRow.get("TIMESPENT");
            // Example: a TIMESPENT of 5400000 ms gives 1 hour and 90 % 60 = 30 minutes, producing
            // "1 hours :30 mins".
            int hours = (int)(timespent / 3600000L);
            int mins = (int)(timespent / 60000L % 60L);
            desc = desc.replaceAll(Pattern.quote("${WorklogTimeTaken}"), hours + " hours :" + mins + " mins");
        }

        if (desc.contains("${ModuleName}")) {
            desc = desc.replaceAll(Pattern.quote("${ModuleName}"), module);
        }

        if (desc.contains("${ModuleId}")) {
            desc = desc.replaceAll(Pattern.quote("${ModuleId}"), moduleId + "");
        }

        if (desc.contains("${ModuleTitle}")) {
            desc = desc.replace("${ModuleTitle}", moduleTitle);
        }

        // The worklog's own text is substituted last, so any placeholder-like text inside it is
        // never expanded.
        if (desc.contains("${WorklogDescription}")) {
            String worklogDescription = (String)chargesRow.get("DESCRIPTION");

            if (worklogDescription == null) {
                worklogDescription = "";
            } else {
                try {
                    // If HTML stripping fails, the original HTML text is kept and used as it is.
                    worklogDescription = HtmlParser.getInstance().getPlainTextFromHtml(worklogDescription);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while stripping html tags from description");
                }
                // desc still contains the 21-character placeholder at this point, so with one
                // placeholder the result is trimmed to 4018 - 21 + 3 = ... exactly 4000
                // characters, including the "...".
                if (worklogDescription.length() + desc.length() > 4021) {
                    IntegLogger.log(IntegrationUtil.IntegrationSoftware.QuickBooks, 1, " Going to Trim description : " + worklogDescription);
                    worklogDescription = worklogDescription.substring(0, 4018 - desc.length()) + "...";
                }
            }
            desc = desc.replace("${WorklogDescription}", worklogDescription);
        }

        return desc;
    }

    /**
     * Maps worklog type ids to type names for WorkLogType, and also holds a null key for charges
     * that have no type.
     */
    private HashMap worklogTypes = null;

    private void loadWorklogTypes(String defaultType) throws Exception {
        this.worklogTypes = new HashMap();
        // The null key is written before putAll, so an entry from the loaded map would replace the
        // default.
        this.worklogTypes.put(null, defaultType);
        this.worklogTypes.putAll(QBModuleConfigUtil.getInstance().getWorklogTypes());
    }

    /**
     * Converts milliseconds into the configured quantity unit.
     */
    private double getQuantity(long timespent) {
        if ("minutes".equals(quantityConfig)) {
            // Uses long division before the value is widened to double, so 5400000 ms gives 90 and
            // 89999 ms gives 1.
            return timespent / 60000L;
        }
        // Example: 5400000 ms gives 1 hour and 30 minutes, so 1 + 0.5 = 1.5; 20 minutes would give
        // 0.33333 after formatting to five decimal places.
        int hours = (int)timespent / 3600000;
        int mins = (int)(timespent / 60000L % 60L);
        double minFraction = mins / 60.0D;
        // The US locale gives '.' as the decimal separator, which Double.parseDouble accepts when it
        // parses the formatted text back.
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(5);
        return Double.parseDouble(format.format(hours + minFraction));
    }

    private String toDateString(String date) {
        // String.valueOf turns a null column value into "null", so empty times come out as an
        // empty string instead of a parse error.
        if ("null".equals(date)) {
            return "";
        }
        return dateFormat.format(new Date(Long.parseLong(date)));
    }

    /**
     * Returns the placeholders that getDescription understands, paired with localized labels; the
     * LinkedHashMap keeps them in the order shown, with an empty-key "select" entry first.
     */
    public static Map<String, String> getWorklogDescriptionVariables(SDResourceBundle bnd) {
        LinkedHashMap<String, String> returnValue = new LinkedHashMap<>();
        returnValue.put("", "-- " + bnd.getString("sdp.common.select") + " --");
        returnValue.put("${WorklogDescription}", bnd.getString("sdp.msp.integ.qb.worklog.description"));
        returnValue.put("${WorklogStartTime}", bnd.getString("sdp.msp.integ.qb.worklog.startTime"));
        returnValue.put("${WorklogEndTime}", bnd.getString("sdp.msp.integ.qb.worklog.endTime"));
        returnValue.put("${WorklogTimeTaken}", bnd.getString("sdp.msp.integ.qb.worklog.timeTaken"));
        returnValue.put("${WorklogCreationTime}", bnd.getString("sdp.msp.integ.qb.worklog.creationTime"));
        returnValue.put("${ModuleName}", bnd.getString("sdp.reports.tasks.module"));
        returnValue.put("${ModuleId}", bnd.getString("sdp.msp.integ.qb.worklog.moduleId"));
        returnValue.put("${ModuleTitle}", bnd.getString("sdp.msp.integ.qb.worklog.moduleTitle"));
        return returnValue;
    }

    /**
     * Adds the keys of the account map for the integrated product; the order of the list follows
     * that map's key iteration.
     */
    private void loadAccounts() throws Exception {
        logger.info(this.context.getIntegratedProductName());
        HashMap<Long, String> accMap = AccountUtil.getInstance().getIntegratedAccounts(this.context.getIntegratedProductName());
        logger.log(Level.FINE, "accMapProps::: {0}", accMap);
        this.accounts.addAll(accMap.keySet());
        if (this.accounts.size() > 1) {
            this.hasMoreRecords = true;
        }
    }

    /**
     * Static, so it can record a sync result with no instance; it inserts one
     * IntegrationsInvoiceMapping row, and SYNCTIME is taken from the clock at insert time.
     */
    public static void setInvoiceDetailsinDB(String prodName, Long accId, String invoiceID, String invoiceName, Long startTime, Long endTime, Long syncTime, String statusString) throws Exception {
        logger.log(Level.INFO, "Adding invoice export info {0}", new String[]{statusString});
        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        Row r = new Row("IntegrationsInvoiceMapping");
        r.set("PRODUCTNAME", prodName);
        r.set("ACCOUNTID", accId);
        r.set("INVOICEID", invoiceID);
        r.set("INVOICENAME", invoiceName);
        r.set("SYNCPERIODSTARTTIME", startTime);
        r.set("SYNCPERIODENDTIME", endTime);
        r.set("SYNCTIME", System.currentTimeMillis());
        // The status is cut to its first 500 characters; for example, a 620-character failure
        // message is stored as its first 500.
        r.set("SYNCSTATUS", statusString.substring(0, Math.min(statusString.length(), 500)));
        dObj.addRow(r);
        ResourcesUtil.getInstance().add(dObj);
    }

    /**
     * Updates the mapping row whose id matches mappingid, which may be a number or numeric text
     * since it is parsed through toString.
     */
    private void updateStatus(Object mappingid, String invoiceid, String invoicename, boolean success) throws RemoteException, DataAccessException, Exception {
        String status = success ? "Success" : "Failure";
        logger.log(Level.INFO, "Updating invoice export info {0}", new String[]{status});
        UpdateQueryImpl uql = new UpdateQueryImpl("IntegrationsInvoiceMapping");
        Criteria cri = new Criteria(Column.getColumn("IntegrationsInvoiceMapping", "MAPPINGID"), Long.valueOf(mappingid.toString()), 0);
        uql.setCriteria(cri);
        uql.setUpdateColumn("SYNCSTATUS", status);
        uql.setUpdateColumn("SYNCTIME", System.currentTimeMillis());
        // Invoice fields are changed only when given, so the failure path in getBatch, which
        // passes nulls, leaves existing invoice values as they are.
        if (invoiceid != null) {
            uql.setUpdateColumn("INVOICEID", invoiceid);
        }
        if (invoicename != null) {
            uql.setUpdateColumn("INVOICENAME", invoicename);
        }
        ResourcesUtil.getInstance().update(uql);
    }
}
