/*
 * Names a database table keyed by location with a data column, inheriting _ID and _COUNT from
 * BaseColumns.
 */
package com.evmelia.ironicons;

import android.provider.BaseColumns;

public class ContactContract {
    public static class ContactEntry implements BaseColumns {
        public static final String TABLE_NAME = "contacts";
        public static final String COLUMN_LOCATION = "location";
        public static final String COLUMN_DATA = "data";

        private ContactEntry() {
        }
    }
}
