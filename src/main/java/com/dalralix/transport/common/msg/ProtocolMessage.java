package com.dalralix.transport.common.msg;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Message of named fields. Every value is kept as a string, so any field can be read with
 * getString and put into another message, and the typed getters parse it back.
 */
public class ProtocolMessage {

    private static final String TYPE = "type";

    private final Map<String, String> fields = new HashMap<String, String>();

    public void setType(String type) {
        put(TYPE, type);
    }

    public void put(String key, String value) {
        fields.put(key, value);
    }

    public void put(String key, BigDecimal value) {
        put(key, value == null ? null : value.toString());
    }

    /**
     * A key that was never put gives null.
     */
    public String getString(String key) {
        return fields.get(key);
    }

    public BigDecimal getBigDecimal(String key) {
        String value = getString(key);
        return value == null ? null : new BigDecimal(value);
    }

    /**
     * The date is kept as its milliseconds since the epoch.
     */
    public void putDate(String key, Date date) {
        put(key, date == null ? null : Long.toString(date.getTime()));
    }

    public Date getDate(String key) {
        String value = getString(key);
        return value == null ? null : new Date(Long.parseLong(value));
    }
}
