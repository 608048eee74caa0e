package app.database;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Reads the rows of a cursor queried with the given columns, looking values up by column name.
 */
public final class CursorRow {

    /**
     * Turns the current row into one object.
     */
    public interface RowMapper {
        Object mapRow(CursorRow row);
    }

    public final String[] columns;
    public final Cursor cursor;

    public CursorRow(String[] columns, Cursor cursor) {
        this.columns = columns;
        this.cursor = cursor;
    }

    /**
     * Position of the column in the queried column list; throws for a column not queried.
     */
    public int columnIndex(String column) {
        // The position in this list matches the cursor column only if the query selected exactly
        // these columns in this order.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(column)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Column not queried: " + column);
    }

    public double getDouble(String column, double ifNull) {
        int index = columnIndex(column);
        // SQL NULL gives ifNull instead of the cursor's 0.0.
        return cursor.isNull(index) ? ifNull : cursor.getDouble(index);
    }

    /**
     * Maps every remaining row, from the cursor's current position on.
     */
    public ArrayList toList(RowMapper mapper) {
        // The capacity is the cursor's total row count. A fresh cursor, before its first row,
        // yields every row.
        ArrayList list = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            list.add(mapper.mapRow(this));
        }
        return list;
    }
}
