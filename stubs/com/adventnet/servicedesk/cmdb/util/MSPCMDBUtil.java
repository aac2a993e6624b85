// Stand-in for the help desk's CMDB utility: CI types are CITypeDefinition rows (CITYPEID, CITYPENAME)
// and their custom attributes CIAttributeDefinition rows (ATTRIBUTEID, CITYPEID, ATTRIBUTENAME,
// COLUMNNAME, DATATYPE) of the in-memory store. A module's CI type is named "<module>CI".
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Properties;

public class MSPCMDBUtil {

    private static final MSPCMDBUtil INSTANCE = new MSPCMDBUtil();

    public static MSPCMDBUtil getInstance() {
        return INSTANCE;
    }

    public String getEditedCIType(String module) {
        return module + "CI";
    }

    public Long getCITypeId(String ciType) {
        return (Long) DBUtilities.getInstance().getResultObject("CITypeDefinition", new Criteria(Column.getColumn("CITypeDefinition", "CITYPENAME"), ciType, 0), "CITYPEID");
    }

    /**
     * Column -> value for each attribute of the CI type whose name (lower case) is in attributes.
     */
    public HashMap getAttributeDataMap(Properties attributes, Long ciTypeId) {
        HashMap<String, Object> dataMap = new HashMap<>();
        for (Row attribute : MemoryStore.getInstance().getRows("CIAttributeDefinition")) {
            String value = ciTypeId.equals(attribute.get("CITYPEID")) ? attributes.getProperty(attribute.get("ATTRIBUTENAME").toString().toLowerCase()) : null;
            if (value != null) {
                dataMap.put((String) attribute.get("COLUMNNAME"), value);
            }
        }
        return dataMap;
    }

    /**
     * True when the column is a DATE or DATETIME attribute of the named CI type.
     */
    public boolean isDateField(String column, String ciType) {
        Long ciTypeId = getCITypeId(ciType);
        for (Row attribute : MemoryStore.getInstance().getRows("CIAttributeDefinition")) {
            if (ciTypeId != null && ciTypeId.equals(attribute.get("CITYPEID")) && column.equals(attribute.get("COLUMNNAME"))) {
                return String.valueOf(attribute.get("DATATYPE")).startsWith("DATE");
            }
        }
        return false;
    }

    /**
     * The date as milliseconds (the help desk's form), read with the date-time format, else with the
     * date format; unchanged when neither reads it.
     */
    public String getFormattedDate(String dateTimeFormat, String dateFormat, String date) {
        for (String format : new String[]{dateTimeFormat, dateFormat}) {
            if (!format.isEmpty()) {
                try {
                    return String.valueOf(new SimpleDateFormat(format).parse(date).getTime());
                } catch (ParseException e) {
                    // try the next format
                }
            }
        }
        return date;
    }
}
