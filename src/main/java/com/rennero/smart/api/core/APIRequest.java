/*
 * Wraps an incoming servlet request and, once init runs, derives the API call from attributes set
 * earlier in the chain. Those attributes are PATH_INFO, API_VERSION, HTTP_METHOD, API_RESOURCE and
 * TENANT. From them it resolves the Resource definition through APIResource and splits the path
 * into resource parameters. For GET it parses paging, ordering, field and search parameters. For
 * POST and PUT it reads the JSON body under the resource's root key. It picks the handler class
 * for the HTTP method, and the getters return these derived values rather than the raw request's.
 */
package com.rennero.smart.api.core;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.multitenant.Tenant;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;
import org.javalite.common.Inflector;
import org.joda.time.DateTimeZone;

public class APIRequest extends HttpServletRequestWrapper {

    private static final Logger         logger           = Logger.getLogger("APIRequest.class");
    private static final ObjectMapper   mapper           = new ObjectMapper();

    /**
     * This default is overwritten by the API_VERSION attribute in init.
     */
    private String                      apiVersion       = "v1";
    private String                      resourceName;
    private String[]                    resourceParams;
    private Map<String, List<String>>   searchParams     = new HashMap<String, List<String>>();
    private int                         page             = 1;
    private int                         limit            = 50;
    private String                      orderBy;
    private String[]                    fields;
    private String                      alias;

    private Resource                    resource;
    private String                      requestHandlerClass;
    private String                      requestHandlerMethod;
    private String                      method;
    private String                      dataContext;
    private String                      companyDataContext;
    private Object                      rawData;
    private boolean                     bulkOperation;
    private String[]                    pathSegments;

    private Tenant                      tenant           = null;

    public APIRequest(HttpServletRequest request) {
        super(request);
    }

