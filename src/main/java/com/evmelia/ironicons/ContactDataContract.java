/*
 * Maps per-contact settings to generic data1 to data8 columns of rows tagged with a custom MIME
 * type, and defines three distinct int codes, 0, 1 and 2.
 */
package com.evmelia.ironicons;

class ContactDataContract {
    static final String MIMETYPE_IRONICONS = "vnd.android.cursor.dir/ironicons";
    static final String RINGTONE = "data1";
    static final String BUBBLE_COLOR = "data2";
    static final String LED_COLOR = "data3";
    static final int NOT_BLOCKED = 0;
    static final int IS_BLOCKED = 1;
    static final int IS_MUTED = 2;
    static final String BLOCKED = "data4";
    static final String SIGNATURE = "data5";
    static final String THUMB_LOCATION = "data6";
    static final String VIBRATION_PATTERN = "data7";
    static final String WALLPAPER_LOCATION = "data8";
}
