/*
 * One search condition: table, attribute, SQL operator and value, joined to the others with AND
 * or OR. getKey names the statement parameter that carries the value; each search gets a key of
 * its own, so two searches on one column do not share it.
 */
package com.rennero.smart.api.metamodel;

import java.util.concurrent.atomic.AtomicLong;

public final class Search {

    private static final AtomicLong keySequence = new AtomicLong();

    private final String tableName;
    private final Attribute attribute;
    private final String operator;
    private final Object value;
    private final String andOrOperator;
    private final String key;

    public Search(String tableName, Attribute attribute, String operator, Object value, String andOrOperator) {
        this.tableName = tableName;
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
        this.andOrOperator = andOrOperator;
        this.key = (attribute == null ? "search" : attribute.getName()) + "_s" + keySequence.incrementAndGet();
    }

    public String getTableName() {
        return tableName;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public String getColumnName() {
        return attribute.getColumnName();
    }

    public String getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    public String getAndOrOperator() {
        return andOrOperator;
    }

    public String getKey() {
        return key;
    }
}
