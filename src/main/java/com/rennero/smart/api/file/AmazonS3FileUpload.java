/*
 * Uploads local files to an Amazon S3 bucket and builds their public URLs. Settings come from a
 * config file read by initialize or, failing that, from a database table, and applyConfig builds
 * the S3 client from them. isEnabled stays false until a configuration has been applied, so
 * initialize must run before uploadFile. The upload interval and customer id are static, so all
 * instances share them.
 */
package com.rennero.smart.api.file;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.smart.api.util.APIUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class AmazonS3FileUpload implements FileUpload {

	private static final Logger logger = Logger.getLogger("AmazonS3FileUpload.class");

	private static final String defaultBucket = "servquick";
	/**
	 * Starts at 30 and is multiplied by 1000 by setUploadInterval, so a missing config value gives
	 * 30000 ms as long as it has not been set before.
	 */
	private static int uploadInterval = 30;

	private AmazonS3Client s3Client;

	private String accessKey;
	private String secretKey;
	private String bucketName;
	private String baseUrl;
	private boolean enabled;
	private String region;
	/**
	 * Static, so a value set through any instance is seen by every other instance.
	 */
	private static String customerId = "";

	/**
	 * The object key is directory plus '/' plus the file's own name, and the object is made
	 * public-read. The local file is deleted only after putObject returns, so a failed upload
	 * leaves it on disk. The returned URL is baseUrl joined to the same key.
	 */
	@Override
	public String uploadFile(String directory, String filepath) throws AmazonClientException, IOException {

		File file = new File(filepath);

		if (file.exists()) {
			String uploadPath = directory + '/' + file.getName();
			PutObjectRequest request = new PutObjectRequest(bucketName, uploadPath, file);
			request.withCannedAcl(CannedAccessControlList.PublicRead);
			s3Client.putObject(request);
			String uploadedFileUrl = baseUrl + '/' + uploadPath;
			file.delete();
			return uploadedFileUrl;
		} else {
			throw new IOException("File not found : " + filepath);
		}
	}

	/**
	 * The config file wins if it yields a non-empty map. Otherwise the AmazonS3 row of
	 * smart_api_file_prop is tried, and when both are empty the uploader is left disabled.
	 */
	@SuppressWarnings("rawtypes")
	public void initialize(String configFile) throws Exception {

		Map configMap = APIUtils.getConfigData(configFile);
		if (hasConfig(configMap)) {
			applyConfig(configMap);
			return;
		}

		String query = "Select ACCESS_KEY accessKey, SECRET_KEY secretKey, URL_KEY url, " +
			"REGION_NAME region, BUCKET_KEY bucket, UPLOAD_INTERVAL uploadInterval from " +
			"smart_api_file_prop where UPLOAD_TYPE = 'AmazonS3'";
		configMap = APIUtils.getResultSetDataMap(DatabaseUtil.getResultSet(query, 2));
		if (hasConfig(configMap)) {
			applyConfig(configMap);
			return;
		}

		logger.log(Level.WARNING, "Amazon S3 initialization failed - Configuration data not available");
		enabled = false;
	}

	public static void setUploadInterval(int interval) {
		// The argument is in seconds and is stored in milliseconds: an argument of 45 stores
		// 45000.
		uploadInterval = interval * 1000;
	}

	public int getUploadInterval() {
		return uploadInterval;
	}

	@Override
	public void setCustomerId(String custId) {
		customerId = custId;
	}

	@Override
	public String getCustomerId() {
		return customerId;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String getUploadUrl(String dir, String fileName) {
		return baseUrl + '/' + dir + '/' + fileName;
	}

	@SuppressWarnings({ "rawtypes"})
	private static boolean hasConfig(Map configMap) {
		// Treats both null and empty maps as missing configuration.
		return configMap != null && !configMap.isEmpty();
	}

	@SuppressWarnings("rawtypes")
	private void applyConfig(Map configMap) {
		this.accessKey = (String) configMap.get("accessKey");
		this.secretKey = (String) configMap.get("secretKey");
		this.baseUrl = (String) configMap.get("url");
		this.region = (String) configMap.get("region");
		String bucket = (String) configMap.get("bucket");

		if (StringUtils.isEmpty(bucket)) {
			bucket = defaultBucket;
		}
		this.bucketName = bucket;

		BasicAWSCredentials credentials= new BasicAWSCredentials(accessKey, secretKey);
		this.s3Client = new AmazonS3Client(credentials);
		// String.valueOf turns a missing entry into the text "null", which keeps the current
		// interval; any other text must parse as an integer.
		String intervalVal = String.valueOf(configMap.get("uploadInterval"));
		setUploadInterval(intervalVal.equals("null") ? uploadInterval : Integer.parseInt(intervalVal));
		// Regions.fromName throws for an unknown region name, which leaves the uploader disabled.
		this.s3Client.setRegion(Region.getRegion(Regions.fromName(region)));
		this.enabled = true;
	}

	/**
	 * Command-line entry point, with the arguments being the config file, the upload directory and
	 * the local file path.
	 */
	public static void main(String[] args) throws Exception {

		if (args != null && args.length != 3) {
			logger.log(Level.INFO, "Usage : java AmazonS3FileUpload <<configfile>> <<uploaddirectory>> << file>>");
			System.exit(1);
		}

		try {
			AmazonS3FileUpload upload = new AmazonS3FileUpload();
			upload.initialize(args[0]);
			upload.uploadFile(args[1], args[2]);
		} catch(IOException e) {
			logger.log(Level.SEVERE, "Exception : ", e);
		}
		System.exit(0);
	}

}