    /**
     * Must be called before any getter is used, because every derived field below is filled here.
     * It throws InvalidRequestDataException when the resource is unknown or the body is unusable.
     */
    public void init() throws IOException, InvalidRequestDataException {
        HttpServletRequest request = this.getHttpServletRequest();
        // Requires PATH_INFO to contain a "vN/" segment. For example, "/api/v1/orders/42" splits
        // into "/api/" and "orders/42", and the second part splits into ["orders", "42"].
        pathSegments = ((String) request.getAttribute("PATH_INFO")).split("v(\\d+)/", 2)[1].split("/");

        apiVersion = (String) request.getAttribute("API_VERSION");

        method = (String) request.getAttribute("HTTP_METHOD");
        resourceName = (String) request.getAttribute("API_RESOURCE");
        // The request is passed along so that APIResource can build the resource's macro context
        // from this request's parameters and attributes.
        resource = APIResource.getResource(apiVersion, resourceName, this);
        if (resource == null) {
            logger.log(Level.SEVERE, "Exception while setting resource for request - " + this.getPathInfo());
            throw new InvalidRequestDataException(APIErrorCodes.Errors.RESOURCE_NOT_FOUND);
        }

        // Everything after the resource name becomes a resource parameter. In the example above,
        // resourceParams becomes ["42"]. It stays null when only the resource name is present.
        if (pathSegments.length > 1) {
            resourceParams = Arrays.copyOfRange(pathSegments, 1, pathSegments.length);
        }

        dataContext = this.getParameter("dataContext");
        // The tenant is optional. When it is null, getTenantTimeZoneId falls back to the JVM
        // default zone.
        if (this.getAttribute("TENANT") != null) {
            tenant = (Tenant) this.getAttribute("TENANT");
        }
        alias = this.getParameter("alias");
        // If the caller gave no alias parameter, the alias defined on the resource is used.
        if (StringUtils.isEmpty(alias)) {
            alias = this.getResource().getAlias();
        }

        companyDataContext = this.getParameter("companyDataContext");

        if ("GET".equalsIgnoreCase(method)) {
            parsePage();
            parseLimit();
            orderBy = this.getParameter("order");
            parseSearchParams();

            String queryParams = this.getParameter("fields");
            if (!StringUtils.isEmpty(queryParams)) {
                fields = queryParams.split(",");
            }

        } else if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {

            // The body's root key comes from the resource alias, or from the resource id when the
            // alias is empty.
            String dtoRootName = StringUtils.isEmpty(resource.getAlias()) ? resource.getId() : resource.getAlias();
            ObjectReader reader = mapper.reader(Map.class);

            try {
                Map<String, Object> parsedData = reader.readValue(getInputStream());
                // A body that is the JSON literal null yields a null map and is rejected here.
                if (parsedData == null) {
                    throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA);
                }
                // A singular root key means a single record. For example, with root "orders", the
                // body {"order":{...}} sets rawData to that object. The body {"orders":[...]}
                // falls through to the plural key and marks the request as a bulk operation.
                rawData = parsedData.get(Inflector.singularize(dtoRootName));
                if (rawData == null) {
                    rawData = parsedData.get(dtoRootName);
                    if (rawData == null) {
                        throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA);
                    } else {
                        bulkOperation = true;
                    }
                }
            } catch (ClassCastException e) {
                // Each failure is mapped to its own error code: a ClassCastException gives
                // JSON_OBJECT_EXPECTED, a syntax error gives INVALID_JSON, and a mapping error
                // gives INVALID_REQUEST_DATA. Any other IOException propagates.
                logger.log(Level.INFO, "ClassCastException while setting data - " + this.getPathInfo(), e);
                throw new InvalidRequestDataException(APIErrorCodes.Errors.JSON_OBJECT_EXPECTED, e);
            } catch (JsonParseException e) {
                logger.log(Level.INFO, "JsonParseException while setting data - " + this.getPathInfo(), e);
                throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_JSON, e);
            } catch (JsonMappingException e) {
                logger.log(Level.INFO, "JsonMappingException while setting data - " + this.getPathInfo(), e);
                throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, e);
            }
        }

        // The handler method name is always processRequest, and only the class varies by method. A
        // method other than GET, POST, PUT or DELETE leaves requestHandlerClass null.
        requestHandlerMethod = "processRequest";
        if ("GET".equalsIgnoreCase(method)) {
            requestHandlerClass = resource.getReadHandler();
        } else if ("POST".equalsIgnoreCase(method)) {
            requestHandlerClass = resource.getCreateHandler();
        } else if ("PUT".equalsIgnoreCase(method)) {
            requestHandlerClass = resource.getUpdateHandler();
        } else if ("DELETE".equalsIgnoreCase(method)) {
            requestHandlerClass = resource.getDeleteHandler();
        }
    }

    public HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) super.getRequest();
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Commas separate terms, and a term containing "|" is split into OR terms. For example,
     * q="a=1,b=2|c=3" gives AND ["a=1"] and OR ["b=2", "c=3"]. A key is only added when its list
     * is non-empty, so with no q the map stays empty.
     */
    private void parseSearchParams() {
        String search = this.getParameter("q");
        List<String> andSearchParams = new ArrayList<String>();

        List<String> orSearchParams = new ArrayList<String>();
        if (!StringUtils.isEmpty(search)) {
            String[] searches = search.split(",");
            for (int i = 0; i < searches.length; i++) {
                if (searches[i].contains("|")) {
                    String[] splitedSearch = searches[i].split("\\|");
                    for (int j = 0; j < splitedSearch.length; j++) {
                        orSearchParams.add(splitedSearch[j]);
                    }
                } else {
                    andSearchParams.add(searches[i]);
                }
            }
        }
        if (!andSearchParams.isEmpty()) {
            logger.log(Level.INFO, "andSearchParams  " + " in  APIRequest              : " + andSearchParams);
            searchParams.put("AND", andSearchParams);
        }
        if (!orSearchParams.isEmpty()) {
            logger.log(Level.INFO, "orSearchParams " + " in APIRequest                  : " + orSearchParams);
            searchParams.put("OR", orSearchParams);
        }
    }

    /**
     * Clamps the limit to the range 1 to 1000 and uses 50 when the parameter is absent or not
     * numeric. For example, limit=5000 becomes 1000, limit=0 becomes 1, and limit=abc becomes 50.
     */
    private void parseLimit() {
        try {
            limit = this.getParameter("limit") == null ? 50 : Integer.parseInt(this.getParameter("limit"));
            if (limit > 1000) {
                limit = 1000;
            }

            if (limit <= 0) {
                limit = 1;
            }
        } catch (NumberFormatException e) {
            limit = 50;
        }
    }

    /**
     * Only a missing or non-numeric value falls back to 1. Zero and negative pages are kept as
     * given.
     */
    private void parsePage() {
        try {
            page = this.getParameter("page") == null ? 1 : Integer.parseInt(this.getParameter("page"));
        } catch (NumberFormatException e) {
            page = 1;
        }
    }

    @Override
    public String getMethod() {
        return method;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public String getResourceName() {
        return resourceName;
    }

    /**
     * Returns a copy, or null when there were no path segments after the resource name.
     */
    public String[] getResourceParams() {
        return APIRequest.copyArray(resourceParams);
    }

    /**
     * Copies only the map; the AND and OR lists inside are the same list objects this request
     * holds.
     */
    public Map<String, List<String>> getSearchParams() {
        Map<String, List<String>> params = this.searchParams;
        Map<String, List<String>> copy = new HashMap<String, List<String>>();
        if (params != null && !params.isEmpty()) {
            copy.putAll(params);
        }
        return copy;
    }

    public String[] getFields() {
        return APIRequest.copyArray(fields);
    }

    public int getPage() {
        return page;
    }

    public int getLimit() {
        return this.limit;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public Resource getResource() {
        return resource;
    }

    public String getRequestHandlerClass() {
        return requestHandlerClass;
    }

    public String getRequestHandlerMethod() {
        return requestHandlerMethod;
    }

    public Object getRawData() {
        return rawData;
    }

    public boolean isBulkOperation() {
        return bulkOperation;
    }

    /**
     * True only for a GET whose path carries at least one segment after the resource name, such as
     * "orders/42".
     */
    public boolean isSearchById() {
        if ("GET".equalsIgnoreCase(method) && resourceParams != null && resourceParams.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The id is the first segment after the resource name; any later segments are ignored here.
     */
    public String getResourceId() {
        String resourceId = null;
        if (resourceParams != null && resourceParams.length > 0) {
            resourceId = resourceParams[0];
        }
        return resourceId;
    }

    public String getDataContext() {
        return dataContext;
    }

    public String getCompanyDataContext() {
        return companyDataContext;
    }

    // Defensive copy; null or empty input yields null
    private static String[] copyArray(final String[] array) {
        String[] arrayCopy = null;
        if (array != null && array.length > 0) {
            arrayCopy = new String[array.length];
            System.arraycopy(array, 0, arrayCopy, 0, array.length);
        }
        return arrayCopy;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public String getTenantTimeZoneId() {
        String timezoneId;
        if (tenant != null) {
            timezoneId = tenant.getTimeZoneId();
        } else {
            timezoneId = DateTimeZone.getDefault().getID();
        }
        return timezoneId;
    }
}
