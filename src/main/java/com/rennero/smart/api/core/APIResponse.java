/*
 * Wraps a servlet response so a handler can write raw text or serializer-formatted output through
 * one writer. init must run first: it sets the content type, takes the writer and picks a
 * serializer for the requested media type, and until then both fields are null. Error and raw
 * responses go straight to the writer, success responses go through the serializer, and cleanup
 * closes the serializer before it flushes and closes the writer.
 */
package com.rennero.smart.api.core;

import com.rennero.smart.api.serializer.SerializerFactory;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIDefaults;
import com.rennero.smart.api.util.APIErrorCodes.Errors;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringUtils;

public class APIResponse extends HttpServletResponseWrapper {
    private PrintWriter writer = null;
    private SerializerInterface serializer;
    private String contentType;

    public APIResponse(final HttpServletResponse res) {
        super(res);
    }

    public void init(final String mediaType) throws IOException {
        if (StringUtils.isEmpty(mediaType) || mediaType.toLowerCase().contains("application/json") ||
            mediaType.toLowerCase().contains("*/*")) {
            contentType = "application/json" + (APIDefaults.getEnableUTF8Encoding() ? ";charset=UTF-8" : "");
        }
        getResponse().setContentType(contentType);

        this.writer = getWriter();

        serializer =  SerializerFactory.getSerializer(mediaType, writer);
        // A null serializer means the factory has no match for the media type, so the client gets
        // 415 Unsupported Media Type.
        if(serializer == null) {
            sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
        }
    }

    public void cleanup() throws Exception {
        if(this.serializer != null) {
            this.serializer.close();
        }
        if(this.writer != null) {
            this.writer.flush();
            this.writer.close();
        }
    }

    public void sendResponse(final String data) {
        this.writer.write(data);
    }

    public PrintWriter getResponseWriter() {
        return this.writer;
    }

    /**
     * The message is written unchanged, bypassing the serializer, and nothing is written when it
     * is null or empty.
     */
    public void sendErrorResponse(int errorCode, final String errorMesage) {

        setStatus(errorCode);

        if (!StringUtils.isEmpty(errorMesage)) {
            this.writer.write(errorMesage);
        }
    }

    public void sendErrorResponse(int errorCode, final Errors error) {

        setStatus(errorCode);

        if (error != null) {
            this.writer.write(error.toString());
        }
    }

    /**
     * The HTTP status comes from the error itself.
     */
    public void sendErrorResponse(final Errors error) {
        sendErrorResponse(error.getHttpResponseCode(), error);
    }

    public void sendSuccessResponse(final String[] keyValueList) throws IOException {
        this.serializer.writeSuccessResponse(keyValueList);
    }

    public void sendSuccessResponse(final String data) throws IOException {
        this.serializer.writeSuccessResponse(data);
    }

    public SerializerInterface getSerializer() {
        return this.serializer;
    }

    public String getContentType() {
        return this.contentType;
    }
}
