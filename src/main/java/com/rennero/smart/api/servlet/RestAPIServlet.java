/*
 * Serves every REST API call. The servlet parses the request, builds a response whose serializer
 * matches the Accept header, and invokes the handler method named by the request through
 * reflection. Handler classes must implement RequestProcessor and expose a public method taking
 * (APIRequest, APIResponse). Failures become JSON error responses, 400 for invalid request data
 * and 500 otherwise, and any initialized response is cleaned up at the end. API definitions and
 * file upload are set up at startup, and the upload queue is stopped on destroy.
 */
package com.rennero.smart.api.servlet;

import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.file.FileUploadFactory;
import com.rennero.smart.api.handler.RequestProcessor;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.util.APIDefaults;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestAPIServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger("RestAPIServlet.class");

	/* Loads the api dir when the web app starts, and starts the S3 upload queue when s3config.yml
	 * in the api dir (or the smart_api_file_prop table) configures it */
	@Override
	public void init() {
		APIDefaults.initAPI();
		try {
			// A failed upload setup is only logged, so the servlet still serves API calls.
			FileUploadFactory.initialize(SetupConfig.appDir + File.separator + "api" + File.separator + "s3config.yml");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while initializing the file upload", e);
		}
	}

	@Override
	public void destroy() {
		// Stops the queue started by FileUploadFactory.initialize when the container unloads the
		// servlet.
		FileUploadFactory.stopUploadQueue();
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse httpResponse) throws ServletException {
		// Stays null until the response is initialized, so every error path below checks it before
		// writing an error.
		APIResponse response = null;
		
		try {
			long startTime = System.currentTimeMillis();

			/* Build the response object. The method .init(..) determines the required serializer 
			 * from the Accept header; the response is only kept once it is initialized */
			String acceptHeader = request.getHeader("Accept");
			APIResponse apiResponse = new APIResponse(httpResponse);
			apiResponse.init(acceptHeader);
			response = apiResponse;

			APIRequest apiRequest = new APIRequest(request);
			// If parsing throws InvalidRequestDataException, it reaches the outer catch and is
			// answered with 400, because the response already exists.
			apiRequest.init();

			/* dispatch */
			try {
				// The class and method names come from APIRequest; newInstance needs an accessible
				// no-argument constructor.
				Class reqHandlerClass = Class.forName(apiRequest.getRequestHandlerClass());
				Object handlerInstance = reqHandlerClass.newInstance();

				if (!(handlerInstance instanceof RequestProcessor)) {
					logger.log(Level.SEVERE, "Invalid handler : " + apiRequest.getRequestURL());
					// None of the reflection catches below handle this exception; the outer catch
					// turns it into a 500 internal processing error.
					throw new ServletException("Invalid handler for API " + apiRequest.getMethod());
				}
				logger.log(Level.INFO, "Processing request : " + apiRequest.getRequestHandlerClass() + "." 
						+ apiRequest.getRequestHandlerMethod());
				Method handlerMethod = reqHandlerClass.getMethod(apiRequest.getRequestHandlerMethod(), 
						new Class[]{APIRequest.class, APIResponse.class});

				// The handler writes its own output through response, and any exception it throws
				// arrives wrapped in InvocationTargetException.
				handlerMethod.invoke(handlerInstance, new Object[]{apiRequest, response});
			} catch (ClassNotFoundException e) {
				logger.log(Level.SEVERE, "ClassNotFoundException occurred for" + apiRequest.getRequestURL(), e);
				response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
			} catch (InstantiationException e) {
				logger.log(Level.SEVERE, "InstantiationException occurred for " + apiRequest.getRequestURL(), e);
				response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
			} catch (IllegalAccessException e) {
				logger.log(Level.SEVERE, "IllegalAccessException occurred for " + apiRequest.getRequestURL(), e);
				response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
			} catch (NoSuchMethodException e) {
				logger.log(Level.SEVERE, "NoSuchMethodException occurred for " + apiRequest.getRequestURL(), e);
				response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
			} catch (InvocationTargetException e) {
				logger.log(Level.SEVERE, "InvocationTargetException occurred for " + apiRequest.getRequestURL(), e);
				// Invalid request data raised by a handler is unwrapped and rethrown, so the outer
				// catch answers 400 with the exception's own JSON instead of a generic 500.
				if (e.getCause() instanceof InvalidRequestDataException) {
					throw (InvalidRequestDataException) e.getCause();
				}
				response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
			} 
			
			// Timing is logged only when no exception escapes the dispatch block.
			long endTime = System.currentTimeMillis();
			logger.log(Level.INFO, " =============== Request total processing time : " + (endTime - startTime) 
					+ " milliseconds. : " + request.getPathInfo());
		} catch (InvalidRequestDataException e) {
			logger.log(Level.SEVERE, "JsonParseException occurred while processing API request", e);
			if (response != null) {
				response.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, e.toJSONString());
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while processing API request", e);
			if (response != null) {
				response.sendErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
						APIErrorCodes.Errors.INTERNAL_PROCESSING_ERROR);
			}
		} finally {
			try {
				if (response != null) {
					// Runs on success and after every handled error; a failure here is only
					// logged, so service returns normally.
					response.cleanup();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while cleaning up API response", e);
			}
		}
    }
}
