/*
 * Static helpers shared by the API's servlet code: rounding numbers through DecimalFormat
 * patterns, page offsets, Joda-Time date formatting and parsing, resolving the HTTP method
 * override header, loading YAML config, writing audit and sync rows over JDBC, building JSON error
 * bodies, and reading one row into a map. The only mutable shared state is the
 * schemaClassification flag. It starts false, so the tenant vertical and market getters return 0
 * until setSchemaClassification(true) has been called. The formatters and the ObjectMapper are
 * built once and reused by every call.
 */
package com.rennero.smart.api.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.smart.api.multitenant.Tenant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.yaml.snakeyaml.Yaml;

public final class APIUtils {

    private static final Logger logger = Logger.getLogger("APIUtils.class");

    public static final String METHOD_HTTP_GET = "GET";
    public static final String METHOD_HTTP_POST = "POST";
    public static final String METHOD_HTTP_PUT = "PUT";
    public static final String METHOD_HTTP_DELETE = "DELETE";

    public static final String REQUEST_ATTRIBUTE_VERSION = "API_VERSION";
    public static final String REQUEST_ATTRIBUTE_RESOURCE = "API_RESOURCE";
    public static final String REQUEST_ATTRIBUTE_METHOD = "HTTP_METHOD";
    public static final String REQUEST_ATTRIBUTE_PATH = "PATH_INFO";
    public static final String REQUEST_ATTRIBUTE_TENANT = "TENANT";
    public static final String REQUEST_ATTRIBUTE_LOGINID = "LOGIN_ID";

    /**
     * Matches only the exact upper-case words PUT or DELETE, so an override header can never turn
     * a request into GET, POST or a lower-case variant.
     */
    private static final Pattern httpMethodPattern = Pattern
            .compile("^(PUT|DELETE)$");

    public static final String ATT_TYPE_DATE = "Date";
    public static final String ATT_TYPE_NUMBER = "Number";
    public static final String ATT_TYPE_DECIMAL = "Decimal";
    public static final String ATT_TYPE_TEXT = "Text";
    public static final String ATT_TYPE_LIST = "List";
    public static final String ATT_TYPE_BOOLEAN = "Boolean";
    public static final String ATT_TYPE_CURRENCY = "Currency";
    public static final String ATT_TYPE_CLOB = "Clob";

    public static final String MESSAGE = "message";
    public static final String CODE = "code";
    public static final String DESC = "desc";
    public static final String OBJECT = "object";
    public static final String ERROR = "error";

    private static final Character dotChar = '.';
    private static final Character dashChar = '-';

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static boolean schemaClassification;

    /**
     * Has no zone of its own, so it prints and parses in the JVM default zone unless the DateTime
     * was already moved to another zone.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormat
            .forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Follows the shape of Timestamp.toString() and treats that wall-clock value as UTC rather
     * than local time.
     */
    private static final DateTimeFormatter dateTimeMillisUtcFormatter = DateTimeFormat
            .forPattern("yyyy-MM-dd HH:mm:ss.S").withZoneUTC();

    private APIUtils() {

    }

    /**
     * The ROOT symbols keep the decimal separator as '.' so Double.parseDouble can read the result
     * back; DecimalFormat rounds half-even, e.g. 3.14159 with "0.00" gives "3.14" and then 3.14.
     * The pattern must not add grouping or other symbols: "#,##0.00" would print 1,234.50 and the
     * parse would throw NumberFormatException.
     */
    public static double decimalFormat(final double value,
            final String pattern) {
        final DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
        final String modifiedValue = df.format(value);
        return Double.parseDouble(modifiedValue);
    }

    /**
     * Same round trip, but through BigDecimal so no binary rounding creeps in: 12.345 with "0.00"
     * rounds half-even to "12.34".
     */
    public static BigDecimal formatCurrency(final BigDecimal value,
            final String pattern) {
        final DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
        final String modifiedValue = df.format(value);
        return new BigDecimal(modifiedValue);
    }

    /**
     * Pages are 1-based and any page below 2 maps to offset 0; page 3 with 20 per page gives (3 -
     * 1) * 20 = 40.
     */
    public static int getStartPosition(final int pageNum, final int recPerPage) {
        if (pageNum < 2) {
            return 0;
        } else {
            return (pageNum - 1) * recPerPage;
        }
    }

    /**
     * Returns 0 both for a null tenant and while schema classification is off, so callers cannot
     * tell those two cases apart.
     */
    public static int getVerticalIdForTenant(final Tenant tenant) {
        int verticalId = 0;
        if (tenant != null && schemaClassification) {
            verticalId = tenant.getVerticalId();
        }
        return verticalId;
    }

    public static int getMarketIdForTenant(final Tenant tenant) {
        int marketId = 0;
        if (tenant != null && schemaClassification) {
            marketId = tenant.getMarketId();
        }
        return marketId;
    }

