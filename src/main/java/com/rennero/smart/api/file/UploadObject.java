/*
 * Immutable pair of a remote directory and a local file path, queued by FileUploadFactory for
 * upload.
 */
package com.rennero.smart.api.file;

public final class UploadObject {

	private final String filePath;
	private final String directory;

	public UploadObject(String directory, String filePath) {
		this.filePath = filePath;
		this.directory = directory;
	}

	public final String getFilePath() {
		return filePath;
	}

	public final String getDirectory() {
		return directory;
	}

}
