/*
 * Base class for JWave transports. It picks and builds a concrete connection from a properties
 * resource, tracks client and session IDs, and runs requests through process. getConnection reads
 * /JWaveConnectInfo.properties, tries each listed class in order and returns the first that
 * constructs and initializes. process delegates to the subclass's processImpl and then marks the
 * connection used, after which setSessionID and the subclasses' URL setters stop accepting
 * changes. An optional Timer-driven SessionPinger keeps the session alive with periodic pings
 * until one fails or stopSessionPinger is called.
 */
package com.obtaria.jwave;

import com.obtaria.util.Timed;
import com.obtaria.util.Timer;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

public abstract class JWaveConnection implements Serializable
{
public void             setSessionID(int sessionID)
	{
	// Ignored once a request has been processed.
	if (isUsed())
		return;
	sessionID_ = sessionID;
	}

public final
boolean 		isUsed()	{ return used_;	}

public
void 			shutdown()
	{
	// Nothing to close if no request was ever processed.
	if (isUsed()==false)
		return;
	stopSessionPinger();
	// The close request is best effort; any failure is swallowed.
	try
		{
		JWaveExecute doProcEnd = new JWaveExecute(this, "$JWAVE_CLOSE");
		doProcEnd.execute();
		}
	catch (Exception e)
		{
		//at least we tried
		}
	}

public void pingSession() throws JWaveException
	{
	JWaveExecute doProcEnd = new JWaveExecute(this, "$JWAVE_PING");
	doProcEnd.execute();
	}

public void startSessionPinger()
	{
	startSessionPinger(1);
	}

public void startSessionPinger(int minutes)
	{
	// A running pinger is left as it is, and minutes of zero or less start nothing.
	if (timer_!=null)
		return;
	if (minutes>0)
		{
		// The period is in milliseconds: 1 minute gives 60000.
		timer_ = new Timer(new SessionPinger(),(minutes*60000));
		try
			{
			// A SecurityException while naming only loses the name; the pinger still starts.
			timer_.setName("JWavePinger-"+clientID_);
			}
		catch (SecurityException se)  { }
		timer_.start();
		}
	}

public
void stopSessionPinger()
	{
	if (timer_!=null)
		timer_.stopTimer();
	// Cleared so a later startSessionPinger can create a new timer.
	timer_ = null;
	}

public
void pingManager() throws JWaveException
	{
	// Sends an admin PING with an empty password over this connection; a failure surfaces as a
	// JWaveException.
	JWaveAdmin admin = new JWaveAdmin(this,"");
	admin.ping();
	}

public
int				getSessionID() { return sessionID_; }

public
int       		getClientID()  { return clientID_; }

// ---------------------   getConnection   --------------------------
// ----------------------------------------------------------------


public static
JWaveConnection       getConnection()
	{
	Properties connectProps = new Properties();
	String resource = "/JWaveConnectInfo.properties";
	try
		{
		// The class object is loaded lazily and cached in jwaveConnectionClass; if no stream is
		// found, getResource and openStream are tried next.
		InputStream in = (jwaveConnectionClass != null ? jwaveConnectionClass : (jwaveConnectionClass = loadClass("com.obtaria.jwave.JWaveConnection"))).getResourceAsStream(resource);
		if (in==null)
			{
			URL url = (jwaveConnectionClass != null ? jwaveConnectionClass : (jwaveConnectionClass = loadClass("com.obtaria.jwave.JWaveConnection"))).getResource(resource);
			if (url==null)
				throw new JWaveNoConnectionException("Unable to load Connection Properties");
			in = url.openStream();
			}
		connectProps.load(in);
		in.close();
		}
	catch (JWaveNoConnectionException nce)
		{
		// Rethrown as is, so the general handler below does not wrap it.
		throw nce;
		}
	catch (Exception ioe)
		{
		throw new JWaveNoConnectionException("Unable to load Connection Properties:\n\t"+ioe.getMessage());
		}

	String errLog="";
	StringTokenizer stk = new StringTokenizer(
				connectProps.getProperty("METHODS", "SocketConnection"));
	// With more than one candidate, each is test-pinged during initialization so a dead one is
	// skipped; a single candidate is returned untested.
	boolean tracing = stk.countTokens()>1;
	String s;
	while (stk.hasMoreTokens())
		{
		s = stk.nextToken();
		String connectionClassArg = s;
		// A trailing "#<number>" distinguishes several entries of the same class
		int index = s.lastIndexOf('#');
		if (index != -1)
			{
			boolean isNumber = true;
			for (int i=index+1; i<s.length(); i++)
				isNumber &= Character.isDigit(s.charAt(i));
			if (isNumber)
				connectionClassArg = s.substring(0,index);
			}
		// Names without a dot are taken as classes in this package.
		if (connectionClassArg.indexOf('.') == -1)
			{
			connectionClassArg = "com.obtaria.jwave."+connectionClassArg;
			}
		String connArg = connectProps.getProperty(s);
		if (connArg!=null)
			connArg = connArg.trim();
		JWaveConnection conn = null;
		try
			{
			try
				{
				conn = (JWaveConnection)
							Class.forName(connectionClassArg).newInstance();
				}
			catch (Exception e)
				{
				// A class that cannot be built or is not a JWaveConnection is logged, and the next
				// candidate is tried.
				errLog += "\nUnable to construct class "+connectionClassArg;
				}
			if (conn!=null)
				{
				// Initialization failures land in the outer catch and are logged with the argument
				// used.
				conn.initializeConnection(connArg,tracing);
				String compress = connectProps.getProperty(s+".Compression");
				if (compress != null)
					conn.setCompression(Boolean.valueOf(compress.trim()).booleanValue());
				// The first candidate that initializes is returned; later entries are not tried.
				return conn;
				}
			}
		catch (Exception e2)
			{
			errLog += "\nUnable to connect to "+s+" using "+connArg+"\n"+e2;
			}
		}
	// Reached only when every candidate failed; the message lists each failure.
	throw new JWaveNoConnectionException(
			"Unable to establish connection.  Problem reports:"+errLog);
	}

// ---------------------   JWaveConnection   ------------------------
// ----------------------------------------------------------------

JWaveConnection()
	{
	initializeID();
	}

private synchronized
void			initializeID()
	{
	// clientID_ is static, so the first instance picks a random ID and all later instances share
	// it.
	clientID_ = clientID_ == 0 ?
				Math.abs(hashCode()+(new Random()).nextInt()) :
				clientID_;
	}

// ---------------------   initializeConnection   -------------------
// ----------------------------------------------------------------

abstract
void 			initializeConnection(String props, boolean track) throws JWaveNoConnectionException;

// ---------------------   process   --------------------------------
// ----------------------------------------------------------------

final
Parameter[] process(JWaveExecute doProc) throws JWaveException
	{
	// Tried again because the random sum can come out as zero.
	if (clientID_==0)
		initializeID();
	if (doProc.getFunction() == null)
		throw new JWaveException("JWAVE wrapper function not defined");
	try
		{
		return processImpl(doProc);
		}
	finally
		{
		// In finally, so a failed request still marks the connection used.
		setAsUsed();
		}
	}

abstract
Parameter[]		processImpl(JWaveExecute doProc) throws JWaveException;

// ---------------------   isCompressed   -----------------------------
// ----------------------------------------------------------------

public
boolean			isCompressed()
	{
	// This base never compresses, and its setCompression below does nothing.
	return false;
	}

// ---------------------   setAsUsed   --------------------------------
// ----------------------------------------------------------------

protected final
void			setAsUsed()
	{
	used_ = true;
	}

// ---------------------   setCompression   -------------------------
// ----------------------------------------------------------------

public void setCompression(boolean compress)
	{
	}

//----------------------------  loadClass  ---------------------------
//--------------------------------------------------------------------

static Class  loadClass(String name)
	{
	try
		{
		return Class.forName(name);
		}
	catch (ClassNotFoundException ce)
		{// Translate into NoClassDefFoundError
		// Turns the checked exception into an unchecked error, so loadClass can sit inside an
		// expression without a throws clause.
		throw new NoClassDefFoundError(ce.getMessage());
		}
	}

//----------------------------  SessionPinger  ---------------------
//--------------------------------------------------------------------

private class SessionPinger implements Timed
	{
	//--------------------------  tick  ------------------------------
	//----------------------------------------------------------------
	public	void	tick(Timer t)
		{
		try
			{
			// Keeps the session alive once per timer period.
			pingSession();
			}
		catch (JWaveException e)
			{
			// The first failed ping ends all further pinging.
			stopSessionPinger();
			}
		}
	}


private static
int                     clientID_;

private
int			sessionID_;

private
boolean                 used_ = false;

private
Timer                   timer_;

/**
 * Cached class object used to locate the properties resource.
 */
static
Class			jwaveConnectionClass;

}
