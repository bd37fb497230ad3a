package com.obtaria.jwave;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A SocketConnection is a SerialConnection to a JWave server listening
 * on a given host and port.
 */
public class SocketConnection extends SerialConnection {

	/**
	 * The default port for the socket server
	 */
	public static final int DEFAULT_PORT = 6500;

	/**
	 * The default host for the socket server
	 */
	public final static String DEFAULT_HOST = "localhost";

	private String host_ = DEFAULT_HOST;
	private int port_ = DEFAULT_PORT;
	private Socket mySocket_;
	private InputStream socketInStream_;
	private OutputStream socketOutStream_;

	/**
	 * Create a SocketConnection and use the DEFAULT HOST and DEFAULT PORT
	 */
	public SocketConnection() {
		super();
		setHost(DEFAULT_HOST);
		setPort(DEFAULT_PORT);
	}

	/**
	 * Create a SocketConnection to the named host and use the DEFAULT PORT
	 */
	public SocketConnection(String host)  {
		super();
		setHost(host);
		setPort( DEFAULT_PORT );
	}

	/**
	 * Create a SocketConnection to the same machine and use the NON-DEFAULT PORT.
	 */
	public SocketConnection(int port) {
		super();
		setHost(DEFAULT_HOST);
		setPort(port);
	}

	/**
	 * Create a SocketConnection to a NON-DEFAULT HOST and use a NON-DEFAULT PORT.
	 */
	public SocketConnection(String host, int port)  {
		super();
		setHost(host);
		setPort(port);
	}

	// Parses a "host:port", "port" or "host" string
	private void setHostPort(String hoststr) {
		// Splits at the first colon, and a port that is not a number throws NumberFormatException.
		// Example: "srv:7000" sets host "srv" and port 7000. "7000" alone sets only the port; any
		// other text sets only the host.
		if (hoststr == null || hoststr.equals("")) return;
		int i = hoststr.indexOf(":");
		if (i != -1) {
			setHost(hoststr.substring(0, i).trim());
			setPort(Integer.parseInt(hoststr.substring(i+1).trim()));
		} else {
			try {
				setPort(Integer.parseInt(hoststr));
			} catch (NumberFormatException e) {
				setHost(hoststr);
			}
		}
	}

	/**
	 * Set the host and/or port from the given string and, if requested,
	 * check that the server answers a ping.  If the host names this
	 * machine, "localhost" is tried as well.
	 */
	void initializeConnection( String hostname, boolean runPing )  
		throws JWaveNoConnectionException {
		if (hostname != null && !hostname.equals("")) setHostPort(hostname);
		if (!runPing) return;
		SocketConnection socketExe;
		try {
			// The ping uses a separate connection, so this one stays unused and its host and port
			// can still be changed.
			socketExe = new SocketConnection( getHost(), getPort() );
			socketExe.pingManager();
		} catch (Exception e) {
			// This exception will be tested against situations when the
			// host name is not explicitly localhost.  We should check
			// to see if INTERNAL host specifications are the same.
			boolean sameHost = false;
			// The fallback is tried only when the host is not already "localhost". It matches the
			// local host name ignoring case, or the local address exactly.
			if (!getHost().equals(DEFAULT_HOST)) {
				try {
					InetAddress myServer = InetAddress.getLocalHost();
					sameHost = myServer.getHostName().equalsIgnoreCase(getHost()) || myServer.getHostAddress().equals(getHost());
				} catch (Exception e1) {
					sameHost = false;
				}
			}
			if (sameHost) {
				// If the retry succeeds, this connection keeps "localhost" as its host.
				setHost(DEFAULT_HOST);
				try	{
					socketExe = new SocketConnection( getHost(), getPort() );
					socketExe.pingManager();
					return;
				} catch (Exception ex1) {
					throw new JWaveNoConnectionException("Unable to establish SocketConnection using " + hostname + " (also tried " + DEFAULT_HOST + ")" +
						".\n\tDetails: " + ex1 + "\n" + e);
				}	
			}
			throw new JWaveNoConnectionException("Unable to establish SocketConnection using " + hostname +
				").\n\tDetails: " + e);
		}
	}

	/** 
	 * Set the name of the host machine where the JWave Server is running.
	 * Ignored once the connection is in use.
	 */
	public void setHost(String host) {
		// Once isUsed() reports true, the host and port can no longer be changed.
		if (isUsed()) return;
		host_ = host;
	}

	/** 
	 * Set the port where the socket server is listening on the machine mentioned
	 * in <b>setHost()</b>.  The default is port number 6500.
	 * Ignored once the connection is in use.
	 *
	 * @see #setHost
	 */
	public void setPort(int port) {
		if (isUsed()) return;
		port_ = port;
	}

	/**
	 * Return the name of the host where the JWave Server is running (or trying
	 * to listen).
	 */
	public String getHost() { return host_; }

	/**
	 * Return the port where a JWave Server is listening.
	 */
	public int getPort() { return port_; }

	/**
	 * Create a connection specific string representation for help
	 * with debugging.
	 */
	public String toString() {
		return "SocketConnection(" + getHost() + ":" + getPort() + ")";
	}

	void connect() throws JWaveConnectionException {
		// An open connection is reused instead of opening a second socket.
		if (isConnected()) return;
		try {
			mySocket_ = new Socket(getHost(), getPort() );
			socketInStream_ = mySocket_.getInputStream();
			socketOutStream_ = mySocket_.getOutputStream();
			connected(true);
		} catch (Exception e) {
			// In order to safely clean up from CONNECTION process, we have to
			// ensure that we close all things that might be opened and reset the
			// private copies to be null unless the connection process
			// succeeds fully.
			try {
				// Partial state is closed and cleared, so getInputStream and getOutputStream
				// afterwards throw "No socket".
				if (mySocket_ != null) mySocket_.close();
			} catch (Exception e1) { }
			mySocket_ = null;
			socketInStream_ = null;
			socketOutStream_ = null;
			throw new JWaveConnectionException("Unable to connect: " + e.getMessage() );
		}
	}

	Object[] getResources() {
		// The order [input, output, socket] is the order releaseResources expects.
		Object[] os = new Object[3];
		os[0] = socketInStream_;
		os[1] = socketOutStream_;
		os[2] = mySocket_;
		return os;
	}

	void releaseResources( Object[] resources ) {
		// Each close failure is ignored, so the later closes are still attempted.
		if (resources[0] != null) {
			try {
				((InputStream)resources[0]).close();
			} catch (Exception ex) { }
		}
		if (resources[1] != null) {
			try {
				((OutputStream)resources[1]).close();
			} catch (Exception ex) { }
		}
		if (resources[2] != null) {
			try {
				((Socket)resources[2]).close();
			} catch (Exception ex) { }
		}
    }

	InputStream getInputStream() throws IOException {
		if (mySocket_ == null || socketInStream_ == null) {
			throw new IOException("No socket");
		}
		return socketInStream_;
	}

	OutputStream getOutputStream() throws IOException {
		if (mySocket_ == null || socketOutStream_ == null) {
			throw new IOException("No socket");
		}
		return socketOutStream_;
	}

}
