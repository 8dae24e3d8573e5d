/*
 * Handles a multipart image upload. It saves each uploaded image, shrunk to fit 220x180 when
 * larger, under webDir's udata/images folder with a random name. The file is then either queued
 * for S3 upload through FileUploadFactory or served locally. It answers 201 with a JSON body
 * holding the image URL. saveUploadedImage does the parsing and scaling, and uploadImage chooses
 * where the file goes and writes the response.
 */
package com.rennero.smart.api.file;

import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.smart.api.multitenant.Tenant;
import com.rennero.smart.api.util.APIUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.imgscalr.Scalr;

public class ImageUploadHandler {

	private static final Logger logger = Logger.getLogger("ImageUploadHandler.class");
	private static final String pathSeparator = File.separator;
	private static final Character dot = '.';
	private static final Character slash = '/';
	private final HttpServletRequest request;
	private final HttpServletResponse response;

	public ImageUploadHandler(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	// Parsing fails if the whole request exceeds 5120000 bytes. An empty part list is rejected
	// with FileUploadException.
	public void uploadImage() throws FileUploadException, IOException, InterruptedException {

		DiskFileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload servletFileUpload = new ServletFileUpload(factory);
		servletFileUpload.setSizeMax(5120000L);

		List<FileItem> fileList = servletFileUpload.parseRequest(request);
		PrintWriter out = null;

		try {
			if (fileList.isEmpty()) {
				throw new FileUploadException("Empty file list");
			}

			String uploadDir = "udata" + pathSeparator + "images";
		    String uploadPath = SetupConfig.webDir + uploadDir;
		    File uploadDirFile = new File(uploadPath);

		    if (!uploadDirFile.exists()) {
		    	uploadDirFile.mkdirs();
		    }

		    // The name returned is that of the last file item processed.
		    String fileName = saveUploadedImage(fileList, uploadPath);
		    if (fileName == null) {
		    	throw new FileUploadException("No file in the request");
		    }
		    String filePath = uploadPath + pathSeparator + fileName;
		    String uploadedUrl = uploadDir + pathSeparator + fileName;
			Tenant tenant = APIUtils.getTenant(request);

			String url;
			// When S3 is enabled, the directory is prefixed with the tenant id, or with the
			// factory's customer id if there is no tenant, giving for example 42/images. The URL
			// returned points at S3 even though the file is only queued and not yet uploaded.
			if (FileUploadFactory.isEnabled()) {
				String dir = "images";
				String customerId;
				if (tenant == null) {
					customerId = FileUploadFactory.getCustomerId();
				} else {
					customerId = String.valueOf(tenant.getId());
				}
				dir = customerId + slash + dir;
				FileUploadFactory.addToUploadQueue(dir, filePath);
				url = FileUploadFactory.getUploadUrl(dir, fileName);
			} else {
				// Otherwise the URL is host-relative under /servquick/ and uses the local relative
				// path built with the platform separator.
				url = "//" + APIUtils.getHost(request) + "/servquick/" + uploadedUrl;
			}

			logger.log(Level.INFO, "Image uploaded : " + fileName);
		    response.setStatus(HttpServletResponse.SC_CREATED);
			response.setContentType("application/json");
			out = response.getWriter();
			// The JSON is written by hand as {"image":{"url":"..."}}.
			out.write("{ \"image\" : {\"url\" :\"");
			out.write(url);
			out.write("\"}}");
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	// Processes each part in order. A flowFilename form field supplies the name, and otherwise the
	// part's own name is used, with backslashes converted and the text lowercased. Each file is
	// decoded, possibly scaled, re-encoded in the format named by its extension and written to
	// uploadPath. Returns null if no file part is present.
	private String saveUploadedImage(List<FileItem> fileList, String uploadPath) throws IOException {

		BufferedInputStream bis = null;
		ByteArrayOutputStream byteArrayStream = null;
		BufferedOutputStream bufferedStream = null;
		FileOutputStream fileStream = null;
		String newFileName = null;

		try {
			Iterator<FileItem> iterator = fileList.iterator();
			String fullPath = null;

			while (iterator.hasNext()) {
				FileItem fileItem = iterator.next();

				if (fileItem.isFormField()) {
					if ("flowFilename".equalsIgnoreCase(fileItem.getFieldName())) {
						fullPath = fileItem.getString();
					}
					continue;
				}

				if (StringUtils.isEmpty(fullPath)) {
					fullPath = fileItem.getName().replaceAll("\\\\", pathSeparator).toLowerCase();
				}
				// Keeps only the text after the last separator, so c:\pics\a.png becomes a.png.
				if (fullPath.lastIndexOf(pathSeparator) >= 0) {
					fullPath = fullPath.substring(fullPath.lastIndexOf(pathSeparator)+1);
				}

				// The extension is everything after the last dot, so a.png and a.b.png give png. It
				// becomes the ImageIO format name used when writing.
				String fileExt = fullPath.substring(fullPath.lastIndexOf(dot)+1, fullPath.length());
				bis = new BufferedInputStream(fileItem.getInputStream());
				newFileName = APIUtils.getRandomFileName(fullPath, fileExt);

				BufferedImage img = ImageIO.read(bis);
				if (img == null) {
					throw new IOException("Not a readable image : " + fullPath);
				}
				BufferedImage thumbnail = img;
				int width = img.getWidth();
				int height = img.getHeight();

				// Resize only images larger than 220x180
				if((width > 220) || (height > 180)) {
					int newWidth = 220;
					int newHeight = 180;
					thumbnail = Scalr.resize(img, Scalr.Method.AUTOMATIC, newWidth, newHeight,
							Scalr.OP_ANTIALIAS, Scalr.OP_BRIGHTER);
				}

				// The image is encoded into memory first and then written to the file in one call.
				byteArrayStream = new ByteArrayOutputStream();
				bufferedStream = new BufferedOutputStream(byteArrayStream);
				if (!ImageIO.write(thumbnail, fileExt, bufferedStream)) {
					throw new IOException("No image writer for : " + fileExt);
				}
				byteArrayStream.flush();
				String outputPath = uploadPath + pathSeparator + newFileName;
				fileStream = new FileOutputStream(outputPath);
				fileStream.write(byteArrayStream.toByteArray());
				fileStream.flush();
				bis.close();
				fileStream.close();
			}

		} finally {
			// Each part's input and file streams are closed in the loop; the streams of the last
			// part, or of the part that failed, are closed here.
			if (bis != null) {
				try {
					bis.close();
				} catch(IOException e) {
					logger.log(Level.SEVERE, "Exception while closing input stream", e);
				}
			}
			if (byteArrayStream != null) {
				try {
					byteArrayStream.close();
				} catch(IOException e) {
					logger.log(Level.SEVERE, "Exception while closing byte array output stream", e);
				}
			}
			if (bufferedStream != null) {
				try {
					bufferedStream.close();
				} catch(IOException e) {
					logger.log(Level.SEVERE, "Exception while closing output stream", e);
				}
			}
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch(IOException e) {
					logger.log(Level.SEVERE, "Exception while closing file output stream", e);
				}
			}
		}
		return newFileName;
	}

}
