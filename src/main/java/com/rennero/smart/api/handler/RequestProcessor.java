/*
 * Contract for a handler that processes one API request and writes its result to the response; it
 * may throw any exception.
 */
package com.rennero.smart.api.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;

public interface RequestProcessor {

    void processRequest(APIRequest apiRequest, APIResponse apiResponse) throws Exception;

}
