package com.obtaria.jserver;

import com.obtaria.util.Log;
import com.obtaria.util.StreamPipe;

import java.io.BufferedOutputStream;
import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The thread that handles a single HTTP connection: JWAVE transactions
 * posted to the JWAVE URL are passed on to a TransactionProcessor, and
 * GET requests are answered with files or directory listings.
 *
 **/
class JWaveHttpSlave extends Thread {

  private JWaveHttpServer jwaveServer_;
  private Socket          clientSocket_;

  /**
   * Basic constructor
   **/
  JWaveHttpSlave(JWaveHttpServer jws, Socket sock) 
      throws IOException {
    super();
    jwaveServer_  = jws;
    clientSocket_ = sock;
  }

  public void run() {
    HttpOutputStream httpOut = null;

    try {
      HttpInputStream  httpIn  = new HttpInputStream( 
          clientSocket_.getInputStream() );
      httpOut = new HttpOutputStream(clientSocket_.getOutputStream());
      String method = httpIn.getMethod();
      String url    = httpIn.getURL();
      log( "HTTP Request: " + method + " " + url, Log.VERBOSE);
      String jwaveURL = getHttpProperty("JWaveURL", "/JWave");
      if(    (url.equals(jwaveURL) || url.equals(jwaveURL + "/"))
          && method.equals("POST") ) {
        httpOut.setHeader( "Content-type", "application/octet-stream" );

        // we have to be ready to close the client connection no matter what!!!
        try {
          TransactionProcessor tp 
              = TransactionProcessor.newInstance(
                  jwaveServer_.getManager(), // JWaveHandler
                  null,                      // ManagedObject
                  httpIn, httpOut);          // Streams
          tp.run();
        } catch (Exception e) {
          log("Could not process HTTP transaction: " + e, Log.TERSE);
          httpOut.setHeader( "JWave-Error", 
              "Could not process transaction: " + e);
        }
      } else if( method.equals("GET") ) {
is_a_get:
        //------------------------------
        // Serve up requests as a series of GET calls

        // A request for the root
        if((url.equals(jwaveURL) || url.equals(jwaveURL + "/"))) {
          // sending generic info to the HTTP client.
          httpOut.setHeader("Content-type", "text/html");
          httpOut.println("<HTML><HEAD><TITLE>JWAVE HTTP Server</TITLE></HEAD>");
          httpOut.println("<BODY><H1>JWAVE HTTP Server</H1>");
          httpOut.println("<P>The JWAVE HTTP Server is ready to accept " +
              "JWAVE connections.");
          httpOut.println("<P>Set your HTTP Connection to this URL.");
          httpOut.println("<P><HR>" + "<CENTER><P>" +
              "Copyright (c) 1999 Example Software Corp. All Rights Reserved.</CENTER>");
          httpOut.println("</BODY></HTML>");
        } else {
          // If directory doesn't end with a /, redirect
          // to it with that suffix
          File file = fileFromURL(url);
          if(file == null) {
            log("HTTP Error 404: Not found - URL=" + url +
                ", outside of the mapped directories", Log.VERBOSE);
            sendErrorReply( httpOut, 404, "Not Found",  
                "The requested URL " + HTMLescape(url) + " was not found on this server.");
            break is_a_get;
          }
          if(file.isDirectory()) {
            if(!url.endsWith("/")) {
              String location = url + "/";
              httpOut.setHeader("Location", location);
              sendErrorReply(httpOut, 301, "Moved Permanently",
                  "This document has <A HREF=\""+HTMLescape(location)+"\">moved</A>.");
              break is_a_get;
            } else {
              // Serve the index file if it exists
              File indexFile = new File(file, getHttpProperty("indexFile","index.html"));
              if(indexFile.exists()) file = indexFile;
            }
          }
          if(!file.canRead()) {
            log("HTTP Error 404: Not found - URL=" + url +
                ", Mapped File=" + file.getAbsolutePath(), Log.VERBOSE);
            sendErrorReply( httpOut, 404, "Not Found",  
                "The requested URL " + HTMLescape(url) + " was not found on this server.");
            break is_a_get;
          }
          if(!file.isDirectory()) {
            log("HTTP serving file: " + file, Log.VERBOSE);
            httpOut.setHeader("Content-type", mimeTypeOfFile(file));   
            httpOut.setHeader("Content-length", Long.toString(file.length()));
            StreamPipe.connectStreams(new FileInputStream(file), httpOut);
          } else if(file.isDirectory()){
            // TODO: Add ability to prevent directory listings if the
            // indexFile is not found?
            httpOut.setHeader("Content-type","text/html");
            httpOut.println("<HTML><HEAD><TITLE>Index of "+HTMLescape(url)+"</TITLE></HEAD>");
            httpOut.println("<BODY><H1>Index of "+HTMLescape(url)+ "</H1><PRE>");
            if(!url.equals("/")) {
              httpOut.println("<A HREF=\""+ HTMLescape(url) + "..\">Parent Directory</A>");
              httpOut.println();
            }
            String[] files = file.list();
            char[] buff;
            int maxlen = 30;
            for(int i=0; i<files.length; i++)
              maxlen = Math.max(maxlen, files[i].length());
            buff = new char[maxlen+2];
            for(int j=0; j<buff.length; j++)
              buff[j] = ' ';

            // Do directories first..
            for(int i=0; i<files.length; i++) {
              String filestr = files[i];
              File currFile = new File(file,filestr);
              if(!currFile.canRead() || !currFile.isDirectory()) continue;
              Date lm = new Date(currFile.lastModified());
              int len=buff.length-(filestr.length())-1;
              if(len<=0) len=1;
              httpOut.println("<A HREF=\"" + HTMLescape(url) + URLencode(filestr) + 
                  "/\">" + HTMLescape(filestr) + "/</A>" + 
                  new String(buff,0,len) + lm + "     " +
                  (currFile.length())/1000 + "k");
            }
            httpOut.println();
            // Now do normal files
            for(int i=0; i<files.length; i++) {
              String filestr = files[i];
              File currFile = new File(file,filestr);
              if(!currFile.canRead() || currFile.isDirectory()) continue;
              Date lm = new Date(currFile.lastModified());
              int len=buff.length-(filestr.length());
              if(len<=0) len=1;
              httpOut.println("<A HREF=\"" + HTMLescape(url) + URLencode(filestr) + 
                  "\">" + HTMLescape(filestr) + "</A>" +
                  new String(buff,0,len) + lm + "     " +
                  (currFile.length())/1000 + "k");
            }
            httpOut.println("</PRE></BODY></HTML>");
          }
        } // is a URL under the JWave domain.
        //------------------------------
      } else {
        log("HTTP Error 501: Attempt to use " + method + " with URL " +
            url, Log.VERBOSE);
        sendErrorReply( httpOut, 501, "Not Implemented", 
            HTMLescape(method) + " method for URL " + HTMLescape(url) + 
            " is not supported by this server.");
      }
    } catch(Exception e) {
      log("Could not process HTTP transaction: " + e, Log.TERSE);
    } finally {
      if(httpOut != null) try{  httpOut.close();        } catch(IOException ioe) {}
      if(clientSocket_ != null) try{ clientSocket_.close(); } catch(IOException ioe) {}
    }
  }

