/*
 * Sends JWave requests through a CGI program on an HTTP or HTTPS web server, using one
 * URLConnection per connect. The target is held as a string and rebuilt into a URL by getURL.
 * setURL validates it and is ignored once the connection has been used, so the address is fixed
 * after the first request. connect opens the URLConnection and resets the cached streams, after
 * which getOutputStream and getInputStream fetch and cache them on first use; releaseResources
 * closes streams taken earlier through getResources. initializeConnection applies an address from
 * connection properties and can test it with a ping.
 */
package com.obtaria.jwave;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
  Connection to JWave through a CGI program on a web server.
**/
public class CGIConnection extends SerialConnection
{

/**
 * Default target; the no-argument constructor sets it, and relative strings given to
 * setURL(String) then resolve against it.
 */
public static final String DEFAULT_HTTP_URL = "http://localhost/cgi-bin/JWaveCGI";

// ---------------------   CGIConnection   --------------------------
// ----------------------------------------------------------------

/**
  Default constructor.  The URL is set to {@link #DEFAULT_HTTP_URL}; another
  one may be given in {@link #initializeConnection(String,boolean)}
**/
public CGIConnection()
	{
	try
		{
		// Fills jwaveURL_ so that later relative URLs have a base.
		setURL(DEFAULT_HTTP_URL);
		}
	catch (MalformedURLException e)
		{
		//Can't happen
		}
	}

// ---------------------   CGIConnection   -------------------------
// -----------------------------------------------------------------

public		CGIConnection(URL url) throws MalformedURLException
	{
	// No default is set first, so the given URL is validated as it stands.
	setURL(url);
	}

// ---------------------   CGIConnection   -------------------------
// -----------------------------------------------------------------

/**
  The URL is resolved against {@link #DEFAULT_HTTP_URL}.
**/
public		CGIConnection(String url) throws MalformedURLException
	{
	this();// initialize
	setURL(url);
	}

//---------------------  initializeConnection  ----------------------
//-------------------------------------------------------------------

void initializeConnection(String hostList, boolean checkConnection)
			throws JWaveNoConnectionException
	{
	// A null or empty property keeps the current URL.
	if (hostList!=null && !hostList.equals(""))
		{
		try
			{
			setURL(hostList);
			}
		catch (MalformedURLException e)
			{
			throw new JWaveNoConnectionException(
							"Malformed CGIConnection URL property ["+hostList+"]");
			}
		}
	if (checkConnection == false)
		return;
	try
		{
		// The ping runs on a separate instance with the same URL, leaving this one's streams and
		// used state untouched.
		CGIConnection fe = new CGIConnection(getURL());
		fe.pingManager();//failure throws exception
		}
	catch (Exception e)
		{
		// Any ping failure becomes a JWaveNoConnectionException carrying the cause in its message.
		throw new JWaveNoConnectionException("Unable to establish CGIConnection using "+
				hostList+").\n\tDetails: "+e);
		}
	}

// ---------------------   setURL   ---------------------------------
// ----------------------------------------------------------------

public void setURL(URL url) throws MalformedURLException
	{
	// Once used, address changes are silently ignored.
	if (isUsed())
		return;
	String protocol = url.getProtocol();
	if (protocol.equals("http") || protocol.equals("https"))
		{
		// Only a URL with both an empty host and a bare "/" path is rejected; either alone is
		// accepted.
		if (url.getHost().equals("") && url.getFile().equals("/"))
			{
			throw new MalformedURLException(
										"Invalid server and file (both empty): "+url);
			}
		else
			jwaveURL_ = url.toExternalForm();
		}
	else
		{
		throw new MalformedURLException(
						"Invalid JWAVE protocol (not http or https): "+protocol);
		}
	}

// ---------------------   setURL   -------------------------------
// ----------------------------------------------------------------

public void setURL(String url) throws MalformedURLException
	{
	if (isUsed())
		return;
	// Resolves relative to the current URL; with no current URL getURL returns null and the string
	// must be absolute.
	URL  jwaveURL = new URL(getURL(),url);
	//A URL without a file part reports "/" as its file; in that case keep
	//the file of the current URL, if there is one.
	if (jwaveURL.getFile().equals("/") && jwaveURL_!=null)
		jwaveURL = new URL(jwaveURL,getURL().getFile());
	setURL(jwaveURL);
	}

// ---------------------   getURL   ---------------------------------
// ----------------------------------------------------------------

public URL getURL()
	{
	URL url = null;
	if (jwaveURL_==null)
		return url;
	try
		{
		// Each call builds a fresh URL from the stored string, which setURL(URL) produced with
		// toExternalForm.
		url = new URL(jwaveURL_);
		}
	catch (MalformedURLException e)
		{
		//can't happen, we've already verified it.
		}
	return url;
	}

// ---------------------   toString   -------------------------------
// ----------------------------------------------------------------

public String toString()
	{
	return "CGIConnection("+jwaveURL_+")";
	}

// ---------------------   connect   ---------------------------------
// --------------------------------------------------------------------

void connect() throws JWaveConnectionException
          {
          // An open connection returns early; otherwise the stream caches are cleared so the
          // getters take streams from the new URLConnection.
          if (isConnected())
              return;
          URLInputStream_ = null;
          URLOutputStream_ = null;
          try
              {
              myConnection_ = getURL().openConnection();
              myConnection_.setUseCaches(false);
              myConnection_.setDoOutput(true);
              myConnection_.setDoInput(true);
              // openConnection does not yet contact the server; the request goes out when the
              // streams are used.
              connected(true);
              }
          catch (Exception e)
              {
              // Cleared so the stream getters report "No URLConnection" instead of using a
              // half-set connection.
              myConnection_ = null;
              throw new JWaveConnectionException("Unable to connect: "+e.getMessage());
              }
          }

Object[]       getResources()
	{
	// releaseResources relies on this order: input at 0, output at 1, URLConnection at 2.
	return new Object[] {URLInputStream_ , URLOutputStream_, myConnection_};
	}

void releaseResources(Object[] resources)
	{
	// Slots 0 and 1 are closed and slot 2 is not touched; a failed close is ignored so the second
	// close still runs.
	if (resources[0] != null)
		try
			{((InputStream)resources[0]).close();}
		catch (Exception e) {}
	if (resources[1] != null)
		try
			{((OutputStream)resources[1]).close();}
		catch (Exception e) {}
	}

InputStream     getInputStream() throws IOException
	{
	if (myConnection_ == null)
		throw new IOException("No URLConnection");
	if (URLInputStream_ == null)
		{
		// getContentType makes the request, so anything written to the output stream must be
		// complete before the input stream is first asked for.
		String type=myConnection_.getContentType();
		//The CGI program reports errors with a special content type
		if ("application/x-jwavecgi-error".equals(type))
			{
			throw new IOException("CGI Connection failed with the reason: "+
										myConnection_.getHeaderField("JWaveCGI-Error"));
			}
		// Cached so repeated calls return the same stream until connect clears it.
		URLInputStream_ = myConnection_.getInputStream();
		}
	return URLInputStream_;
	}

OutputStream    getOutputStream() throws IOException
	{
	if (myConnection_ == null)
		throw new IOException("No URLConnection");
	// Cached likewise; callers write the request body here before reading the reply.
	if (URLOutputStream_ == null)
		URLOutputStream_ = myConnection_.getOutputStream();
	return URLOutputStream_;
	}

private String         jwaveURL_;

private OutputStream   URLOutputStream_;
private InputStream    URLInputStream_;

private URLConnection  myConnection_;

}
