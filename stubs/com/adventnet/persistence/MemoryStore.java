// Stand-in infrastructure for the help desk's database: tables of rows kept in memory,
// loaded at first use from the JSON seed file named by the system property "helpdesk.seed".
package com.adventnet.persistence;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MemoryStore {

    private static final Logger LOGGER = Logger.getLogger(MemoryStore.class.getName());
    private static final Map<String, String> ID_COLUMNS = new ConcurrentHashMap<String, String>();
    private static MemoryStore instance;

    static {
        registerIdColumn("IntegrationsInvoiceMapping", "MAPPINGID");
        registerIdColumn("PasswordInfo", "PASSWORDID");
        registerIdColumn("WorkLogTypeDefinition", "WORKLOGTYPEID");
    }

    private final Map<String, List<Row>> tables = new HashMap<String, List<Row>>();
    private boolean loaded;

    public static synchronized MemoryStore getInstance() {
        if (instance == null) {
            instance = new MemoryStore();
        }
        return instance;
    }

    public static void registerIdColumn(String table, String column) {
        ID_COLUMNS.put(table, column);
    }

    public synchronized List<Row> getRows(String table) {
        load();
        return tables.computeIfAbsent(table, t -> new ArrayList<Row>());
    }

    public synchronized Row addRow(Row row) {
        List<Row> rows = getRows(row.getTableName());
        assignId(row, rows);
        rows.add(row);
        return row;
    }

    public synchronized void reset() {
        tables.clear();
        loaded = false;
    }

    // Saves the rows added to the DataObject that are not stored yet.
    public synchronized void add(DataObject dataObject) {
        for (List<Row> rows : dataObject.tables.values()) {
            for (Row row : rows) {
                if (row.origin == null) {
                    row.origin = addRow(row.copy());
                }
            }
        }
    }

    // Saves the rows marked with DataObject.updateRow, and the rows added to it.
    public synchronized void update(DataObject dataObject) {
        add(dataObject);
        for (Row row : dataObject.updated) {
            if (row.origin != null) {
                row.origin.values.putAll(row.values);
            }
        }
    }

    // Gives a row without its table's id column the next id after the stored and the pending rows.
    synchronized void assignId(Row row, List<Row> pending) {
        String idColumn = ID_COLUMNS.get(row.getTableName());
        if (idColumn != null && row.get(idColumn) == null) {
            row.setId(idColumn, Math.max(maxId(getRows(row.getTableName()), idColumn), maxId(pending, idColumn)) + 1);
        }
    }

    private static long maxId(List<Row> rows, String idColumn) {
        long max = 0;
        for (Row row : rows) {
            Object id = row.get(idColumn);
            if (id != null) {
                max = Math.max(max, Long.parseLong(id.toString()));
            }
        }
        return max;
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        String seed = System.getProperty("helpdesk.seed");
        if (seed == null || !new File(seed).exists()) {
            return;
        }
        // Read by hand so that each row keeps the column order of the file.
        try (Reader reader = new FileReader(seed, java.nio.charset.StandardCharsets.UTF_8)) {
            JSONTokener t = new JSONTokener(reader);
            t.nextClean();
            if (more(t, '}')) {
                do {
                    String table = key(t);
                    List<Row> rows = getRows(table);
                    t.nextClean();
                    if (more(t, ']')) {
                        do {
                            Row row = new Row(table);
                            t.nextClean();
                            if (more(t, '}')) {
                                do {
                                    String column = key(t);
                                    row.set(column, toValue(t.nextValue()));
                                } while (t.nextClean() == ',');
                            }
                            rows.add(row);
                        } while (t.nextClean() == ',');
                    }
                } while (t.nextClean() == ',');
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot load the seed file " + seed, e);
        }
    }

    private static boolean more(JSONTokener t, char close) {
        if (t.nextClean() == close) {
            return false;
        }
        t.back();
        return true;
    }

    private static String key(JSONTokener t) {
        String key = t.nextValue().toString();
        t.nextClean();
        return key;
    }

    private static Object toValue(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value;
    }
}
