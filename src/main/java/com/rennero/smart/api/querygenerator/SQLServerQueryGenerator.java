/*
 * Supplies SQL Server's local and UTC current-time functions, leaving other query generation to
 * AbstractQueryGenerator.
 */
package com.rennero.smart.api.querygenerator;

/**
 * Query Generator for MS SQL Server
 * 
 */
public class SQLServerQueryGenerator extends AbstractQueryGenerator {

    @Override
    public String getCurrentTimestamp() {
        return "getdate()";
    }

    @Override
    public String getUTCCurrentTimestamp() {
        return "getutcdate()";
    }
}
