/*
 * Turns one raw record map, or a list of them, into RequestData objects that all share the same
 * resource, mode, UTC flag and user. The result can be iterated in input order. Construction stops
 * at the first record whose RequestData constructor throws, so no partial object is returned.
 */
package com.rennero.smart.api.core;

import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Resource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class APIRequestData implements Iterable<RequestData> {

    private final List<RequestData> requestDataList = new ArrayList<RequestData>();

    public APIRequestData(Resource resource, Map<String, Object> rawData, RequestData.MODES mode, boolean useUTC, String user) throws InvalidRequestDataException, ModelDefinitionException {
        this.requestDataList.add(createRequestData(resource, rawData, mode, useUTC, user));
    }

    /**
     * Each map is converted in list order. An empty list gives an instance with size 0.
     */
    public APIRequestData(Resource resource, List<Map<String, Object>> rawData, RequestData.MODES mode, boolean useUTC, String user) throws InvalidRequestDataException, ModelDefinitionException {
        for (Map<String, Object> eachRawData : rawData) {
            this.requestDataList.add(createRequestData(resource, eachRawData, mode, useUTC, user));
        }
    }

    private static RequestData createRequestData(Resource resource, Map<String, Object> rawData, RequestData.MODES mode, boolean useUTC, String user) throws InvalidRequestDataException, ModelDefinitionException  {
        return new RequestData(resource, rawData, mode, useUTC, user);
    }

    @Override
    public Iterator<RequestData> iterator() {
        return this.requestDataList.iterator();
    }

    /**
     * Returns the internal list itself, so changes made by a caller are seen by the iterator and
     * by size.
     */
    public List<RequestData> getRequestDataList() {
        return requestDataList;
    }

    public int size() {
        return requestDataList.size();
    }
}