    public static void setSchemaClassification(
            final boolean schemaClassification) {
        APIUtils.schemaClassification = schemaClassification;
    }

    /**
     * Without a zone, the Timestamp is read in the JVM default zone and printed without an offset.
     * With a zone, its string form is parsed as UTC and shifted: 10:00 UTC with "Asia/Kolkata"
     * becomes 15:30 with a +05:30 offset in ISO form. DateTimeZone.forID throws
     * IllegalArgumentException for an unknown id. A null value gives null.
     */
    public static String getDateValue(final Timestamp value,
            final String timezone) {
        String date = null;
        if (value != null) {
            if (timezone == null) {
                date = new DateTime(value).toString(dateTimeFormatter);
            } else {
                date = DateTime.parse(value.toString(), dateTimeMillisUtcFormatter)
                        .withZone(DateTimeZone.forID(timezone))
                        .toString(ISODateTimeFormat.dateTimeNoMillis());
            }
        }
        return date;
    }

    /**
     * The input goes through Joda's ISO parser; any failure is logged and null is returned, so
     * callers must check for null.
     */
    public static String getDateValueInUTC(final String value) {
        String date = null;
        try {
            date = new DateTime(value).withZone(DateTimeZone.UTC).toString(
                    dateTimeFormatter);
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception while parsing date : " + value);
        }
        return date;
    }

    /**
     * Only strings matching "yyyy-MM-dd HH:mm:ss" exactly are valid; any exception, including one
     * from null input, is logged and yields false.
     */
    public static boolean isValidDate(final String date) {
        boolean valid = false;
        try {
            DateTime.parse(date, dateTimeFormatter);
            valid = true;
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception while parsing date : " + date);
        }
        return valid;
    }

    /**
     * Uses the JVM default zone; getCurrentDateTimeAsUTC gives the same format in UTC.
     */
    public static String getCurrentDateTime() {
        return new DateTime().toString(dateTimeFormatter);
    }

    public static String getCurrentDateTimeAsUTC() {
        return new DateTime().withZone(DateTimeZone.UTC).toString(
                dateTimeFormatter);
    }

    /**
     * Integer division drops the milliseconds, giving whole seconds since the epoch.
     */
    public static long getUnixTimestamp() {
        return System.currentTimeMillis() / 1000l;
    }

    /**
     * The override header counts only when the real method is POST and the header is exactly PUT
     * or DELETE. GET with header DELETE stays GET, and POST with header "put" stays POST.
     */
    public static String getHttpMethod(final HttpServletRequest request) {
        final String method = request.getHeader("X-HTTP-Method-Override");
        final String httpMethod = request.getMethod();
        if (!METHOD_HTTP_POST.equals(httpMethod) || method == null
                || method.length() <= 0) {
            return httpMethod;
        } else {
            final Matcher matcher = httpMethodPattern
                    .matcher(method);
            if (matcher.matches()) {
                return method;
            } else {
                return httpMethod;
            }
        }
    }

    /**
     * A missing file and any load failure both give an empty map. A YAML top level that is not a
     * mapping fails the cast, is caught, and also leaves the map empty. The stream is closed in
     * finally whether or not parsing succeeded.
     */
    public static Map<String, Object> getConfigData(final String filePath) {
        InputStream inputStream = null;
        Map<String, Object> configval = new HashMap<String, Object>();
        final File configFile = new File(filePath);
        if (configFile.exists()) {
            try {
                inputStream = new FileInputStream(configFile);
                Yaml yaml = new Yaml();
                configval = (Map<String, Object>) yaml.load(inputStream);
            } catch (final Exception e) {
                logger.log(Level.SEVERE,
                        "Exception while parsing " + filePath
                                + ", please verify", e);
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (final IOException e) {
                    logger.log(Level.SEVERE, "Exception while closing "
                            + filePath, e);
                }
            }
        }
        return configval;
    }

    public static void auditRequest(final Connection connection,
            final String aTransaction, final String aKey,
            final String aOperation, final String aUser, final String aData) {
        final StringBuilder query = new StringBuilder(200);
        try {
            query.append("insert into smart_api_audit_log")
                    .append("(SAAL_AUD_TRAN,SAAL_OPER,SAAL_TRAN_KEY,SAAL_USER,SAAL_AUD_TIME,SAAL_AUD_DATA)")
                    .append(" values(?,?,?,?,?,?)");
            // Turns on auto-commit so the insert commits by itself; this also changes the mode of
            // the caller's connection afterwards.
            connection.setAutoCommit(true);
            try (PreparedStatement statement = connection
                    .prepareStatement(query.toString())) {
                statement.setString(1, aTransaction);
                // Operation is bound before key to match the column list order, which puts
                // SAAL_OPER ahead of SAAL_TRAN_KEY.
                statement.setString(2, aOperation);
                statement.setString(3, aKey);
                statement.setString(4, aUser);
                // The audit time is stored as a UTC string in the shared pattern, not as a SQL
                // timestamp.
                statement.setString(5, new DateTime()
                        .withZone(DateTimeZone.UTC).toString(dateTimeFormatter));
                statement.setString(6, aData);
                statement.executeUpdate();
            }
        } catch (final SQLException sqe) {
            logger.log(Level.SEVERE,
                    "Exception in API Audit : " + sqe.getMessage(), sqe);
        }
    }

