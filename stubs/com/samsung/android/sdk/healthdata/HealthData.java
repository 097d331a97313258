// Stand-in for the Samsung Health SDK (a device service this machine lacks): one record of the
// store, its fields by name.
package com.samsung.android.sdk.healthdata;

import java.util.HashMap;
import java.util.Map;

public class HealthData {

    private final Map<String, Long> values = new HashMap<>();

    public void putLong(String field, long value) {
        values.put(field, value);
    }

    public long getLong(String field) {
        Long value = values.get(field);
        return value == null ? 0 : value;
    }
}
