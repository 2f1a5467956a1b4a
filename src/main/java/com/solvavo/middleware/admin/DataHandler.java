/*
 * Produces the admin console's views for the getData action: a JSON tree for the user's roles, the
 * raw bytes of a scanned file, or XML for an application, service, processor or sequence node.
 * handleGetData sends type=tree to the tree builder and everything else through showNodeData,
 * whose exceptions are logged and turned into a plain-text message. Application and service nodes
 * are read from the app registry and marshalled with JAXB, while processor and sequence nodes come
 * from the shared data controller's configuration. getApplicationObject goes the other way,
 * unmarshalling application XML from a string.
 */
package com.solvavo.middleware.admin;

import com.solvavo.middleware.common.Config;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.Principal;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * This class handles data from the server
 * 
 */
public class DataHandler {
	public static final String DEFAULT_NODE_DATA = "<config>NA</config>";
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	private static final String TREE = "tree";
	static Logger logger = Logger.getLogger(DataHandler.class);

	/*
	 * If the type parameter equals tree then load data into the tree view,
	 * else load the node data into the xml panel
	 */
	protected void handleGetData(HttpServletRequest request, HttpServletResponse response, ServletContext ctxt) {
		String type = request.getParameter("type");

		// A null type is not a tree request. It falls through to showXMLNodeData, which only logs
		// it and writes nothing.
		if(type != null && type.equals(TREE)){
			this.getTreeData(request, response);
		}else{
			try {
				this.showNodeData(request, response, ctxt);
			} catch (Exception e) {
				try {
					logger.error("Error in fetching config data.." + e);
					// If even getWriter fails, the error is dropped and the response stays empty.
					response.getWriter().write("No config information available..");
				} catch (IOException e1) {
				}
			}
		}
	}

	private String escapeHTML(String nodeData, ServletContext ctxt) throws UnsupportedEncodingException {
		return(nodeData);
	}

	private String showNodeData(HttpServletRequest request, HttpServletResponse response, ServletContext ctxt)
			throws JAXBException, ControllerException, IOException, Exception {
		String data = null;
		String type = request.getParameter("type");
		
		if (type != null && type.equals("scanfile")){
			this.showTextNodeData(request, response, ctxt);
		}else{
			this.showXMLNodeData(request, response,ctxt);
		}
		
		return data;
	}
	
	private void showTextNodeData(HttpServletRequest request, HttpServletResponse response, ServletContext ctxt)
			throws  IOException {
		// The key parameter names the file relative to the view folder.
		String nodeId = request.getParameter("key");
		response.setContentType("text/html");
		String viewDir = Config.getInstance().getParam("/tmp/scannedfiles/")+"/view/";
		File scnFile = new File (viewDir + nodeId);
		// For example, with a view folder /data/view/, the key ../secret resolves to /data/secret
		// and is rejected. The IOException reaches handleGetData, which answers with the no-config
		// message.
		if (!isInsideDir(new File(viewDir), scnFile)) {
			throw new IOException("Requested file is outside the view folder: " + nodeId);
		}
		BufferedInputStream fin = null;
		ServletOutputStream stream = null;
		try{
			 fin = new BufferedInputStream(new FileInputStream(scnFile));
			 
			 // A non-numeric bufferSize throws NumberFormatException here, which the generic catch
			 // below swallows, leaving the body empty.
			 int bufSz = Integer.valueOf(Config.getInstance().getParam("bufferSize")).intValue();
			 response.setBufferSize((int)scnFile.length());
			 byte[] BUFFER = new byte[bufSz];
			 stream = response.getOutputStream();
		
			 int read = 0;
			 int totalBytesRead = 0;
	
				while ((read = fin.read(BUFFER)) != -1) {
					totalBytesRead += read;
					stream.write(BUFFER, 0, read);
				}
				stream.flush();
		}catch(IOException iex){
			// IOExceptions are rethrown so that handleGetData reports them, while any other
			// exception ends the copy silently.
			throw iex;
		}catch(Exception ex){
			//do nothing..
		}finally{
			if(fin!=null){fin.close();}
			if(stream!= null){stream.close();}
		}
	}
	
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links before the comparison. Adding the
	 * trailing separator stops a sibling such as /data/view2/x from passing as inside /data/view.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
	
