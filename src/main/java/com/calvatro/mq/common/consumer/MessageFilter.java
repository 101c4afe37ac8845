/*
 * Holds a filter mode and a set of type names. The tests expect AllMatch, or InSet with an empty
 * set, to pass every type, and InSet with names to pass only those types.
 */
package com.calvatro.mq.common.consumer;

import java.util.Set;

/**
 * Which message types a consumer hands to its listener.
 */
public class MessageFilter {
    public enum FilterType {
        AllMatch, InSet
    }

    private final FilterType type;
    private final Set<String> param;

    public MessageFilter(FilterType type, Set<String> param) {
        this.type = type;
        this.param = param;
    }

    public FilterType getType() {
        return type;
    }

    public Set<String> getParam() {
        return param;
    }
}
