/*
 * Stores an uploaded application archive from a multipart request in the app store. doStep parses
 * the request with commons-fileupload and ignores form fields. It writes each file part under the
 * store directory, appends its name to the context's report buffer and records the file as
 * archiveToDeploy. Undo deletes that recorded file.
 */
package com.solvavo.middleware.admin.deployment;

import com.solvavo.middleware.common.Config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class StepWriteArchive implements DeploymentStep {
	private static final Logger logger = Logger.getLogger(StepWriteArchive.class) ;
	/**
	 * Captured once when the class loads, so later log-level changes do not affect it.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	public StepWriteArchive() {

	}

	@Override
	public String getName() {
		return "WriteArchive";
	}

	@Override
	public void doStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			DiskFileItemFactory factory = new DiskFileItemFactory();
			Config cfg = Config.getInstance();
			// Parts above 1024 bytes are buffered on disk in the configured uploadDir rather than
			// in memory.
			factory.setSizeThreshold(1024);
			factory.setRepository(new File(cfg.getParam("uploadDir")));

			ServletFileUpload upload = new ServletFileUpload(factory);
			List<FileItem> items = upload.parseRequest(request);
			Iterator<FileItem> iter = items.iterator();

			while (iter.hasNext()) {
				FileItem item = iter.next();
				if (item.isFormField()) {
					processFormField(item);
				} else {
					File uploadedFile = writeArchive(item);
					((StringBuffer)deploymentContext.get("report")).append("Archive:"+uploadedFile.getName()).append("<BR/>");
					// With several file parts, the last one written is the one recorded.
					deploymentContext.put("archiveToDeploy", uploadedFile);
				}
			}
		}
		else
		{
			// Nothing is stored, so archiveToDeploy stays unset.
			if(isDebug) logger.debug("This is not a multipart request, use direct deployment instead..");
		}
	}

	private void processFormField(FileItem item) {
		//SKIP
	}

	private File writeArchive(FileItem item) throws Exception {
		String filePath = item.getName();
		String fileName = DeploymentManager.extractFileName(filePath);
		DeploymentManager.extractExtension(fileName) ;
		File store = new File(DeploymentConfig.getInstance().getAppStoreLocation());
		// Creates the store directory tree on first upload.
		if(!store.exists())
		{
			logger.info("Settup up store directory structure.."+store);
			store.mkdirs();
		}
		File uploadedFile = new File(store, fileName);
		// Rejects names whose canonical path leaves the store, for example ../x.war resolving
		// beside it.
		if (!isInsideDirectory(store, uploadedFile)) {
			throw new IOException("Invalid archive name: " + fileName);
		}
		item.write(uploadedFile);
		logger.info("Archive Uploaded to" + uploadedFile);

		if (logger.isDebugEnabled()) {
			logger.debug("UPLOAD ITEM: "
					+ ("FieldName= " + item.getFieldName() + "\nFilePath= "
							+ item.getName() + " \nContentType="
							+ item.getContentType() + "\nInMemory= "
							+ item.isInMemory() + "\nSizeinBytes="
							+ item.getSize()));
		}
		
		return uploadedFile;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as /store-old from passing as inside /store.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	@Override
	public void unDoStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Deletes whatever archive doStep recorded; the result of delete is ignored.
		File uploadedFile = (File)deploymentContext.get("archiveToDeploy");
		logger.info("Deleting stored application "+uploadedFile);
		uploadedFile.delete();
	}




}
