/*
 * Contract for a file uploader that sends a local file to a remote directory and returns its
 * public URL. It also reports whether uploading is enabled, builds URLs for files already uploaded
 * and holds a customer id used to prefix upload directories.
 */
package com.rennero.smart.api.file;

import java.io.IOException;

public interface FileUpload {

	/**
	 * uploads the file to amazon file system by specified directory.
	 * @param dir amazon directory to upload the file.
	 * @param filePath absolute path of the file.
	 * @return amazon uploaded url
	 * @throws IOException if the file cannot be found or uploaded
	 */
	public String uploadFile(String dir, String filePath) throws IOException;

	/**
	 * @return true if Image upload to amazon is enabled
	 */
	public boolean isEnabled();

	/**
	 * helper method to get uploaded url of uploaded file for the provided uploaded directory & file name.
	 * @param dir amazon directory the file uploaded
	 * @param fileName file name
	 * @return url of the uploaded file
	 */
	public String getUploadUrl(String dir, String fileName);

	/**
	 * returns the customer id information
	 * @return customer id string
	 */
	public String getCustomerId();

	/**
	 * set the customer id
	 * @param custId customer id string
	 */
	public void setCustomerId(String custId);
}