  private File fileFromURL(String url) {
    // URL path like: /dir1/.../dirN/filename
    File file = null;
    String subPath = url.substring(1); // chomp leading '/'
    int qmark = subPath.indexOf('?');
    if(qmark != -1) subPath = subPath.substring(0,qmark);
    try { subPath = URLdecode(subPath); } catch(RuntimeException e) { return null; }
    // Look up individual directories here to map to.
    String baseDir = null;
    int slashLoc = subPath.indexOf("/");
    if(slashLoc != -1) {
      String dirProp = getHttpProperty("dir." +
          subPath.substring(0,slashLoc));
      if(dirProp != null) {
        baseDir = dirProp;
        file = new File(dirProp,
            subPath.substring(slashLoc).replace('/', File.separatorChar));
      }
    }
    if(file == null) {
      baseDir = getHttpProperty("homeDir");
      file = new File( baseDir ,
          subPath.replace('/', File.separatorChar));
    }
    // Only files within the mapped directory are served.
    if(!isWithin(new File(baseDir, ""), file)) return null;
    return file;
  }

  private static boolean isWithin(File base, File file) {
    try {
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      if(filePath.equals(basePath)) return true;
      if(!basePath.endsWith(File.separator)) basePath += File.separator;
      return filePath.startsWith(basePath);
    } catch(IOException e) {
      return false;
    }
  }

