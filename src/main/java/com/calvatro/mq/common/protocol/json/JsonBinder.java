/*
 * Wraps one Jackson ObjectMapper per instance and turns its checked processing errors into
 * IllegalArgumentException. Only one instance exists, the non-empty binder, and every caller
 * shares it.
 */
package com.calvatro.mq.common.protocol.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Converts objects to and from JSON with Jackson.
 */
public class JsonBinder {
    /**
     * Created at class load. Its mapper is configured once in the constructor and afterwards only
     * used, which Jackson supports across threads.
     */
    private static final JsonBinder NON_EMPTY_BINDER = new JsonBinder(JsonInclude.Include.NON_EMPTY);
    private final ObjectMapper mapper = new ObjectMapper();

    private JsonBinder(JsonInclude.Include include) {
        // NON_EMPTY drops nulls, empty strings and empty collections or maps; for example a
        // properties map of {} is not written at all.
        mapper.setDefaultPropertyInclusion(include);
    }

    /**
     * Leaves null and empty fields out of the JSON that it writes.
     */
    public static JsonBinder getNonEmptyBinder() {
        return NON_EMPTY_BINDER;
    }

    public String toJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        try {
            // With Jackson's defaults this fails on fields the class lacks, and returns null for
            // the JSON literal null.
            return mapper.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
