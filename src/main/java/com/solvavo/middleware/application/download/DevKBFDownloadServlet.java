package com.solvavo.middleware.application.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * <p>
 * This {@link HttpServlet} implementation is used to over-the-air download an
 * application bundle to devices.
 * </p>
 * 
 * <p>
 * The servlet also supports chunked download of the KBF file.
 * </p>
 */
public class DevKBFDownloadServlet extends HttpServlet {
	/** The log4j logger. */
	static final Logger logger = Logger.getLogger(DevKBFDownloadServlet.class);

	/** The location of app bundles. */
	String uploadFile = "";

	/** The session header */
	private static final String ATTRIBUTE_SSESSIONID = "sid";

	/** The content size header */
	public static final String ATTRIBUTE_CONTENT_SIZE = "cs";

	/** The flag to specify whether there is more content available */
	private static final String ATTRIBUTE_MORE = "more";

	/** The current chunk size */
	public static final String ATTRIBUTE_CURRENT_CHUNK = "current-chunk";

	/** The attribute to store the app content in session */
	public static final String ATTRIBUTE_APP_CONTENT = "app-content";

	/** The attribute to store the location of the app content in session */
	public static final String ATTRIBUTE_APP_LOCATION = "app-location";

	/** The chunk size is 252KB */
	public static final int CHUNK_SIZE = 252 * 1024;

