/*
 * Reads each product's integration.json into a Product, schedules its modules on the scheduler's
 * single background thread, and on each run moves records from one side to the other. A run picks
 * the direction by whether the product's module has a data source: if it has one, records flow
 * from the product to MSP, and otherwise from MSP to the product. Each record goes through
 * sendRecord, which asks the UniqueResponseHandler for a mapped id to choose between add and
 * update, fills the receiver and counts the outcome. After the loop the counts go to the sync
 * history files, and for a tracked, completed run the start time goes to LastSyncTime.properties.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads products from the plugin folder, schedules their modules and runs a sync: the records of
 * one side's data source go to the other side's data receiver, one product being MSP.
 */
public class IntegrationHandler
{
	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
	 */
	private static IntegrationHandler handler = new IntegrationHandler();
	private static Logger logger = Logger.getLogger(IntegrationHandler.class.getName());
	/**
	 * Every sync pairs the given product's module with MSP's module of the same name.
	 */
	private static final String MSP = "MSP";

	private IntegrationHandler() {
	}

	public static IntegrationHandler getInstance() {
		return handler;
	}

	/**
	 * The plugin.dir system property, else "../plugin" from the working directory.
	 */
	public static String getPluginDir() {
		String pluginDir = System.getProperty("plugin.dir");
		if (pluginDir == null) {
			// With plugin.dir unset and the working directory /app/bin, this gives
			// /app/bin/../plugin.
			pluginDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "plugin";
		}
		return pluginDir;
	}

	public Product loadProduct(String productName) throws Exception {
		// Each call reads the file again, so sync works on the current integration.json on every
		// run.
		return loadProduct(new File(IntegrationUtil.getIntegrationFileName(productName)));
	}

	public Product loadProduct(File jsonFile) throws Exception {
		return new Product(new JSONObject(IntegrationUtil.readFileAsString(jsonFile)).getJSONObject("product"));
	}

	public static Long getNextSyncTime(String taskName) {
		return IntegrationScheduler.getNextSyncTime(taskName);
	}

	/**
	 * An enabled module syncs every TimeInterval TimeUnit as task "<product>_<module>"; the task
	 * of a disabled module is cancelled.
	 */
	public void scheduleProduct(final String product, final String module) throws Exception {
		String taskName = product + "_" + module;
		Module mod = loadProduct(product).getModule(module);
		if (mod == null || !mod.isEnabled()) {
			IntegrationScheduler.cancelTask(taskName);
			return;
		}
		// Both TimeInterval and TimeUnit must be present and the interval must parse as a long, or
		// this throws before anything is scheduled.
		long interval = Long.parseLong(mod.getParams().get("TimeInterval").toString());
		String unit = mod.getParams().get("TimeUnit").toString().toUpperCase();
		// Units starting with MIN map to MINUTES, so "Min" or "minutes" both work; any other unit
		// must name a TimeUnit constant once upper-cased, so "hours" gives HOURS but "hour" makes
		// valueOf throw.
		IntegrationScheduler.scheduleTask(taskName, () -> sync(product, module, null), interval,
				unit.startsWith("MIN") ? TimeUnit.MINUTES : TimeUnit.valueOf(unit));
	}

	/**
	 * With now, one run of the module in the background. Dynamic params (null for none) go into
	 * the product module's params for that run and switch off last-modified tracking.
	 */
	public void scheduleProduct(final String product, final String module, boolean now, final HashMap dynamicParams) throws Exception {
		if (!now) {
			scheduleProduct(product, module);
			return;
		}
		// The dynamic params are merged into a freshly loaded module inside sync, so they last for
		// this run only.
		IntegrationScheduler.runNow(() -> sync(product, module, dynamicParams));
	}

	/**
	 * With now, one background run of each registered module of the product in order; otherwise
	 * each of them is scheduled.
	 */
	public void scheduleProduct(final String product, boolean now) throws Exception {
		final String[] modules = IntegrationUtil.getInstance().getRegisteredModules(product);
		if (!now) {
			for (String module : modules) {
				scheduleProduct(product, module);
			}
			return;
		}
		// All modules run one after another inside a single task, and sync catches its own
		// failures, so one failing module does not stop the rest.
		IntegrationScheduler.runNow(() -> {
			for (String module : modules) {
				sync(product, module, null);
			}
		});
	}

