/*
 * Runs a write request against one resource inside a single database transaction. The HTTP method
 * selects create (POST), update (PUT) or delete (DELETE), and each entry of the parsed request
 * data passes through overridable before and after hooks around a ResourceDataAccessor call. On
 * success the connection is committed, the request is audited and, if configured, the resource's
 * sync timestamp is refreshed. Data-access, invalid-data and SQL failures roll back, log the
 * request and send a 400 or 500 error, and destroy() always runs last. Subclasses change behaviour
 * by overriding the empty hooks or the create and update methods.
 */
package com.rennero.smart.api.handler;

import com.rennero.raymedi.common.util.DebugUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIRequestData;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.util.APIDefaults;
import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/**
 * {@link RequestProcessor} implementation for Save API. Handles Create/Update/Delete.
 * 
 * This class may be extended for any custom transformations/processing that needs to be performed
 * during request processing.
 * 
 */
public class DefaultAPISave extends AbstractRequestProcessor {

    private static final Logger logger = Logger.getLogger("DefaultAPISave.class");

    /**
     * Empty override that adds no checks of its own; a subclass can fill it in and throw
     * InvalidRequestDataException to reject the data.
     */
    @Override
    protected void afterValidate() throws InvalidRequestDataException {

    }

    /**
     * Empty override that adds no checks of its own; a subclass can fill it in and throw
     * InvalidRequestDataException to reject the data.
     */
    @Override
    protected void beforeValidate() throws InvalidRequestDataException {

    }

