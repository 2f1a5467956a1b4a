/*
 * Integration tests that POST to the middleware endpoint of a locally running server. One uploads
 * a services.mwar file from a fixed local path as the raw request body with appid 12345 and
 * expects status 200. The other two send an empty body, one without and one with the appid, and
 * expect the server to answer with an error status.
 */
package com.solvavo.middleware.application.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.junit.Test;

public class ApplicationUploadTest {
	
	//The local testring machine url
	private static final String MIDDLEWARE_URL = "http://localhost:8080/middleware/direct";
	
	static Logger logger = Logger.getLogger(ApplicationUploadTest.class);
	
	@Test
	public void testApplicationZipFileUpload() throws Exception{
		
		URL uri = new URL(MIDDLEWARE_URL+"?appid=12345");
		
		HttpURLConnection con = (HttpURLConnection) uri.openConnection();
		
		con.setDoOutput(true);
		con.setDoInput(true);
		
		//Get All services.mwar from the /temp folder here
		File file = new File("C:\\eclipse3311\\eclipse\\workspace\\temp\\SalesForce\\services.mwar");
		
		con.setRequestMethod("POST");
		// The header carries the file length, so it matches the size of the byte array written
		// below.
		con.addRequestProperty("Content-Length", file.length()+"");
		con.connect();
		
		OutputStream os = con.getOutputStream();
		if(logger.isDebugEnabled()) {
			logger.debug("Writing the contens of the file of size: "+file.length());
		}
		
		FileInputStream fis = new FileInputStream(file);
		int i = 0;
		
		// The buffer is sized from the file length cast to int and filled by one read call per
		// byte, so the whole file is in memory before anything is written.
		byte[] fileContents = new byte[(int) file.length()];
		
		int counter = 0;
		
		while( (i = fis.read()) != -1) {
			fileContents[counter++] = (byte) i;
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("Writing to output stream. "+fileContents);
		}
		
		os.write(fileContents);
		
		os.flush();
		os.close();
		
		fis.close();
		
		if(logger.isDebugEnabled()) {
			logger.debug("Reading from the connection");
		}
		
		InputStream is = con.getInputStream();
		
		// Prints the numeric value of each byte only while available() reports buffered data; the
		// loop does not wait for more to arrive.
		while(is.available() != 0){
			
			System.out.print(is.read());
		}
		
		is.close();
		
		//Response code should be 200
		Assert.assertEquals(con.getResponseCode(), 200);
		
		con.disconnect();
	}
	
	/**
	 * HttpURLConnection.getInputStream throws IOException when the server replies with a status of
	 * 400 or above, and that exception is what this test expects in order to pass.
	 */
	@Test(expected = IOException.class)
	public void testApplicationNoApplicationID() throws Exception{
		
		//Not passing the appid here
		URL uri = new URL(MIDDLEWARE_URL);
		
		HttpURLConnection con = (HttpURLConnection) uri.openConnection();
		
		con.setDoOutput(true);
		con.setDoInput(true);
		
		con.setRequestMethod("POST");
		
		con.connect();
		
		// Opening the output stream without writing to it sends the POST with an empty body.
		con.getOutputStream();
		
		InputStream is = con.getInputStream();
		
		while(is.available() != 0){
			
			System.out.print(is.read());
		}
		
		is.close();
		
		//Response code should be 500
		Assert.assertEquals(con.getResponseCode(), 500);
		
		con.disconnect();
		
	}
	
	@Test(expected = IOException.class)
	public void testApplicationNoZipFile() throws Exception{
		
		URL uri = new URL(MIDDLEWARE_URL+"?appid=12345");
		
		HttpURLConnection con = (HttpURLConnection) uri.openConnection();
		
		con.setDoOutput(true);
		con.setDoInput(true);
		
		con.setRequestMethod("POST");
		
		con.connect();
		
		//Not writing any content here
		con.getOutputStream();
		
		InputStream is = con.getInputStream();
		
		while(is.available() != 0){
			
			System.out.print(is.read());
		}
		
		is.close();
		
		//Response code should be 500
		Assert.assertEquals(con.getResponseCode(), 500);
		
		con.disconnect();
		
	}
}