	/**
	 * One run of the product's module against MSP's module of the same name. Never throws, so
	 * that a repeating task keeps running.
	 */
	private void sync(String productName, String moduleName, HashMap dynamicParams) {
		logger.log(Level.INFO, "Sync of {0}_{1} started", new Object[] { productName, moduleName });
		try {
			Product product = loadProduct(productName);
			Product msp = loadProduct(MSP);
			Module prodModule = product.getModule(moduleName);
			Module mspModule = msp.getModule(moduleName);
			boolean track = dynamicParams == null;
			if (!track) {
				// Same-named entries in the dynamic params override the module's configured
				// values.
				prodModule.getParams().putAll(dynamicParams);
			}
			// Taken once, so both modules, the history entry and LastSyncTime.properties all carry
			// the same start time.
			long syncStartTime = System.currentTimeMillis();
			Long lastSyncTime = IntegrationUtil.getInstance().getLastSyncTime(product, prodModule);
			// Both modules get the same times because either one may turn out to be the source.
			for (Module module : new Module[] { prodModule, mspModule }) {
				module.setConsiderLastModifiedTime(track);
				module.setSyncStartTime(syncStartTime);
				module.setLastSyncTime(lastSyncTime);
			}

			// The chosen source module needs a DataSource and the destination module a
			// DataReceiver; otherwise getSource or getReceiver returns null and the outer catch
			// logs the run as failed.
			boolean toMSP = prodModule.getSource() != null;
			Product srcProduct = toMSP ? product : msp;
			Product dstProduct = toMSP ? msp : product;
			Module srcModule = toMSP ? prodModule : mspModule;
			Module dstModule = toMSP ? mspModule : prodModule;
			IntegrationContext srcContext = new IntegrationContext(srcProduct, srcModule, dstProduct, dstModule, srcModule.getSource().getParams());
			IntegrationContext dstContext = new IntegrationContext(dstProduct, dstModule, srcProduct, srcModule, dstModule.getReceiver().getParams());
			// The conf folder always belongs to the product being synced, even when MSP is the
			// source.
			String confDir = getPluginDir() + File.separator + productName + File.separator + moduleName + File.separator + "conf" + File.separator;
			new File(confDir).mkdirs();
			// Keys are MSP field names and values are the product's field names; a missing file
			// gives empty Properties, and both contexts share the same objects.
			Properties mappingProps = loadProperties(new File(confDir + moduleName + "_integ.properties"));
			Properties defaultProps = loadProperties(new File(confDir + "availablefields.properties"));
			for (IntegrationContext context : new IntegrationContext[] { srcContext, dstContext }) {
				context.setMappingProps(mappingProps);
				context.setDefaultProps(defaultProps);
			}
			// Both classes are loaded by name and need a public constructor that takes only an
			// IntegrationContext.
			DataSource source = (DataSource) newInstance(srcModule.getSource().getClassName(), srcContext);
			DataReceiver receiver = (DataReceiver) newInstance(dstModule.getReceiver().getClassName(), dstContext);
			UniqueResponseHandler responseHandler = new UniqueResponseHandler(srcContext, dstContext);

			// addSuccess, updateSuccess, addFailure, updateFailure
			int[] counts = new int[4];
			// Only an Account run into MSP whose last sync time is negative counts as an initial
			// sync.
			boolean initialSync = toMSP && "Account".equals(moduleName) && lastSyncTime < 0;
			boolean completed = false;
			try {
				source.initialize();
				// getBatch is called at least once, and hasMoreRecords is checked after each
				// batch.
				do {
					RecordHolder batch = source.getBatch();
					while (batch.hasNext()) {
						sendRecord(batch.next(), receiver, responseHandler, srcContext, dstContext, mappingProps, initialSync, counts);
					}
				} while (source.hasMoreRecords());
				completed = true;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Sync of " + productName + "_" + moduleName + " stopped", e);
			} finally {
				// If cleanUp itself throws, the outer catch gets the exception and no history is
				// written.
				source.cleanUp();
			}
			writeHistory(productName, moduleName, syncStartTime, counts, toMSP);
			if (track && completed) {
				saveStartTime(productName, moduleName, syncStartTime);
			}
			logger.log(Level.INFO, "Sync of {0}_{1} done: added {2}, updated {3}, add failures {4}, update failures {5}",
					new Object[] { productName, moduleName, counts[0], counts[1], counts[2], counts[3] });
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Sync of " + productName + "_" + moduleName + " failed", e);
		}
	}

