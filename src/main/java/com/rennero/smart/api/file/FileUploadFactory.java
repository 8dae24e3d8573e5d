/*
 * Runs a single static upload pipeline. initialize configures the shared AmazonS3FileUpload and,
 * only if that ends up enabled, starts one background thread. addToUploadQueue puts items on a
 * bounded queue. Each pass, the thread drains the queue under queueLock, uploads each item and
 * then sleeps for the uploader's interval. stopUploadQueue clears the running flag and waits for
 * the thread to finish.
 */
package com.rennero.smart.api.file;

import com.amazonaws.AmazonClientException;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queues files and uploads them to Amazon S3 from a background thread.
 */
public final class FileUploadFactory {

	private static final Logger logger = Logger.getLogger("FileUploadFactory.class");
	private static final FileUpload s3Uploader = new AmazonS3FileUpload();
	/**
	 * Holds at most 512 pending uploads, and put blocks callers while it is full.
	 */
	private static BlockingQueue<UploadObject> uploadQueue = new ArrayBlockingQueue<UploadObject>(512);
	private static ReentrantLock queueLock = new ReentrantLock();

	private static FileUpload activeUpload;

	private static Runnable uploadTask;
	private static Thread uploadThread;
	private static volatile boolean running;

	private FileUploadFactory() {
	}

	/**
	 * A disabled or uninitialized factory is reported as an InterruptedException, not an
	 * IllegalStateException.
	 */
	public static void addToUploadQueue(String directory, String file) throws InterruptedException {
		if (!isEnabled()) {
			throw new InterruptedException("FileUploadFactory not initialized");
		}

		UploadObject uploadObject = new UploadObject(directory, file);
		uploadQueue.put(uploadObject);
	}

	/**
	 * Must run before any other method here. Until it does, activeUpload is null and the getters
	 * and setters that use it fail.
	 */
	public static void initialize(String configFile) throws Exception {

		activeUpload = s3Uploader;
		((AmazonS3FileUpload)activeUpload).initialize(configFile);

		if (!activeUpload.isEnabled()) {
			return;
		}

		uploadTask = new Runnable() {

			@Override
			public final void run() {

				while (running) {

					try {
						// Skips the drain when the lock is already held and only sleeps.
						if (!queueLock.isLocked()) {
							Iterator<UploadObject> iterator = uploadQueue.iterator();
							queueLock.lock();
							try {
								while(iterator.hasNext()) {
									UploadObject uploadObj = iterator.next();
									try {
										activeUpload.uploadFile(uploadObj.getDirectory(), uploadObj.getFilePath());
									} catch(AmazonClientException e) {
										logger.log(Level.SEVERE, "Exception while amazon file upload", e);
									} catch(IOException e) {
										logger.log(Level.SEVERE, "Unable to upload file : " + uploadObj.getDirectory()
												+ '/'+ uploadObj.getFilePath(), e);
									} finally {
										// Every item is removed whether or not its upload failed,
										// so failed files are logged but never retried.
										iterator.remove();
									}
								}
							} finally {
								queueLock.unlock();
							}
						}
						// Waits the uploader's interval in milliseconds, for example 30000 with
						// the default, so a queued file can wait up to one interval.
						Thread.sleep(((AmazonS3FileUpload)activeUpload).getUploadInterval());
					} catch (InterruptedException e) {
						logger.log(Level.SEVERE, "Exception while processing upload queue", e);
					}
				}
			}
		};

		uploadThread = new Thread(uploadTask);
		// The flag is set before start so the run loop's first check passes.
		running = true;
		uploadThread.start();
	}

	public static boolean isEnabled() {
		return (activeUpload != null && activeUpload.isEnabled());
	}

	public static String getUploadUrl(String directory, String fileName) throws InterruptedException {
		return activeUpload.getUploadUrl(directory, fileName);
	}

	public static void setCustomerId(String custId) throws InterruptedException {
		activeUpload.setCustomerId(custId);
	}

	public static String getCustomerId() throws InterruptedException {
		return activeUpload.getCustomerId();
	}

	/**
	 * The thread may still be sleeping, so join can wait up to one full upload interval before the
	 * loop sees the cleared flag.
	 */
	public static void stopUploadQueue() {

		try {
			if (running && uploadThread != null) {
				running = false;
				uploadThread.join();
				logger.log(Level.INFO, "Upload queue stopped");
			}
		} catch (InterruptedException e) {
			logger.log(Level.SEVERE, "Exception while stopping upload queue", e);
		}
	}
}