    public static void updateResourceSyncTS(final Connection connection,
            final String resource) {
        String syncTS = null;
        final String syncTSFormat = APIDefaults.getSyncTsFormat();
        if (syncTSFormat == null) {
            // With no configured format the value is whole epoch seconds. Otherwise it is
            // DateTime.now() printed with that format.
            syncTS = String.valueOf(getUnixTimestamp());
        } else {
            syncTS = DateTime.now().toString(syncTSFormat);
        }
        final StringBuilder query = new StringBuilder(300);
        // The sync value is placed in the SQL text unquoted, not bound, so the configured format
        // must print something the database reads as a literal, such as digits only.
        query.append("UPDATE SMART_API_RESOURCES SET SYNC_TS = ").append(syncTS)
                .append(" WHERE RESOURCE_NAME = ?");
        try (PreparedStatement statement = connection
                .prepareStatement(query.toString())) {
            statement.setString(1, resource);
            statement.executeUpdate();
        } catch (final SQLException sqe) {
            logger.log(Level.SEVERE, "Exception in resource syncTS update : "
                    + sqe.getMessage(), sqe);
        }
    }

    /**
     * Returns null when the request carries no tenant attribute.
     */
    public static Tenant getTenant(final HttpServletRequest request) {
        return (Tenant) request
                .getAttribute(APIUtils.REQUEST_ATTRIBUTE_TENANT);
    }

    public static String getHost(final HttpServletRequest request) {
        return request.getHeader("Host");
    }

    /**
     * Produces {"error":{"message":...,"code":...}}, adding "desc" and "object" only when those
     * arguments are non-empty. If serialization fails the empty string is returned.
     */
    public static String getJSONErrorString(final APIErrorCodes.Errors error,
            final String object, final String description) {
        String data = "";
        final int code = error.getCode();
        final String message = error.getMessage();
        final Map<String, Object> map = new HashMap<>();
        map.put(APIUtils.MESSAGE, message);
        map.put(APIUtils.CODE, code);
        if (!StringUtils.isEmpty(description) && description.length() > 0) {
            map.put(APIUtils.DESC, description);
        }
        if (!StringUtils.isEmpty(object)) {
            map.put(APIUtils.OBJECT, object);
        }
        final Map<String, Object> errorMap = new HashMap<String, Object>(1);
        errorMap.put(APIUtils.ERROR, map);
        try {
            data = objectMapper.writeValueAsString(errorMap);
        } catch (final JsonProcessingException e) {
            logger.log(Level.INFO, "JsonProcessingException occurred         : ");
        }
        return data;
    }

    public static String getJSONErrorString(final APIErrorCodes.Errors error) {
        // Passing empty strings means the body holds only message and code.
        return getJSONErrorString(error, "", "");
    }

    /**
     * Replaces every ".ext" in the name with "-" plus five random letters or digits plus ".ext",
     * so "report.pdf" with "pdf" becomes something like "report-a1B2c.pdf". A name without ".ext"
     * comes back unchanged, and repeated occurrences all get the same random part.
     */
    public static String getRandomFileName(final String fileName,
            final String ext) {
        final String dotExt = dotChar + ext;
        final String random = RandomStringUtils.randomAlphanumeric(5);
        return fileName
                .replace(dotExt, dashChar + random + dotExt);
    }

    /**
     * Reads only the first row, keyed by column label so SQL aliases become the keys, and a later
     * duplicate label overwrites an earlier one. No rows gives an empty map. The result set is
     * always closed in finally, so the caller must not read from it afterwards, and any
     * SQLException is rethrown wrapped.
     */
    public static Map<String, Object> getResultSetDataMap(final ResultSet rs)
            throws SQLException {
        final Map<String, Object> dataMap = new HashMap<>();
        try {
            final ResultSetMetaData meta = rs.getMetaData();
            if (rs.next()) {
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    dataMap.put(meta.getColumnLabel(i), rs.getObject(i));
                }
            }
        } catch (final SQLException sqle) {
            throw new SQLException("Exception while processing result set", sqle);
        } finally {
            DatabaseUtil.closeResultSet(rs);
        }
        return dataMap;
    }
}
