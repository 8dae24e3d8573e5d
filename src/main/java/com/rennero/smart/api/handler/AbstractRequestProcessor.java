/*
 * Base of the request handlers. init opens the connection for the request's tenant, filters the
 * resource for the tenant's market and vertical and, for POST and PUT, builds and validates the
 * request data (for DELETE, from the id in the path); a failure is answered here and init returns
 * false. destroy closes what init opened.
 */
package com.rennero.smart.api.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIRequestData;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.core.APIValidator;
import com.rennero.smart.api.db.ConnectionFactory;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.multitenant.Tenant;
import com.rennero.smart.api.util.APIDefaults;
import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/**
 * Subclasses call init first and stop when it returns false, because the error response has then
 * already been sent. They call destroy in a finally block, because init may have opened the
 * connection before failing. The fields hold the state of the request given to the latest init
 * call.
 */
public abstract class AbstractRequestProcessor implements RequestProcessor {

    private static final Logger logger = Logger.getLogger("AbstractRequestProcessor.class");

    /**
     * Opened in init for the request's tenant, then closed and set back to null by destroy; it
     * stays null when the data source throws.
     */
    private Connection connection;
    /**
     * A per-request copy, so filtering by market and vertical never changes the loaded Resource
     * that other requests share.
     */
    private Resource filteredResource;
    /**
     * Set only for POST, PUT and DELETE; a GET leaves it as it was, which is null on a new
     * instance.
     */
    private APIRequestData requestData;
    private String userId;

    /**
     * The raw data is cast to a List of Map and to a Map after instanceof checks, which cannot see
     * type arguments.
     */
    @SuppressWarnings("unchecked")
    protected boolean init(APIRequest request, APIResponse response) {
        try {
            Tenant tenant = request.getTenant();
            userId = (String) request.getAttribute(APIUtils.REQUEST_ATTRIBUTE_LOGINID);
            // The resource is filtered before the connection is opened, so a
            // ModelDefinitionException here leaves no connection for destroy to close.
            filteredResource = request.getResource().getFilteredResource(APIUtils.getMarketIdForTenant(tenant),
                    APIUtils.getVerticalIdForTenant(tenant));
            // From here on, a failed validation still leaves this connection open, which is why
            // callers must run destroy even when init returns false.
            connection = ConnectionFactory.getDataSource().getConnection(tenant);

            String method = request.getMethod();
            if (APIUtils.METHOD_HTTP_POST.equalsIgnoreCase(method) || APIUtils.METHOD_HTTP_PUT.equalsIgnoreCase(method)) {
                RequestData.MODES mode = APIUtils.METHOD_HTTP_POST.equalsIgnoreCase(method) ? RequestData.MODES.CREATE
                        : RequestData.MODES.UPDATE;
                Object rawData = request.getRawData();
                // The hook runs before the shape of the body is checked; an
                // InvalidRequestDataException it throws is answered with 400 like any other bad
                // data.
                beforeValidate();
                // A bulk request must carry a JSON array and any other request a JSON object; the
                // wrong shape gives a 400 with JSON_ARRAY_EXPECTED or JSON_OBJECT_EXPECTED.
                if (request.isBulkOperation()) {
                    if (!(rawData instanceof List)) {
                        throw new InvalidRequestDataException(APIErrorCodes.Errors.JSON_ARRAY_EXPECTED);
                    }
                    requestData = new APIRequestData(filteredResource, (List<Map<String, Object>>) rawData, mode,
                            APIDefaults.isUtcEnabled(), userId);
                } else {
                    if (!(rawData instanceof Map)) {
                        throw new InvalidRequestDataException(APIErrorCodes.Errors.JSON_OBJECT_EXPECTED);
                    }
                    requestData = new APIRequestData(filteredResource, (Map<String, Object>) rawData, mode,
                            APIDefaults.isUtcEnabled(), userId);
                    // Only a single update is checked against the path: the path id must be valid,
                    // and the id attribute of the first built record must match it. Creates and
                    // bulk updates skip this check.
                    if (mode == RequestData.MODES.UPDATE) {
                        APIValidator.validateRequestId(request.getResourceId());
                        APIValidator.validateRequestId(requestData.getRequestDataList().get(0),
                                filteredResource.getIdAttributeName(), request.getResourceId());
                    }
                }
                // Reached only when the data was built and checked without error; GET and DELETE
                // run neither hook.
                afterValidate();
            } else if (APIUtils.METHOD_HTTP_DELETE.equalsIgnoreCase(method)) {
                // The request data of a DELETE is the id in the path
                APIValidator.validateRequestId(request.getResourceId());
                // A DELETE has no body, so a one-entry map from the id attribute name to the path
                // id goes through the same APIRequestData constructor as the other writes.
                Map<String, Object> idData = new HashMap<String, Object>();
                idData.put(filteredResource.getIdAttributeName(), request.getResourceId());
                requestData = new APIRequestData(filteredResource, idData, RequestData.MODES.DELETE,
                        APIDefaults.isUtcEnabled(), userId);
            }
            return true;
        } catch (InvalidRequestDataException e) {
            // Only these three exceptions are answered here; any other exception passes out of
            // init unanswered, to the caller.
            logger.log(Level.INFO, "Invalid request data", e);
            response.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, e.toJSONString());
        } catch (ModelDefinitionException e) {
            logger.log(Level.SEVERE, "Invalid model for resource " + request.getResourceName(), e);
            response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Unable to open a connection for " + request.getResourceName(), e);
            response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
        }
        return false;
    }

    /** Hook run before the request data is built and validated. */
    protected void beforeValidate() throws InvalidRequestDataException {
    }

    /** Hook run after the request data is built and validated. */
    protected void afterValidate() throws InvalidRequestDataException {
    }

    protected Connection getConnection() {
        return connection;
    }

    protected APIRequestData getRequestData() {
        return requestData;
    }

    protected Resource getFilteredResource() {
        return filteredResource;
    }

    protected String getUserId() {
        return userId;
    }

    /**
     * A close error is logged and not thrown, so the response already sent stands; setting the
     * field to null makes a second call do nothing.
     */
    protected void destroy() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Exception while closing connection", e);
            }
            connection = null;
        }
    }
}
