/*
 * Holds one static DataSourceProvider, initially a DefaultDataSource, which setDataSource replaces
 * for every later getDataSource caller.
 */
package com.rennero.smart.api.db;

public final class ConnectionFactory {

    private static DataSourceProvider dataSource = new DefaultDataSource();

    // Prevent instantiation
    private ConnectionFactory() {
        throw new AssertionError();
    }

    public static void setDataSource(DataSourceProvider dataSource) {
        ConnectionFactory.dataSource =  dataSource;
    }

    public static DataSourceProvider getDataSource() {
        return dataSource;
    }

}