  private static String URLencode(String str) {
    return URLEncoder.encode(str);
  }

  private static String URLdecode(String str) {
    int    decLength = str.length();
    StringBuffer buff = new StringBuffer(decLength);
    char currChar;
    for(int i=0; i < decLength; i++) {
      currChar = str.charAt(i);
      switch(currChar) {
      case '+':
        buff.append(' ');
        break;
      case '%':
        // the two hex digits following the '%'
        int bite = Integer.valueOf(
            new StringBuffer().append(str.charAt(++i)).append(str.charAt(++i)).toString(),
            16).byteValue();
        buff.append((char)(bite & 0xff));
        break;
      default:
        buff.append(currChar);
      }
    }
    // The decoded bytes, each held in a char, are read as UTF-8.
    return new String(new String(buff).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
  }

  /**
   * Escapes text for an HTML page; characters beyond ISO 8859/1 become
   * character references.
   **/
  private static String HTMLescape(String str) {
    StringBuffer buff = new StringBuffer(str.length());
    for(int i=0; i < str.length(); i += Character.charCount(str.codePointAt(i))) {
      int c = str.codePointAt(i);
      switch(c) {
      case '<': buff.append("&lt;"); break;
      case '>': buff.append("&gt;"); break;
      case '&': buff.append("&amp;"); break;
      case '"': buff.append("&quot;"); break;
      default:
        if(c > 0xff) buff.append("&#").append(c).append(';');
        else buff.append((char)c);
      }
    }
    return new String(buff);
  }

  private String mimeTypeOfFile(File file) {
    String nameP = "";
    String fileName = file.getName();
    int dot = fileName.lastIndexOf('.');
    if(dot != -1)
      nameP = fileName.substring(dot+1).toLowerCase();
    String ret = getHttpProperty("mime." + nameP);
    if(ret == null)
      ret = getHttpProperty("MimeDefault","application/octet-stream");
    return ret;
  }

  /**
   * Sends an HTML reply, setting the standard header, and the
   * supplied data.
   **/
  private final void sendHtmlReply( HttpOutputStream out, 
      String title, String htmlBody ) {
    try {
      out.setHeader( "Content-type", "text/html" );
      out.println( "<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD>" );
      out.println( "<BODY><H1>" + title + "</H1>" );
      out.println( htmlBody );
      out.println( "</BODY></HTML>" );
    } catch (Exception e) {
      log("Error sending HTML page reply \"" + title + "\": " + e );
    }
  }

  /**
   * Sends an error HTTP response, along with the given message.
   **/
  private final void sendErrorReply(HttpOutputStream out, 
      int status, String statusMsg, 
      String htmlMessage) {
    try {
      out.setStatus( status, statusMsg );
      sendHtmlReply( out, status + " - " + statusMsg, htmlMessage );
    } catch (Exception e) {
      log("Error sending HTML Error reply \"" + statusMsg + "\": " + e );
    }
  }

  /**
   * This just forwards to the server's HTTP properties
   **/
  private String getHttpProperty(String name, String def) {
    return jwaveServer_.getHttpProperty(name, def);
  }
  /**
   * This just forwards to the server's HTTP properties
   **/
  private String getHttpProperty(String name) {
    return jwaveServer_.getHttpProperty(name);
  }
  /**
   * This just forwards messages to the log
   **/
  private void log(String msg, int pri) {
    jwaveServer_.log(msg,pri);
  }

  private void log(String msg) {
    jwaveServer_.log(msg);
  }

  /**
   * Utility stream for http communication which parses out the http header
   * and provides facilities to see its parts.
   **/
  static class HttpInputStream extends FilterInputStream {
    private String method;
    private String url;
    String         version;
    Hashtable      headers;
    HttpInputStream(InputStream in) throws IOException {
      super(in);
      headers = new Hashtable();
      String startLine = readLine();
      StringTokenizer st = new StringTokenizer(startLine, " ");
      method = st.nextToken();
      url    = st.nextToken();
      version= st.nextToken();
      String currHeaderLine;
      while(!(currHeaderLine = readLine()).equals("")) {
        int colon = currHeaderLine.indexOf(':');
        headers.put(currHeaderLine.substring(0,colon).trim().toLowerCase(),
            currHeaderLine.substring(colon+1).trim());
      } 
    }
    String getMethod(){return method;}
    String getURL(){return url;}
    String getVersion(){return version;}
    String getHeader(String hdr) {return (String)headers.get(hdr.toLowerCase()); }

    public void close() throws IOException {
      // we do not close the input stream here, since we're likely to
      // read beyond the header into content normally.
    }
    
    private char[] lineBuffer = new char[128];
    /**
     * Reads a line from the input, as a string.
     * The returned line has the line-ending characters removed.
     * @return null is returned if the end of the input is found.
     */
    private String readLine() throws IOException {
      char[] lineBuffer = this.lineBuffer;
      int remBuf = lineBuffer.length;
      int count = 0;
      int nextChar;


      loop:while (true) {
        switch (nextChar = in.read()) {
          case -1:
            break loop;
          default:
            if (--remBuf < 0) {
              lineBuffer = new char[count + 128];
              remBuf = lineBuffer.length - count - 1;
              System.arraycopy(this.lineBuffer, 0, lineBuffer, 0, count);
              this.lineBuffer = lineBuffer;
            }
            lineBuffer[count++] = (char)nextChar;
            break;
          case (int)'\r':
            if (in.read() != '\n')
              throw new IOException("Invalid HTTP header line ending");

            break loop;
        }
      } 
      if (nextChar == -1 && count == 0)
        return null;
      else
        return String.copyValueOf(lineBuffer, 0, count);
    }

  }

  /**
   * Writes an HTTP Response header, and makes sure that the stream meets the
   * HTTP specification that all carriage returns must be CR-LF.  The
   * Response header is sent after the first write to it, and subsequent calls to
   * set the status line or header will not take effect.
   **/
  static class HttpOutputStream extends OutputStream {
    OutputStream stream;

    HttpOutputStream(OutputStream out) {
      stream = new HeaderOutputStream(this, out);
      setHeader( "Content-type", "text/plain" );
      setHeader( "Server", "JWAVE/2.01" );
    }

    void setHeader(String name, String value) {
      // We could check if the headers have been set and throw an exception
      // - for now we fail silently.
      headers.put(name,value);
    }

    Hashtable headers = new Hashtable();
    int    status  = 200;
    String message = "OK";
    
    void setStatus(int stat, String mess) {status=stat; message= mess;}

    void print(String s) throws IOException {
      int sLength = s.length();
      for(int i=0; i<sLength; i++) {
        int c = s.charAt(i);
        if ((c & 0xff00) != 0) {    // High eight bits must be zero.
          throw new CharConversionException( "Not an ISO 8859/1 character:  " + (char)c );
        }
        write(c);
      }
    }

    void println() throws IOException {
      write((int)'\r');
      write((int)'\n');
    }

    void println(String str) throws IOException {
      print(str);
      println();
    }

    public void write(int b) throws IOException {
      stream.write(b);
    }

    public void close() throws IOException {
      stream.close();
    }
  }

  static class HeaderOutputStream extends OutputStream {
    HttpOutputStream httpstream;
    OutputStream stream;

    HeaderOutputStream(HttpOutputStream httpstream, OutputStream out) {
      this.httpstream = httpstream;
      stream = out;
    }

    public void write(int b) throws IOException {
      outputHeaders();
      httpstream.write(b);
    }
    public void outputHeaders() throws IOException {
      if(stream instanceof BufferedOutputStream) {
        httpstream.stream = stream;
      } else {
        httpstream.stream = new BufferedOutputStream(stream);
      }
      httpstream.println("HTTP/1.0 " + httpstream.status + " " + httpstream.message);
      Enumeration keys = httpstream.headers.keys();
      while(keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        String value = (String)httpstream.headers.get(key);
        httpstream.println( key + ": " + value );
      }
      httpstream.println();
    }
    public void close() throws IOException {
      outputHeaders();
      httpstream.stream.close();
    }
  }
}