    @Override
    public void processRequest(APIRequest request, APIResponse response) {
        try {
            // When init reports failure, no transaction is started and nothing is written, but the
            // finally block still calls destroy().
            if (!init(request, response)) {
                return;
            }

            boolean success = false;
            // Auto-commit is turned off so that every entry of a bulk request lands in one
            // transaction; without it each row would commit on its own, and a failure on a later
            // entry could no longer be rolled back.
            this.getConnection().setAutoCommit(false);
            String method = request.getMethod();

            // The method name is matched without regard to case. Any other method leaves success
            // false, so nothing is committed and no response is written here.
            if ("POST".equalsIgnoreCase(method)) {
                success = handleCreate(request, response);
            } else if ("PUT".equalsIgnoreCase(method)) {
                success = handleUpdate(request, response);
            } else if ("DELETE".equalsIgnoreCase(method)) {
                success = handleDelete(request, response);
            }

            // A false result means create or update returned a null id and status 500 is already
            // set, so commit, audit and the timestamp update are all skipped. On success the
            // commit happens before the audit and the sync timestamp update, which reuse the same
            // connection.
            if (success) {
                this.getConnection().commit();
                audit(request);

                if (APIDefaults.isUpdateResourceSyncTS()) {
                    APIUtils.updateResourceSyncTS(getConnection(), this.getFilteredResource().getId());
                }
            }

            // Reached on every path that throws nothing, including when success is false or the
            // method was not matched.
            afterCommit();
        } catch (DataAccessException e) {            
            DBUtils.rollback(this.getConnection());
            DebugUtil.printRequestDetails(request);
            logger.log(Level.SEVERE, "DataAccessException occurred while processing request : ", e);
            // A generic database error is reported to the client as 500 INTERNAL_PROCESSING_ERROR.
            // Any other DataAccessException error code is passed through with status 400.
            if (e.getError() == APIErrorCodes.Errors.GENERIC_DATABASE_ERROR) {
                response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
            } else {
                response.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, e.getError());
            }

        } catch (InvalidRequestDataException e) {
            DBUtils.rollback(this.getConnection());
            DebugUtil.printRequestDetails(request);
            logger.log(Level.SEVERE, "InvalidRequestDataException occurred while processing request ", e);
            // The exception's own JSON form becomes the body of the 400 response.
            response.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, e.toJSONString());
        } catch (SQLException e) {
            DBUtils.rollback(this.getConnection());
            DebugUtil.printRequestDetails(request);
            // SQL failures always map to 500 INTERNAL_PROCESSING_ERROR; the vendor error code is
            // logged separately from the stack trace.
            logger.log(Level.SEVERE, "SQLException occurred while processing request - ErrorCode is: ", e.getErrorCode());
            logger.log(Level.SEVERE, "SQLException occurred while processing request : ", e);
            response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
        } finally {
            // Runs on every path, including the early return from init and after an error response
            // has been sent.
            super.destroy();
        }
    }

    /**
     * Creates one row per entry, in entry order, and collects the id the accessor returns for
     * each. A null id stops the loop, sets status 500 and returns false, so the caller skips the
     * commit and the earlier inserts stay uncommitted. The bulk hooks wrap the loop only for bulk
     * requests, while beforeCreate and afterCreate run for every entry. It replies 201 with the
     * ids. An IOException while sending becomes a 500 error, but the method still returns true, so
     * the transaction is committed.
     */
    private boolean handleCreate(APIRequest request, APIResponse response) throws DataAccessException,
            InvalidRequestDataException {
        APIRequestData requestDataSet = this.getRequestData();

        String createdIds = null;
        List<String> createdIdList = new ArrayList<String>(requestDataSet.size());
        ResourceDataAccessor resourceDataAccessor = new ResourceDataAccessor(this.getFilteredResource(),
                this.getConnection());

        if (request.isBulkOperation()) {
            beforeBulkCreate(requestDataSet);
        }

        for (RequestData requestData : requestDataSet) {
            beforeCreate(requestData);
            createdIds = create(resourceDataAccessor, requestData);

            if (createdIds == null) {
                resourceDataAccessor.close();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return false;
            }

            createdIdList.add(createdIds);
            afterCreate(requestData, createdIds);
        }

        // Receives every created id in entry order; for example, three entries give a list of
        // three ids.
        if (request.isBulkOperation()) {
            afterBulkCreate(request, createdIdList);
        }

        resourceDataAccessor.close();
        try {
            sendResponse(request, response, createdIdList, HttpServletResponse.SC_CREATED);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IOException occurred while processing request : ", e);
            response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
        }
        return true;
    }

    /**
     * Works like handleCreate but for PUT. beforeBulkUpdate runs before the accessor is built, and
     * each entry goes through beforeUpdate, update and afterUpdate. A null id sets status 500 and
     * returns false, so nothing is committed. On success it replies 200 with the updated ids, and
     * an IOException while sending still returns true.
     */
    private boolean handleUpdate(APIRequest request, APIResponse response) throws DataAccessException,
            InvalidRequestDataException {

        APIRequestData requestDataSet = this.getRequestData();
        List<String> updatedIdList = new ArrayList<String>(requestDataSet.size());

        String updatedId = null;

        if (request.isBulkOperation()) {
            beforeBulkUpdate(requestDataSet);
        }
        ResourceDataAccessor resourceDataAccessor = new ResourceDataAccessor(this.getFilteredResource(),
                this.getConnection());

        for (RequestData requestData : requestDataSet) {
            beforeUpdate(requestData);
            updatedId = update(resourceDataAccessor, requestData);

            if (updatedId == null) {
                resourceDataAccessor.close();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return false;
            }

            updatedIdList.add(updatedId);
            afterUpdate(requestData, updatedId);

        }

        if (request.isBulkOperation()) {
            afterBulkUpdate(request, updatedIdList);
        }

        resourceDataAccessor.close();
        try {
            sendResponse(request, response, updatedIdList, HttpServletResponse.SC_OK);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IOException occurred while processing update request : ", e);
            response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
        }
        return true;

    }

    /**
     * Handles DELETE: each entry goes through beforeDelete, delete and afterDelete, the bulk hooks
     * wrapping the loop for bulk requests, then the response is sent with status 200 with the
     * deleted ids. Returns true unless a hook or the delete throws.
     */
    private boolean handleDelete(APIRequest request, APIResponse response) throws DataAccessException,
            InvalidRequestDataException {
        APIRequestData requestDataSet = this.getRequestData();
        List<String> deletedIdList = new ArrayList<String>(requestDataSet.size());

        if (request.isBulkOperation()) {
            beforeBulkDelete(requestDataSet);
        }

        ResourceDataAccessor resourceDataAccessor = new ResourceDataAccessor(this.getFilteredResource(),
                this.getConnection());
        for (RequestData requestData : requestDataSet) {
            beforeDelete(requestData);
            String deletedId = delete(resourceDataAccessor, requestData, this.getFilteredResource());
            deletedIdList.add(deletedId);
            afterDelete(requestData, deletedId);
        }

        if (request.isBulkOperation()) {
            afterBulkDelete(request, deletedIdList);
        }

        resourceDataAccessor.close();
        try {
            sendResponse(request, response, deletedIdList, HttpServletResponse.SC_OK);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IOException occurred while processing create request : ", e);
            response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
        }
        return true;

    }

    /**
     * Delegates unchanged to the base class. A subclass can return false here to stop processing
     * before the transaction starts.
     */
    @Override
    protected boolean init(APIRequest request, APIResponse response) {
        return super.init(request, response);
    }

    /**
     * Hook to specify action to be performed before processing a single create request.
     * 
     * @param requestData
     * @throws DataAccessException
     * @throws InvalidRequestDataException
     */
    protected void beforeCreate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {

    }

    /**
     * Hook to specify action to be performed before processing a bulk create request.
     * 
     * @param requestDataSet
     * @throws DataAccessException
     * @throws InvalidRequestDataException
     */
    protected void beforeBulkCreate(APIRequestData requestDataSet) throws DataAccessException,
            InvalidRequestDataException {

    }

    /**
     * Hook to specify action to be performed after processing a single create request.
     * 
     * @param requestData
     * @param createdId
     * @throws DataAccessException
     * @throws InvalidRequestDataException
     */
    protected void afterCreate(RequestData requestData, String createdId) throws DataAccessException,
            InvalidRequestDataException {

    }

    /**
     * Hook to specify action to be performed after commiting a single/bulk request.
     * 
     * @throws InvalidRequestDataException
     */
    protected void afterCommit() throws InvalidRequestDataException {

    }

    /**
     * Hook to specify action to be performed after processing a bulk create request.
     * 
     * @param request
     * @param createdIdList
     * @throws DataAccessException
     * @throws InvalidRequestDataException
     */
    protected void afterBulkCreate(APIRequest request, List<String> createdIdList) throws DataAccessException,
            InvalidRequestDataException {

    }

    /**
     * Hook to specify action to be performed before processing a single update request.
     * 
     * @param requestData
     * @throws DataAccessException
     * @throws InvalidRequestDataException
     */
    protected void beforeUpdate(RequestData requestData) throws DataAccessException, InvalidRequestDataException {

    }

    /**
     * Hook to specify action to be performed before processing a bulk update request.
     * 
     * @param requestDataSet
     * @throws DataAccessException
     * @throws InvalidRequestDataException
     */
    protected void beforeBulkUpdate(APIRequestData requestDataSet) throws DataAccessException,
            InvalidRequestDataException {

    }

    /**
     * Hook to specify action to be performed after processing a single update request.
     * 
     * @param requestData
     * @param updatedId
     * @throws DataAccessException
     * @throws InvalidRequestDataException
     */
    protected void afterUpdate(RequestData requestData, String updatedId) throws DataAccessException,
            InvalidRequestDataException {

    }

    /**
     * Hook run once after every entry of a bulk update has succeeded, given the updated ids in
     * entry order. It is not called for single updates or when an update returned null.
     */
    protected void afterBulkUpdate(APIRequest request, List<String> updatedIdList) throws DataAccessException,
            InvalidRequestDataException {

    }

    /**
     * Hook to specify action to be performed before processing a single delete request.
     * 
     * @param requestData
     * @throws DataAccessException
     * @throws InvalidRequestDataException
     */
    protected void beforeDelete(RequestData requestData) throws DataAccessException, InvalidRequestDataException {

    }

    /**
     * Hook to specify action to be performed before processing a bulk delete request.
     * 
     * @param requestDataSet
     * @throws DataAccessException
     * @throws InvalidRequestDataException
     */
    protected void beforeBulkDelete(APIRequestData requestDataSet) throws DataAccessException,
            InvalidRequestDataException {

    }

    /**
     * Hook to specify action to be performed after processing a single delete request.
     * 
     * @param requestData
     * @param deletedId
     * @throws DataAccessException
     * @throws InvalidRequestDataException
     */
    protected void afterDelete(RequestData requestData, String deletedId) throws DataAccessException,
            InvalidRequestDataException {

    }

    /**
     * Hook run once, after the per-entry beforeDelete calls of a bulk delete, with the same list
     * that is then sent in the response.
     */
    protected void afterBulkDelete(APIRequest request, List<String> deletedIdList) throws DataAccessException,
            InvalidRequestDataException {

    }

    /**
     * Records the resource name, the request's resource id, the HTTP method, the user id and the
     * raw body through APIUtils.auditRequest on the shared connection. A null raw body is recorded
     * as an empty string. processRequest calls this only after a successful commit.
     */
    protected void audit(APIRequest request) {
        String rawData = request.getRawData() == null ? "" : request.getRawData().toString();
        APIUtils.auditRequest(this.getConnection(), this.getFilteredResource().getName(), request.getResourceId(),
            request.getMethod(), getUserId(), rawData);
    }

    /**
     * Override point for inserting one entry. The default returns the id from
     * ResourceDataAccessor.create; returning null makes handleCreate fail the whole request with
     * status 500.
     */
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
        return resourceDataAccessor.create(requestData);
    }

    /**
     * Override point for updating one entry. The default returns the id from
     * ResourceDataAccessor.update; returning null makes handleUpdate fail the whole request with
     * status 500.
     */
    protected String update(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
        return resourceDataAccessor.update(requestData);
    }

    /**
     * Override point for deleting one entry. The default removes the root row whose id the entry
     * holds under the name of the root segment's id attribute, and returns that id.
     */
    protected String delete(ResourceDataAccessor resourceDataAccessor, RequestData requestData, Resource resource)
            throws DataAccessException, InvalidRequestDataException {
        Object id = requestData.get(resource.getRootSegment().getIdAttribute().getName());
        return resourceDataAccessor.delete(id.toString());
    }

    /**
     * Bulk requests get every id as an array. Single requests get only the first id, so the list
     * needs at least one entry; for example, ["12"] is answered with "12".
     */
    private static void sendResponse(APIRequest request, APIResponse response, List<String> createdIdList, int status) throws IOException {
        response.setStatus(status);
        if (request.isBulkOperation()) {
            response.sendSuccessResponse(createdIdList.toArray(new String[createdIdList.size()]));
        } else {
            response.sendSuccessResponse(createdIdList.get(0));
        }
    }

}
