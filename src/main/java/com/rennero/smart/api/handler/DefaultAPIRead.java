/*
 * Runs a read request (GET) against one resource. The fields, the order and the searches of the
 * request are checked first: a bad one answers 400 with the error JSON. The root records, or the
 * one record of a search by id, are then written to the response's serializer with their child
 * segments, through MultiListDataAccessor when the root segment has sections, else through
 * ResourceDataAccessor, with dates in the time zone that the TimeZoneProvider gives.
 */
package com.rennero.smart.api.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.core.APISearchHelper;
import com.rennero.smart.api.core.APIValidator;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.MultiListDataAccessor;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.util.APIDefaults;
import com.rennero.smart.api.util.APIErrorCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

/**
 * Each call runs init, checks the fields and order, builds the searches, and reads and serializes.
 * It always ends in destroy, and every failure is answered here with 400 or 500.
 */
public class DefaultAPIRead extends AbstractRequestProcessor {

    private static final Logger logger = Logger.getLogger("DefaultAPIRead.class");

    @Override
    public void processRequest(APIRequest request, APIResponse response) {
        try {
            // When init returns false it has already sent the error; the return still passes
            // through the finally block, so a connection opened before the failure gets closed.
            if (!init(request, response)) {
                return;
            }
            Resource resource = this.getFilteredResource();
            Segment rootSegment = resource.getRootSegment();
            String[] fields = request.getFields();
            // Fields and order are checked against the filtered root segment, so a bad name is
            // answered before the database is read.
            APIValidator.validateFields(rootSegment, fields);
            APIValidator.validateOrderBy(rootSegment, request.getOrderBy());

            List<Search> searches = getSearches(request, resource);
            // The time zone is looked up through the open connection, so this must come after
            // init.
            String timeZoneId = APIDefaults.getTimeZoneProvider().getTimeZoneId(getConnection(), request);
            // A null section list and an empty one both choose ResourceDataAccessor; both
            // accessors get the same arguments.
            if (rootSegment.getSections() != null && !rootSegment.getSections().isEmpty()) {
                MultiListDataAccessor accessor = new MultiListDataAccessor(resource, getConnection());
                try {
                    accessor.read(response.getSerializer(), searches, fields, request.getOrderBy(), request.getPage(),
                            request.getLimit(), request.isSearchById(), request.getAlias(), timeZoneId, response);
                } finally {
                    // This inner finally closes the accessor, even when read throws, before
                    // destroy in the outer finally closes the connection it was built on.
                    accessor.close();
                }
            } else {
                ResourceDataAccessor accessor = new ResourceDataAccessor(resource, getConnection());
                try {
                    accessor.read(response.getSerializer(), searches, fields, request.getOrderBy(), request.getPage(),
                            request.getLimit(), request.isSearchById(), request.getAlias(), timeZoneId, response);
                } finally {
                    accessor.close();
                }
            }
        } catch (InvalidRequestDataException e) {
            logger.log(Level.INFO, "InvalidRequestDataException occurred while processing request ", e);
            response.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, e.toJSONString());
        } catch (DataAccessException e) {
            // A DataAccessException carrying GENERIC_DATABASE_ERROR becomes a 500 with the generic
            // internal error; any other error code goes back to the client as a 400.
            logger.log(Level.SEVERE, "DataAccessException occurred while processing request : ", e);
            if (e.getError() == APIErrorCodes.Errors.GENERIC_DATABASE_ERROR) {
                response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
            } else {
                response.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, e.getError());
            }
        } catch (Exception e) {
            // This also catches runtime failures from init and the accessors, and answers each
            // with a generic 500.
            logger.log(Level.SEVERE, "Exception occurred while processing request : ", e);
            response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
        } finally {
            destroy();
        }
    }

    /** The search by id, or the AND and OR searches of the q parameter. */
    private static List<Search> getSearches(APIRequest request, Resource resource) throws InvalidRequestDataException {
        // A search by id yields exactly one Search and ignores the q parameters; a null criterion
        // from the helper gives an INVALID_RECORD_ID error naming the id.
        List<Search> searches = new ArrayList<Search>();
        if (request.isSearchById()) {
            APIValidator.validateRequestId(request.getResourceId());
            Search search = APISearchHelper.getSearchByIdCriteria(request.getResourceId(), resource);
            if (search == null) {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_RECORD_ID, "", request.getResourceId());
            }
            searches.add(search);
            return searches;
        }
        // Each value under each search-parameter key becomes its own Search, with the map key
        // passed as the fourth argument. Two values under one key give two searches, each with its
        // own statement key. The first value the helper cannot parse stops the loop with
        // INVALID_SEARCH_PARAM for q. With no parameters the list is empty.
        for (Map.Entry<String, List<String>> entry : request.getSearchParams().entrySet()) {
            for (String param : entry.getValue()) {
                Search search = APISearchHelper.getSearchCriteria(param, resource, APIDefaults.isUtcEnabled(), entry.getKey());
                if (search == null) {
                    throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_SEARCH_PARAM, "q", param);
                }
                searches.add(search);
            }
        }
        return searches;
    }
}
