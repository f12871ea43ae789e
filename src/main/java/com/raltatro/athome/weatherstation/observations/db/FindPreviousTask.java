/*
 * Reads the newest stored row of a station that is strictly older than a given observation,
 * returned as ContentValues so callers can diff new data against it. findPrevious converts the
 * observation's timestamp from seconds to milliseconds and queries the observations table for a
 * single row. fromCursorRow then copies every column according to its SQLite storage type.
 */
package com.raltatro.athome.weatherstation.observations.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltatro.athome.weatherstation.observations.json.JsonObservation;

import java.util.concurrent.TimeUnit;

public class FindPreviousTask {

    /**
     * Finds the previous entry from the database.
     * @return the latest row of the station older than the given observation, or null if none
     */
    public static ContentValues findPrevious(SQLiteDatabase db, String stationId, JsonObservation theOneAfter) {
        ContentValues result = null;
        // A null observation or timestamp returns null without querying.
        if (theOneAfter != null && theOneAfter.timestamp != null) {
            // Get previous values if any
            long timeStampMs = TimeUnit.MILLISECONDS.convert(theOneAfter.timestamp, TimeUnit.SECONDS);
            Cursor cursor = db.query("observations", null, "station_id= ? AND time_ms < ?",
                    new String[] { stationId, String.valueOf(timeStampMs)}, null, null, "time_ms DESC", "1");
            if (cursor.moveToFirst()) {
                result = fromCursorRow(cursor);
            }
            cursor.close();
        }
        return result;
    }

    static ContentValues fromCursorRow(Cursor cursor) {
        final int count = cursor.getColumnCount();
        // Sized to the column count, because the query selects all columns.
        ContentValues result = new ContentValues(count);
        for (int i = 0; i < count; i++) {
            // Null, integer, float and string values are copied under the column name; any other
            // type, such as a blob, reaches the default branch and throws.
            switch(cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    result.putNull(cursor.getColumnName(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    result.put(cursor.getColumnName(i), cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    result.put(cursor.getColumnName(i), cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    result.put(cursor.getColumnName(i), cursor.getString(i));
                    break;
                default:
                    throw new IllegalArgumentException("Can't handle column type: " + cursor.getType(i));
            }
        }
        return result;
    }

}
