/*
 * Servlet entry point for image uploads. It rejects non-POST and non-multipart requests and hands
 * the rest to ImageUploadHandler, which writes the success response itself. Upload failures of any
 * of the three checked kinds are logged and answered with 500.
 */
package com.rennero.smart.api.file;

import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 *  Servlet supports only POST request.
 */
public class ImageUploadServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger("ImageUploadServlet.class");

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		// Overriding service catches every HTTP method, so anything except POST gets 405 here.
		if (!"POST".equals(request.getMethod())) {
			logger.log(Level.WARNING, "Method not supported for Image upload : " + request.getMethod());
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}

		// The multipart check runs before parsing, so a plain form post gets 400 without
		// ImageUploadHandler being created.
		if(!ServletFileUpload.isMultipartContent(request)) {
			logger.log(Level.WARNING, "Image upload request not multipart content");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST, APIErrorCodes.Errors.INVALID_REQUEST_DATA.toString());
			return;
		}

		try {
			// On success the handler has already set 201 and written the body, so nothing more is
			// written here.
			ImageUploadHandler imageUpload = new ImageUploadHandler(request, response);
			imageUpload.uploadImage();
		} catch(IOException e) {
			logger.log(Level.SEVERE, "IOException during image upload", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch(InterruptedException e) {
			logger.log(Level.SEVERE, "InterruptedException during image upload", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch(FileUploadException e) {
			logger.log(Level.SEVERE, "FileUploadException during image upload", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
