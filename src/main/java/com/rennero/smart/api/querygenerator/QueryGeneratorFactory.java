/*
 * Maps a DatabaseType to one generator instance per dialect. Each instance is created once when
 * the class loads, and the same object is handed to every caller that asks for that type.
 */
package com.rennero.smart.api.querygenerator;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * QueryGenerator Factory
 * 
 */
public final class QueryGeneratorFactory {

    private static final Logger logger = Logger.getLogger("QueryGeneratorFactory.class");

    private QueryGeneratorFactory() {
        // not invoked
    }

    public enum DatabaseType {
    	UNKNOWN,
    	MYSQL,
    	ORACLE,
    	POSTGRESQL,
    	MSSQL
    	
    }
    private static final QueryGenerator mysqlGenerator = new MySQLQueryGenerator();
    private static final QueryGenerator oracleGenerator = new OracleQueryGenerator();
    private static final QueryGenerator mssqlGenerator = new SQLServerQueryGenerator();
    private static final QueryGenerator postgresGenerator = new PostgresQueryGenerator();

	/**
	 * UNKNOWN, null or any other unmatched type is logged at INFO with a built exception that
	 * carries a stack trace, and the method returns null, so callers must check the result.
	 */
	public static QueryGenerator getQueryGenerator(DatabaseType dbType) {
		if(dbType == DatabaseType.MYSQL) {
			return mysqlGenerator;
		}
		else if(dbType == DatabaseType.ORACLE) {
			return oracleGenerator;
		}
		else if(dbType == DatabaseType.MSSQL){
			return mssqlGenerator;
		}
		else if(dbType == DatabaseType.POSTGRESQL){
			return postgresGenerator;
		}
		else {
			Exception e = new Exception("Unsupported databaseType:: "+dbType);
			logger.log(Level.INFO, "Exception", e);
			return null;
		}
	}
}