	private void sendRecord(Record record, DataReceiver receiver, UniqueResponseHandler responseHandler, IntegrationContext srcContext,
			IntegrationContext dstContext, Properties mappingProps, boolean initialSync, int[] counts) throws Exception {
		// Records already on the initial-sync exclusion list are skipped without being counted.
		if (responseHandler.isExcludedInIntialSync(record)) {
			return;
		}
		String mappedId = responseHandler.getMappedIdForRecord(record);
		// On the first Account run into MSP, unmapped accounts wait for the admin's initial mapping.
		if (initialSync && mappedId == null) {
			responseHandler.addInitialSyncExclusion(record, "Initial exclusion");
			return;
		}
		boolean add = mappedId == null;
		// An add needs canAdd and an update needs canUpdate on the receiving context; a refused
		// operation drops the record uncounted.
		if (add ? !dstContext.canAdd() : !dstContext.canUpdate()) {
			return;
		}
		String operation = add ? IntegrationConstants.ADD : IntegrationConstants.UPDATE;
		try {
			receiver.initialize(operation);
			receiver.setRecord(record);
			// Into MSP, each mapping entry copies the named source field under its MSP name, and
			// empty mappings are skipped; out of MSP, every field of the record passes under its
			// own name.
			if (dstContext.isDefaultProduct()) {
				for (String mspField : mappingProps.stringPropertyNames()) {
					String value = record.getValue(mappingProps.getProperty(mspField));
					if (value != null) {
						receiver.setFields(mspField, value);
					}
				}
			} else {
				for (String field : record.getMap().keySet()) {
					receiver.setFields(field, record.getValue(field));
				}
			}
			if (!add) {
				// Set last, so in a receiver that keeps fields in a map, such as RestJsonReceiver,
				// the mapped id overrides any same-named field copied above.
				receiver.setFields((String) dstContext.getParams(IntegrationContext.DEFAULT).get("primaryKeyID"), mappedId);
			}
			Record response = receiver.send();
			responseHandler.handleResponse(record, response, operation);
			counts[add ? 0 : 1]++;
		} catch (Exception e) {
			logger.log(Level.WARNING, operation + " failed for " + record, e);
			responseHandler.addException(record, e.getMessage());
			counts[add ? 2 : 3]++;
		}
	}

	private Object newInstance(String className, IntegrationContext context) throws Exception {
		return Class.forName(className).getConstructor(IntegrationContext.class).newInstance(context);
	}

	/**
	 * syncHistory/<P>_<M>.json holds the last run, <P>_<M>_syncHistory.json all runs, newest
	 * first. The counts stand under the receiving side.
	 */
	private void writeHistory(String productName, String moduleName, long syncStartTime, int[] counts, boolean toMSP) throws Exception {
		File dir = new File(getPluginDir() + File.separator + productName + File.separator + moduleName + File.separator + "syncHistory");
		dir.mkdirs();
		JSONObject entry = new JSONObject();
		// The counts go under the receiving side and the other side gets zeros; a run into MSP
		// with 3 adds writes addSuccess 3 under MSP and 0 under the product.
		entry.put(productName, getSummary(syncStartTime, toMSP ? new int[4] : counts));
		entry.put(MSP, getSummary(syncStartTime, toMSP ? counts : new int[4]));
		writeFile(new File(dir, productName + "_" + moduleName + ".json"), entry.toString());

		File historyFile = new File(dir, productName + "_" + moduleName + "_syncHistory.json");
		// The new entry goes first, followed by every older entry in its stored order, so the file
		// grows by one entry per run.
		JSONArray history = new JSONArray().put(entry);
		if (historyFile.exists()) {
			JSONArray older = new JSONObject(IntegrationUtil.readFileAsString(historyFile)).getJSONArray("syncHistory");
			for (int i = 0; i < older.length(); i++) {
				history.put(older.get(i));
			}
		}
		writeFile(historyFile, new JSONObject().put("syncHistory", history).toString());
	}

	private JSONObject getSummary(long syncStartTime, int[] counts) throws Exception {
		JSONObject summary = new JSONObject();
		summary.put("syncStartTime", syncStartTime);
		summary.put("addSuccess", counts[0]);
		summary.put("updateSuccess", counts[1]);
		summary.put("addFailure", counts[2]);
		summary.put("updateFailure", counts[3]);
		// The run never deletes anything, so deleteFailure is always 0.
		summary.put("deleteFailure", 0);
		return summary;
	}

	private void saveStartTime(String productName, String moduleName, long syncStartTime) throws IOException {
		File file = new File(getPluginDir() + File.separator + productName + File.separator + "LastSyncTime.properties");
		// The existing keys are loaded first, so that store keeps the start times of the product's
		// other modules.
		Properties props = loadProperties(file);
		props.setProperty(moduleName + "_" + IntegrationConstants.STARTTIME, String.valueOf(syncStartTime));
		try (FileOutputStream out = new FileOutputStream(file)) {
			props.store(out, "Start time of the last sync per module");
		}
	}

	/**
	 * A missing file yields empty Properties, which gives first runs and absent mapping files
	 * empty settings.
	 */
	private static Properties loadProperties(File file) throws IOException {
		Properties props = new Properties();
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	private static void writeFile(File file, String content) throws IOException {
		// false overwrites the file; the text is written in the platform's default charset.
		try (FileWriter out = new FileWriter(file, false)) {
			out.write(content);
		}
	}
}
