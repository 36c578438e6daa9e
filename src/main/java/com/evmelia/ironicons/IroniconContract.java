/*
 * Holds table names, column names and content URIs for the ironicon, history and category data,
 * grouped into nested holder classes. The URIs point at paths registered in
 * IroniconContentProviderContract's matcher, and the holders that implement BaseColumns inherit
 * the _ID and _COUNT column names.
 */
package com.evmelia.ironicons;

import android.net.Uri;
import android.provider.BaseColumns;

class IroniconContract {

    /**
     * Resolves to IRONICON; appending a numeric id, as in /ironicon/12, resolves to IRONICON_ID.
     */
    static final Uri CONTENT_URI = Uri.parse("content://com.evmelia.ironicons.provider/ironicon");

    static class Status {
        static final int NORMAL = 0;
        static final int DELETED = 1;
    }

    static class IroniconEntry implements BaseColumns {

        static final String TABLE_NAME = "ironicons";
        static final String COLUMN_CODEPOINT = "codepoint";
        static final String COLUMN_CATEGORY = "category";
        static final String COLUMN_STATUS = "status";
        static final String COLUMN_FILENAME = "filename";
        static final String COLUMN_DATE = "date";

        private IroniconEntry() {

        }
    }

    static class IroniconHistory implements BaseColumns {
        /**
         * The trailing slash leaves an empty last segment, which Uri path-segment parsing drops,
         * so this still resolves to HISTORY.
         */
        static final Uri CONTENT_URI = Uri.parse("content://com.evmelia.ironicons.provider/ironicon/history/");

        static final String TABLE_NAME = "ironicons_history";
        static final String COLUMN_CODEPOINT = "codepoint";
        static final String COLUMN_DATE = "date";
        static final String COLUMN_LOCATION = "location";
        static final String COLUMN_EMOJI_NAME = "emoji_name";
    }


    static class IroniconCategoryEntry implements BaseColumns {

        static final String TABLE_NAME = "ironicons_categories";
        static final String COLUMN_CATEGORY_NAME = "category";
        static final String COLUMN_CATEGORY_ICON_LOCATION = "location";
    }

    static class Category {
        /**
         * The bare URI resolves to CATEGORY; with an id appended, as in /ironicon/category/3, it
         * resolves to CATEGORY_ID.
         */
        static final Uri CONTENT_URI = Uri.parse("content://com.evmelia.ironicons.provider/ironicon/category");
        static final Uri CATEGORIES_CONTENT_URI = Uri.parse("content://com.evmelia.ironicons.provider/ironicon/categories");

        static final String NAME = "category_name";
        static class Icons {
            /**
             * Needs a category id appended, as in /icons/3, to match ICONS_CATEGORY_ID.
             */
            static final Uri CONTENT_URI = Uri.parse("content://com.evmelia.ironicons.provider/ironicon/category/icons");
        }
    }

}
