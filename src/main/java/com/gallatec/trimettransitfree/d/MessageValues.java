/*
 * Builds a ContentValues for one message row; each setter writes one column key, and getValues
 * hands back the same live instance rather than a copy.
 */
package com.gallatec.trimettransitfree.d;

import android.content.ContentValues;

public class MessageValues {
    private transient ContentValues values = new ContentValues();

    public ContentValues getValues() {
        return this.values;
    }

    public final void setDateTime(long value) {
        this.values.put("date_time", value);
    }

    public final void setText(String value) {
        this.values.put("text", value);
    }
}
