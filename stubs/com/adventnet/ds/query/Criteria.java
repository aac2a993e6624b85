// Stand-in for the help desk's query criteria. Comparators: 0 equal, 2 like ('*' or '%' match any
// text, case-insensitive), 4 greater or equal, 7 less than; and/or combine two criteria.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

public class Criteria {

    private Column column;
    private Object value;
    private int comparator;
    private Criteria left;
    private Criteria right;
    private boolean and;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(Criteria left, Criteria right, boolean and) {
        this.left = left;
        this.right = right;
        this.and = and;
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, other, true);
    }

    public Criteria or(Criteria other) {
        return new Criteria(this, other, false);
    }

    // Checks a row of one table (the column's table name is not compared).
    public boolean matches(Row row) {
        return matches(c -> row.get(c.columnName));
    }

    // Checks one joined result, table -> row (a missing row reads as null).
    boolean matches(Map<String, Row> joined) {
        return matches(c -> joined.get(c.tableName) == null ? null : joined.get(c.tableName).get(c.columnName));
    }

    private boolean matches(Function<Column, Object> read) {
        if (left != null) {
            return and ? left.matches(read) && right.matches(read) : left.matches(read) || right.matches(read);
        }
        return test(read.apply(column));
    }

    private boolean test(Object actual) {
        if (actual == null || value == null) {
            return comparator == 0 && actual == value;
        }
        switch (comparator) {
            case 0:
                return compare(actual, value) == 0;
            case 2:
                StringBuilder regex = new StringBuilder();
                for (char c : value.toString().toCharArray()) {
                    regex.append(c == '*' || c == '%' ? ".*" : Pattern.quote(String.valueOf(c)));
                }
                return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(actual.toString()).matches();
            case 4:
                return compare(actual, value) >= 0;
            case 7:
                return compare(actual, value) < 0;
            default:
                throw new UnsupportedOperationException("Comparator " + comparator);
        }
    }

    // Numbers (or texts that read as numbers) by value, other values by their text, ignoring case.
    static int compare(Object a, Object b) {
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareToIgnoreCase(b.toString());
        }
    }
}
