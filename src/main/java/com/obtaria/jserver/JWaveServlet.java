package com.obtaria.jserver;

import com.obtaria.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The JWaveServlet implements a Servlet implementation of the JServer.
 *
 * <p>
 * Start each JWV Servlet server with a configuration file using "init" parameters.
 * <ul>
 * <li>VNI_DIR (required) is copied into the System properties; it is used
 *     to initialize paths for temporary files used by the JWV Application Server.</li>
 * <li>CONFIG_FILE (optional) specifies the configuration file used by the
 *     JWV Application Server.</li>
 * </ul>
 * <p>
 * A GET request returns a short status page; a POST request is processed
 * as a JWAVE transaction.
**/
public class JWaveServlet extends HttpServlet {

	public void init( ServletConfig config )
  throws ServletException {
    super.init( config );
    String vni_dir = getInitParameter("VNI_DIR");
    if (vni_dir==null || vni_dir.equals("")) {
      throw new ServletException("Initialization parameter VNI_DIR is required for JWaveServlet");
    }
    else {
      System.getProperties().put("VNI_DIR", vni_dir);
    }
    String cfgName = getInitParameter("CONFIG_FILE"); // optional
    try {
      jwaveManager_ = new JWaveManager(cfgName);
    }catch (Exception ex) {
      throw new ServletException("JWaveManager error: "+ex);
    }
	}
	public void destroy() {
    if (jwaveManager_ != null) {jwaveManager_.shutdown();}
    jwaveManager_ = null;
    super.destroy();
	}

  private JWaveManager jwaveManager_;

	public void doGet( HttpServletRequest req,HttpServletResponse response )
  throws IOException {
		response.setContentType( "text/html" );
		PrintWriter ps = response.getWriter();
		ps.println( "<HTML><HEAD><TITLE>JWaveServlet</TITLE></HEAD>" );
		ps.println( "<BODY><H1>JWaveServlet</H1>" );
		ps.println( "<P>The JWaveServlet is ready to accept JWAVE connections." );
		ps.println( "<P>Set the HTTP Connection to this URL." );
    ps.println("<P><HR><CENTER><P>Copyright (c) 1998 Example Software Inc. All Rights Reserved.</CENTER>");
		ps.println( "</BODY></HTML>" );
		ps.close();
	}


	public void doPost( HttpServletRequest request, HttpServletResponse response )
  throws IOException {
    // Set the content type to binary
		response.setContentType("application/octet-stream");
    // Get access to the streams
		ServletInputStream inStream = request.getInputStream();
		OutputStream outStream = response.getOutputStream();
		try {
      TransactionProcessor processor =
        TransactionProcessor.newInstance(jwaveManager_, null, inStream, outStream);
      processor.run();
    }catch (Exception ex) {
      JWaveManager.getLog().println(
        "Could not process transaction: " + ex, Log.TERSE);
			response.setHeader("JWave-Error", "Could not process transaction: " + ex);
      outStream.close();
    }
  }
}
