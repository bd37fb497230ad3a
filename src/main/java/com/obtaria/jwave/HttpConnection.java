/*
 * Sends JWave requests to a JWave HTTP server over HTTP or HTTPS, using one URLConnection per
 * connect. The address is stored as a string, validated by setURL and frozen once the connection
 * is used. connect opens a fresh URLConnection and clears the stream caches, and the stream
 * getters then fetch and cache the output and input streams. The server signals failure through a
 * JWave-Error response header, checked before the reply stream is handed out. initializeConnection
 * takes the address from connection properties and optionally test-pings it.
 */
package com.obtaria.jwave;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
  HttpConnection posts jwave commands over HTTP and gets the results back.

**/
public class HttpConnection extends SerialConnection
{

/**
 * Default target: port 6580 on the local host.
 */
public static final String DEFAULT_HTTP_URL = "http://localhost:6580/JWave";
// ---------------------   HttpConnection   --------------------------
// ----------------------------------------------------------------

/**
  Default constructor.  The URL is set to {@link #DEFAULT_HTTP_URL}; another
  one may be given in {@link #initializeConnection(String,boolean)}
**/
public HttpConnection()
	{
	try
		{
		// Sets the base that the String constructor and initializeConnection resolve against.
		setURL(DEFAULT_HTTP_URL);
		}
	catch (MalformedURLException e)
		{
		//Can't happen
		}
	}

// ---------------------   HttpConnection   -------------------------
// -----------------------------------------------------------------

public		HttpConnection(URL url) throws MalformedURLException
	{
	setURL(url);
	}

// ---------------------   HttpConnection   -------------------------
// -----------------------------------------------------------------

public		HttpConnection(String url) throws MalformedURLException
	{
	// The default is set first so a relative string resolves against DEFAULT_HTTP_URL.
	this();// initialize
	setURL(url);
	}

//---------------------  initializeConnection  ----------------------
//-------------------------------------------------------------------

void initializeConnection(String hostList, boolean checkConnection)
			throws JWaveNoConnectionException
	{
	// Null or empty leaves the current URL in place.
	if (hostList!=null && !hostList.equals(""))
		{
		try
			{
			setURL(hostList);
			}
		catch (MalformedURLException e)
			{
			throw new JWaveNoConnectionException(
							"Malformed HttpConnection URL property ["+hostList+"]");
			}
		}
	if (checkConnection == false)
		return;
	try
		{
		// A separate instance performs the test ping, so this connection's streams and used state
		// stay untouched.
		HttpConnection fe = new HttpConnection(getURL());
		fe.pingManager();//failure throws exception
		}
	catch (Exception e)
		{
		throw new JWaveNoConnectionException("Unable to establish HttpConnection using "+
				hostList+").\n\tDetails: "+e);
		}
	}

// ---------------------   setURL   ---------------------------------
// ----------------------------------------------------------------

public void setURL(URL url) throws MalformedURLException
	{
	// Ignored after first use, so the address cannot change once requests have been processed.
	if (isUsed())
		return;
	String protocol = url.getProtocol();
	if (protocol.equals("http") || protocol.equals("https"))
		{
		// Rejects only a URL whose host is empty and whose path is a bare "/".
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
	// With no current URL, getURL returns null and the string must be absolute.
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
		// A fresh URL each call, built from the string setURL(URL) stored.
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
	return "HttpConnection("+jwaveURL_+")";
	}

// ---------------------   connect   ---------------------------------
// --------------------------------------------------------------------

void connect() throws JWaveConnectionException
	{
	// Already open returns early; otherwise the stale streams are dropped before a new
	// URLConnection is made.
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
		connected(true);
		}
	catch (Exception e)
		{
		// Cleared so the stream getters throw "No HttpConnection" rather than use a failed
		// connection.
		myConnection_ = null;
		throw new JWaveConnectionException("Unable to connect: "+e.getMessage());
		}
	}

Object[]       getResources()
	{
	// Slot order, input, output then URLConnection, is what releaseResources expects.
	return new Object[] {URLInputStream_ , URLOutputStream_, myConnection_};
	}

void releaseResources(Object[] resources)
	{
	// Closes slots 0 and 1 only, ignoring close errors so both are attempted.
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
		throw new IOException("No HttpConnection");
	if (URLInputStream_ == null)
		{
		// Reading a header sends the request, so the body must already be written to the output
		// stream.
		String jError = myConnection_.getHeaderField("JWave-Error");
		if (jError!=null)
			{
			throw new IOException("HttpConnection failed with the reason: "+
									jError);
			}
		// Cached until the next connect clears it.
		URLInputStream_ = myConnection_.getInputStream();
		}
	return URLInputStream_;
	}

OutputStream    getOutputStream() throws IOException
	{
	if (myConnection_ == null)
		throw new IOException("No HttpConnection");
	// Cached likewise, so all writes for one request go to the same stream.
	if (URLOutputStream_ == null)
		URLOutputStream_ = myConnection_.getOutputStream();
	return URLOutputStream_;
	}

private String         jwaveURL_;

private OutputStream   URLOutputStream_;
private InputStream    URLInputStream_;

private URLConnection  myConnection_;

}
