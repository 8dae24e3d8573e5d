/*
 * Static JDBC helpers for the db package: they bind values to NamedPreparedStatement objects, run
 * them, detect the database vendor, close resources and turn SQL errors into API error codes.
 * Writes go through execute, which chooses what to bind from the request mode, while reads go
 * through the executeQuery overloads or getResultSet. Each of these prepares the statement itself
 * before binding, so callers pass an unprepared statement. The close and rollback helpers log
 * failures instead of rethrowing them, so cleanup can be called from finally blocks. The only
 * shared state is the vendor error-code map, built once in a static block and only read
 * afterwards.
 */
package com.rennero.smart.api.db;

import com.rennero.smart.api.metamodel.Attribute;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.querygenerator.QueryGeneratorFactory;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class has database utility functions that are used across.
 */
public final class DBUtils {

    private static final Logger logger = Logger.getLogger("DBUtils.class");

    private DBUtils() {
        throw new AssertionError("Should not create com.rennero.smart.api.db.DBUtils object");
    }

    /**
     * Closes in reverse order of creation: result set, then statement, then connection. Any
     * argument may be null. Each close has its own try, so a failure is logged and the remaining
     * objects are still closed.
     */
    public static void closeDBObjects(final Connection connection, final PreparedStatement statement,
            final ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Exception while closing result set", e);
            }
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Exception while closing prepared statement", e);
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Exception while closing connection", e);
            }
        }
    }

    public static void closeResultSet(ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Exception occurred while closing the ResultSet ", e);
        }
    }

    public static void closeStatement(NamedPreparedStatement namedPreparedStatement) {
        try {
            if (namedPreparedStatement != null) {
                namedPreparedStatement.close();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Exception occurred while closing the statement ", e);
        }
    }

    /**
     * Returns UNKNOWN both for an unrecognised product name and when reading the metadata throws,
     * so callers must handle UNKNOWN rather than expect an exception.
     */
    public static QueryGeneratorFactory.DatabaseType getDatabaseType(Connection connection) {
        QueryGeneratorFactory.DatabaseType type = QueryGeneratorFactory.DatabaseType.UNKNOWN;
        try {
            // Trimming plus the case-insensitive compares below mean a reported name of " MySQL "
            // still maps to MYSQL.
            String dbName = connection.getMetaData().getDatabaseProductName().trim();
            if ("mysql".equalsIgnoreCase(dbName)) {
                type = QueryGeneratorFactory.DatabaseType.MYSQL;
            } else if ("oracle".equalsIgnoreCase(dbName)) {
                type = QueryGeneratorFactory.DatabaseType.ORACLE;
            } else if ("Microsoft SQL Server".equalsIgnoreCase(dbName)) {
                type = QueryGeneratorFactory.DatabaseType.MSSQL;
            } else if ("postgresql".equalsIgnoreCase(dbName)) {
                type = QueryGeneratorFactory.DatabaseType.POSTGRESQL;
            } else {
                // The exception is created only so the unsupported name is logged with a stack
                // trace; it is never thrown.
                Exception exception = new Exception("Unsupported dbName :: " + dbName);
                logger.log(Level.SEVERE, "Exception", exception);
            }
        } catch(SQLException e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to get database type ", e);
        }
        return type;
    }

    /**
     * Returns the update count from executeUpdate, widened to long. The statement is prepared so
     * that generated keys can be requested, which lets a caller read them after a CREATE.
     */
    public static long execute(NamedPreparedStatement statement, Attribute[] attributes,
            Map<String, Object> attributeValues, Map<String, Object> parameterValues,
            Map<String, Long> generatedValues, Attribute primaryAttribute, RequestData.MODES mode)
            throws SQLException, DataAccessException {

        statement.prepare(Statement.RETURN_GENERATED_KEYS);
        
        if (RequestData.MODES.CREATE == mode) {
            // This writes into the caller's attributeValues map, and generated values replace any
            // entries with the same name before binding.
            if (generatedValues != null && !generatedValues.isEmpty()) {
                attributeValues.putAll(generatedValues);
            }
            // In CREATE mode attribute values are bound first and extra named parameters after
            // them, so a parameter with the same name as a column overrides the attribute value.
            bindAttributes(statement, attributes, attributeValues);
            bindParameters(statement, parameterValues);
        } else if (RequestData.MODES.UPDATE == mode) {
            bindAttributes(statement, attributes, attributeValues);
            // UPDATE binds the primary attribute last, after the regular attributes; DELETE binds
            // only the primary attribute.
            bindAttribute(statement, attributeValues, primaryAttribute);
        } else if (RequestData.MODES.DELETE == mode) {
            bindAttribute(statement, attributeValues, primaryAttribute);
        } else {
            throw new DataAccessException("Unknown mode for binding statement data " + mode.toString());
        }

        // Logged at INFO with the full value map, so every bound value appears in the log.
        logger.log(Level.INFO, " Executing " + statement.getParsedQuery() + " with " + attributeValues);
        return statement.executeUpdate();
    }

    /**
     * Search values are bound only when the list is non-empty; with null or an empty list the
     * prepared query runs without parameter values.
     */
    public static ResultSet executeQuery(NamedPreparedStatement statement, List<Search> searchAttributes)
            throws SQLException, DataAccessException {
        statement.prepare();

        if (searchAttributes != null && !searchAttributes.isEmpty()) {
            statement.setParameterValues(searchAttributes);
        }

        return statement.executeQuery();
    }

    /**
     * Same flow as the Search overload, but binds a plain name-to-value map through setObjects.
     */
    public static ResultSet executeQuery(NamedPreparedStatement statement, Map<String, Object> parameters)
            throws SQLException {

        statement.prepare();

        if (parameters != null && !parameters.isEmpty()) {
            statement.setObjects(parameters);
        }

        return statement.executeQuery();
    }

    private static void bindAttributes(NamedPreparedStatement namedPreparedStatement, Attribute[] attributes,
            Map<String, Object> attributeValues) throws SQLException {
        if (attributes != null) {
            for (Attribute attribute : attributes) {
                if (!attribute.getAutoGenerated()) {
                    // The statement parameter is named by the column name, but the value is looked
                    // up by the attribute name, so the two naming schemes must stay paired in
                    // Attribute.
                    namedPreparedStatement.setObject(attribute.getColumnName(),
                            attributeValues.get(attribute.getName()));
                }
            }
        }
    }

    private static void bindParameters(NamedPreparedStatement namedPreparedStatement,
            Map<String, Object> parameterValues) throws SQLException {
        if (parameterValues != null && !parameterValues.isEmpty()) {
            // Each map entry is bound by its key as a named parameter; iteration order does not
            // matter because binding is by name, not position.
            for (Map.Entry<String, Object> parameterValue : parameterValues.entrySet()) {
                String key = parameterValue.getKey();
                Object value = parameterValue.getValue();
                namedPreparedStatement.setObject(key, value);
            }
        }
    }

    private static void bindAttribute(NamedPreparedStatement namedPreparedStatement,
            Map<String, Object> attributeValues, Attribute primaryAttribute) throws SQLException {
        // Binds the primary key value under its column name, for example attribute name id with
        // column ID binds attributeValues.get("id") to :ID.
        namedPreparedStatement
                .setObject(primaryAttribute.getColumnName(), attributeValues.get(primaryAttribute.getName()));

    }

    /**
     * Prepares without generated-key support and runs the query with whatever values are already
     * bound, which is none on a fresh statement.
     */
    public static ResultSet getResultSet(NamedPreparedStatement namedPreparedStatement) throws SQLException {
        namedPreparedStatement.prepare();
        return namedPreparedStatement.executeQuery();
    }

    /**
     * Null connections are ignored and rollback failures are only logged, so this can be called
     * from a catch block without hiding the original error.
     */
    public static void rollback(Connection conn) {
        try {
            if (conn != null) {
                conn.rollback();
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Rollback failed", ex);
        }
    }

    /**
     * Joins with an underscore: table users and query SELECT 1 give users_SELECT 1.
     */
    public static String getCacheKey(String tableName, String query) {
        StringBuilder key = new StringBuilder();
        key.append(tableName).append('_').append(query);
        return key.toString();
    }

    /**
     * Runs plain unparameterised SQL on a new Statement. An error from executeUpdate propagates,
     * while an error from closing in the finally block is only logged, so it cannot replace the
     * original exception.
     */
    public static void executeUpdate(Connection con, String sqlQuery) throws SQLException {
        Statement statement = null;
        try {
            statement = con.createStatement();
            statement.executeUpdate(sqlQuery);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Exception while closing statement", e);
                }
            }
        }
    }

    /**
     * One map shared by every vendor, keyed only by the numeric vendor error code. Per-vendor maps
     * are merged in order with putAll, so if two vendors used the same number, the later map would
     * win.
     */
    private static final Map<Integer, APIErrorCodes.Errors> errorCodes;
    static {
        Map<Integer, APIErrorCodes.Errors> map = new HashMap<>();

        Map<Integer, APIErrorCodes.Errors> mySqlErrMap = new HashMap<>();
        mySqlErrMap.put(1062, APIErrorCodes.Errors.DUPLICATE_KEY_FOUND);
        map.putAll(mySqlErrMap);

        Map<Integer, APIErrorCodes.Errors> oraErrMap = new HashMap<>();
        oraErrMap.put(1, APIErrorCodes.Errors.DUPLICATE_KEY_FOUND);
        map.putAll(oraErrMap);

        Map<Integer, APIErrorCodes.Errors> msSqlErrMap = new HashMap<>();
        msSqlErrMap.put(2627, APIErrorCodes.Errors.DUPLICATE_KEY_FOUND);
        map.putAll(msSqlErrMap);

        errorCodes = map;
    }

    /**
     * A code not present in the map falls back to GENERIC_DATABASE_ERROR, so this method never
     * returns null.
     */
    public static APIErrorCodes.Errors getAPIErrorCode(SQLException exception) {

        APIErrorCodes.Errors invalidType = errorCodes.get(exception.getErrorCode());

        if(invalidType == null) {
            invalidType = APIErrorCodes.Errors.GENERIC_DATABASE_ERROR;
        }

        return invalidType;
    }
}