	/**
	 * The "path" init parameter is the root for every bundle path. Backslashes are doubled, so
	 * "C:\apps" becomes "C:\\apps". A missing parameter leaves "", which makes the paths start at
	 * "/kbf/".
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		uploadFile = getInitParameter("path");
		uploadFile = (uploadFile != null) ? uploadFile.replace("\\", "\\\\") : "";
		logger.debug("Setting the upload dir :" + uploadFile);
	}

	/**
	 * Handles the HTTP <code>GET</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		service(request, response);
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		service(request, response);
	}

	/**
	 * Catches Throwable, so any failure is logged and answered with 500 while the response is not
	 * yet committed; otherwise the client gets whatever status and body were already set.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {

			// The mere presence of "cav" answers 506 with no body, before type or debug are looked
			// at.
			if (request.getParameter("cav") != null) {
				logger.debug("Returning application code 506");
				response.setStatus(506);
				return;
			}
			logger.debug("Request Received for downloading an application");
			String type = request.getParameter("type");
			String debug = request.getParameter("debug");
			if (logger.isDebugEnabled()) {
				logger.debug("Type of request : " + type + " debug : " + debug);
			}

			// Any debug value containing "true", such as "debug=true", selects the "-debug" file.
			// With type android that gives "konyappandroid-debug.kbf".
			if (debug == null || debug.indexOf("true") == -1) {
				debug = "";
			} else {
				debug = "-debug";
			}

			String apppath = uploadFile;

			if (type != null && type.equalsIgnoreCase("iphone")) {
				String format = request.getParameter("format");
				// format may be null
				// if format is not null and is KAR, serve the kar file
				// if format is null or any other format then serve
				// the kbf file
				if (format != null && "KAR".equals(format)) {
					apppath = apppath + "/kbf/konyappiphone" + debug + ".KAR";
				} else {
					apppath = apppath + "/kbf/konyappiphone" + debug + ".kbf";
				}
			} else if (type != null && type.equalsIgnoreCase("ipad")) {
				String format = request.getParameter("format");
				// format may be null
				// if format is not null and is KAR, serve the kar file
				// if format is null or any other format then serve
				// the kbf file
				if (format != null && "KAR".equals(format)) {
					apppath = apppath + "/kbf/konyappipad" + debug + ".KAR";
				} else {
					apppath = apppath + "/kbf/konyappipad" + debug + ".kbf";
				}
			} else if (type != null && type.equalsIgnoreCase("win")) {
				apppath = apppath + "/kbf/konyappwin" + debug + ".kbf";
			} else if (type != null && type.equalsIgnoreCase("bb")) {
				apppath = apppath + "/kbf/konyappbb" + debug + ".kbf";
			} else if (type != null && type.equalsIgnoreCase("android")) {
				apppath = apppath + "/kbf/konyappandroid" + debug + ".kbf";
			} else if (type != null && "windows8".equalsIgnoreCase(type)) {
				// windows8 ignores the debug suffix and reads from the root, not from "/kbf".
				apppath = apppath + "/konywindows8.zip";
			} else if (type != null && !type.equalsIgnoreCase("chunked")) {
				apppath = apppath + "/kbf/konyapp" + debug + ".kbf";
			} else {
				apppath = apppath + "/kbf/konyapp" + debug + ".kbf";
			}
			// Chunked requests always serve the generic konyapp KBF, whatever path was built
			// above.
			if (type != null && type.equalsIgnoreCase("chunked")) {
				apppath = uploadFile + "/kbf/konyapp" + debug + ".kbf";
				if (logger.isDebugEnabled()) {
					logger.debug("Writing the chunked KBF to the response : " + apppath);
				}
				writeFileChunkToResponse(request, response, apppath);
			} else {
				writeFileToResponse(apppath, response);
			}
		} catch (Throwable t) {
			logger.error("Error caught.", t);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * Writes the KBF file chunk to the response content stream. It sets the
	 * following response headers to indicate the client that it is a chunked
	 * response.
	 * <ul>
	 * <li><b>cs: </b> Represents the entire content length of the KBF file to
	 * be downloaded</li>
	 * <li><b>sid: </b>represents the session id of this conversation. This will
	 * be used by the middleware to identify the clients</li>
	 * </ul>
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @param location
	 *            the location
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws FileNotFoundException
	 *             the file not found exception
	 */
	protected void writeFileChunkToResponse(HttpServletRequest request, HttpServletResponse response, String location) throws IOException, FileNotFoundException {
		// The session is created on demand, so the chunk state and the "sid" header are available
		// from the first request.
		HttpSession session = request.getSession(true);
		OutputStream outputStream = response.getOutputStream();
		if (logger.isDebugEnabled()) {
			logger.debug("Session for the current request : " + session);
		}

		if (session != null) {

			if (logger.isDebugEnabled()) {
				logger.debug("Session ID : " + session.getId());
			}
			// The whole file stays in the session between requests. If it is present for this
			// location, the request continues an earlier download instead of starting a new one.
			byte[] fileContent = (byte[]) session.getAttribute(ATTRIBUTE_APP_CONTENT);
			if (fileContent == null || !location.equals(session.getAttribute(ATTRIBUTE_APP_LOCATION))) {
				File file = new File(location);
				if (logger.isDebugEnabled()) {
					logger.debug("File Content is null hence getting the content");
				}
				fileContent = getFileContent(file);
				if (logger.isDebugEnabled()) {
					logger.debug("File Content Size is  : " + fileContent.length);
				}
				// current-chunk holds the offset where the next chunk starts. With 600000 bytes
				// and a 258048-byte CHUNK_SIZE, the first reply sends bytes 0 to 258048 with
				// more=true.
				int currentChunk = Math.min(CHUNK_SIZE, fileContent.length);
				boolean more = currentChunk < fileContent.length;
				session.setAttribute(ATTRIBUTE_CURRENT_CHUNK, new Integer(currentChunk));
				// The cs and sid headers are sent only on this first response, and they must
				// precede the write and close.
				response.setHeader(ATTRIBUTE_CONTENT_SIZE, fileContent.length + "");
				response.setHeader(ATTRIBUTE_SSESSIONID, session.getId());
				response.setHeader(ATTRIBUTE_MORE, more ? "true" : "false");
				if (logger.isDebugEnabled()) {
					logger.debug("Writing the content from 0 to : " + currentChunk);
				}
				outputStream.write(fileContent, 0, currentChunk);
				outputStream.flush();
				outputStream.close();
				// The content is cached only when chunks remain. A file of one chunk leaves
				// nothing cached, so the next request reads the disk again.
				session.removeAttribute(ATTRIBUTE_APP_CONTENT);
				if (more) {
					if (logger.isDebugEnabled()) {
						logger.debug("Adding the file content to session");
					}
					session.setAttribute(ATTRIBUTE_APP_CONTENT, fileContent);
					session.setAttribute(ATTRIBUTE_APP_LOCATION, location);
				}

			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Current Chunk Size : " + session.getAttribute(ATTRIBUTE_CURRENT_CHUNK));
				}
				int currentChunk = ((Integer) session.getAttribute(ATTRIBUTE_CURRENT_CHUNK)).intValue();
				int fileLength = fileContent.length;
				int newChunkLength = 0;
				// The comparison is strict, so a remainder exactly equal to CHUNK_SIZE is sent as
				// the last chunk with more=false. Continuing the example, the second reply sends
				// 258048 to 516096 and the third sends the last 83904 bytes.
				if (currentChunk + CHUNK_SIZE < fileLength) {
					newChunkLength = CHUNK_SIZE;
					session.setAttribute(ATTRIBUTE_CURRENT_CHUNK, new Integer(currentChunk + CHUNK_SIZE));
					response.setHeader(ATTRIBUTE_MORE, "true");
				} else { // we are at the end of the file, remove the content
					// from the session
					if (logger.isDebugEnabled()) {
						logger.debug("Since we are at the end of the file writing the last bytes");
					}
					newChunkLength = fileLength - currentChunk;
					response.setHeader(ATTRIBUTE_MORE, "false");
					// Removing the content makes the next request restart from offset 0. The stale
					// current-chunk is overwritten then.
					session.removeAttribute(ATTRIBUTE_APP_CONTENT);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Writing the content from " + currentChunk + " to : " + (currentChunk + newChunkLength));
				}
				outputStream.write(fileContent, currentChunk, newChunkLength);
				outputStream.flush();
				outputStream.close();
			}

		}
	}

	/**
	 * Gets the file content.
	 * 
	 * @param file
	 *            the file
	 * @return the file content
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws FileNotFoundException
	 *             the file not found exception
	 */
	public byte[] getFileContent(File file) throws IOException, FileNotFoundException {
		FileInputStream fis = new FileInputStream(file);
		// The array is sized from the file length at this moment and cast to int.
		byte[] fileContent = new byte[(int) file.length()];
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Reading the file " + file.getAbsolutePath() + ". Content Length  : " + fileContent.length);
			}
			// Read the file
			int offset = 0, readBytes = fileContent.length, ch = 0;
			// The loop asks for the remaining byte count. Once that reaches zero, read returns 0
			// and the loop ends.
			do {
				ch = fis.read(fileContent, offset, readBytes);
				readBytes -= ch;
				offset += ch;
			} while (ch > 0);
		} finally {
			if (logger.isDebugEnabled()) {
				logger.debug("Closing the outputstream and filestream");
			}
			try {
				fis.close();
			} catch (IOException e) {
				logger.error(e.getMessage());
			}

		}

		return fileContent;

	}

	/**
	 * This is a simple utility that writes the contents of a file to the the
	 * response steam. The response is closed by this method. If its required to
	 * write the file to a intermediate stream, call this with proper wrapped
	 * {@link HttpServletResponse} implementation
	 * 
	 * @param filepath
	 *            the location of the file
	 * @param response
	 *            the response to which the file should be written to
	 */
	private void writeFileToResponse(String filepath, HttpServletResponse response) {
		File file = new File(filepath);
		if (file.exists()) {

			logger.debug("Writing the file to response stream  : " + filepath);

			// time to write the data
			logger.debug("Setting the content length to  : " + file.length());
			// The content length must be set before the stream is opened and written, because
			// writing commits the headers.
			response.setContentLength((int) file.length());
			response.setContentType("application/kbf");
			FileInputStream fis = null;
			ServletOutputStream stream = null;

			try {
				stream = response.getOutputStream();
				// A fixed 2048-byte buffer keeps memory flat, unlike the chunked path, which holds
				// the whole file.
				byte[] content = new byte[2048];
				// write the content to the response
				fis = new FileInputStream(file);
				int read = 0;
				read = fis.read(content);
				while (read != -1) {
					stream.write(content, 0, read);
					read = fis.read(content, 0, content.length);
				}
				response.setStatus(HttpServletResponse.SC_OK);
				stream.flush();
				logger.debug("Closing the outputstream");

			} catch (IOException ioe) {
				logger.error("Exception when writing to outputstream", ioe);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						logger.error(ioe.getMessage());
					}
				}
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ioe) {
						logger.error(ioe.getMessage());
					}
				}

			}

		} else {
			// A missing bundle answers 502 with no body.
			logger.error("Cannot find the KBF file :" + filepath + " absolute path : " + file.getAbsolutePath());
			response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
		}
	}
}