	private void showXMLNodeData(HttpServletRequest request,
			HttpServletResponse response, ServletContext ctxt)
			throws JAXBException, ControllerException, IOException, Exception {
		String nodeData=null;
		String nodeId = request.getParameter("key");
		String type = request.getParameter("type");
		
		// Both type and key are required. Without them only a debug line is logged and the
		// response stays empty.
		if(type != null && nodeId != null){
			if (type.equals("application")) {
			 nodeData = getApplicationData(nodeId);
		}else if (type.equals("service")) {
			// A service key has the form appId.svcId and is split at the first dot, so
			// "orders.get.items" gives app orders and service get.items. A key without a dot makes
			// substring throw, and handleGetData reports that as no config.
			String appId=nodeId.substring(0,nodeId.indexOf("."));
			String svcId=nodeId.substring(nodeId.indexOf(".")+1,nodeId.length());
			nodeData =getServiceData(appId,svcId);
		}else if(type.equals("processor")){
			nodeData = getProcessorData(nodeId);
		}else if(type.equals("sequence")){
			nodeData = getSequenceData(nodeId);		
		}
		
		// Unknown types, and lookups that return null, fall back to the placeholder config
		// element.
		if(nodeData == null){
			nodeData = DEFAULT_NODE_DATA;
		}
		
		nodeData = escapeHTML(nodeData, ctxt);
		
		response.setContentType("application/xml");
		response.getWriter()
				.write(nodeData);
		}else{
			if(logger.isDebugEnabled()){
				logger.debug(" -Type or NodeId is missing");
			}
		}
	}

	private String getSequenceData(String seqName) throws ControllerException {
		// The cast requires the shared controller to be a DataControllerImpl. An unknown sequence
		// name yields null, and toString then throws.
		DataControllerImpl impl = (DataControllerImpl)DataController.InstanceManager.getInstance();
		DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration seqConfig = (DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration) impl
				.getSequenceConfig().get(seqName);
		return seqConfig.toString();
	}

	/**
	 * Returns the string form of the processor's nested config element only, not the whole
	 * processor configuration.
	 */
	public String getProcessorData(String processorName) throws ControllerException {
		DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration procCfg = DataController.InstanceManager
				.getInstance().getProcessorConfiguration(processorName);
		DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.Config cfg = procCfg.getConfig();
		
		return cfg.toString();
	}

	private String getServiceData(String appId, String svcId)
			throws Exception, JAXBException {
		Service[] services;
		Application appObj;
		Service svc = null;
		appObj = IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appId);
		services = appObj.getServices().getServiceArray();
		// Linear search by id. If no service matches, svc stays null and JAXB rejects marshalling
		// null with an exception.
		for (int i = 0; i < services.length; i++) {
			if (services[i].getId().equals(svcId)) {
				svc = services[i];
				break;
			}
		}
		JAXBContext context = JAXBContext.newInstance(Service.class);
		Marshaller m = context.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		StringWriter sw = new StringWriter();
		m.marshal(svc, sw);
		return sw.getBuffer().toString();
	}

	public static String getApplicationData(String nodeId) throws Exception,
			JAXBException {
		Application appObj = IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(nodeId);
		JAXBContext context = JAXBContext.newInstance(Application.class);
		Marshaller m = context.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		StringWriter sw = new StringWriter();
		m.marshal(appObj, sw);
		return sw.getBuffer().toString();
	}

	/**
	 * getBytes uses the platform default charset, so the XML text must be encodable in it.
	 */
	public static Application getApplicationObject(String appXML)
			throws RemoteException, JAXBException {
		JAXBContext context = JAXBContext.newInstance(Application.class);
		Unmarshaller um = context.createUnmarshaller();
		ByteArrayInputStream bis = new ByteArrayInputStream(appXML.getBytes());
		// parse without DTDs or external entities
		XMLInputFactory xif = XMLInputFactory.newInstance();
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		Application app;
		try {
			app = (Application)um.unmarshal(xif.createXMLStreamReader(bis));
		} catch (XMLStreamException e) {
			// Wrapping the XMLStreamException keeps the declared exceptions to JAXBException and
			// RemoteException.
			throw new JAXBException(e);
		}
		
		return app;
	}

	/**
	 * Handles request to get tree data
	 * 
	 * @param request
	 * @param response
	 */
	private void getTreeData(HttpServletRequest request, HttpServletResponse response) {
		try {
			boolean isUserAdmin = false;
			boolean isUserLogViewer = false;
			boolean isUserAppviewer = false;
			Principal userPrincipal = request.getUserPrincipal();
			// Without a principal all three role flags stay false, so the tree is built as for a
			// user with no roles.
			if (userPrincipal != null) {
				isUserAdmin = request.isUserInRole("administrator");
				isUserLogViewer = request.isUserInRole("logviewer");
				isUserAppviewer = request.isUserInRole("appviewer");
			}
			
			TreeData treeData = new TreeData();
			String tree = treeData.toJSONString(isUserAdmin, isUserLogViewer, isUserAppviewer);
			
			response.getWriter().write(tree);
		} catch (IOException e) {
			logger.error("Error in building tree data..." + e);
		}
	}
}
