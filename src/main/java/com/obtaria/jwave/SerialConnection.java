package com.obtaria.jwave;

import com.obtaria.data.LocalProxyImpl;
import com.obtaria.data.Proxy;
import com.obtaria.jserver.Component;
import com.obtaria.jserver.Value;
import com.obtaria.util.StreamPipe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A SerialConnection is a JWaveConnection that uses a stream-based protocol
 * to send and receive components.  It is the base class for stream-based
 * connections such as SocketConnection.
 */
public abstract class SerialConnection extends JWaveConnection {

	// This is here to avoid having a direct reference to a class that
	// might not be present
	protected static String ZIP_TRANSACTION_PROCESSOR_ = "com.obtaria.jserver.ZipTransactionProcessor";
	protected static Class ZIP_INPUT_STREAM_ = InflaterInputStream.class;
	protected static Class ZIP_OUTPUT_STREAM_ = DeflaterOutputStream.class;
	/**
	 * One end component per connection, with its description overwritten on each call. processImpl
	 * is synchronized, so calls on one connection never share it at the same time.
	 */
	private Component endComponent_ = new Component( Component.END );
	private boolean connected_ = false;
	private boolean isCompressed_ = false;

	/**
	 * Set whether this SerialConnection is compressed or not.
	 */
	public void setCompression(boolean flag) {
		isCompressed_ = flag;
	}

	/**
	 * Determine whether this SerialConnection is compressed or not.
	 */
	public boolean isCompressed() {
		return isCompressed_;
	}

	SerialConnection() {
		super();
	}

	// Sends the command, its parameters and return modes, then reads the
	// reply parameters.  The connection is released afterwards.
	synchronized Parameter[] processImpl( JWaveExecute e ) throws JWaveException {
		InputStream in = null;
		OutputStream out = null;
		// Called outside the try, so a connect failure propagates unchanged and skips the release
		// below.
		connect();
		try {
			out = getOutputStream();
			if (!(out instanceof BufferedOutputStream)) {
				out = new BufferedOutputStream(out, 2048);
			}
			// MUST compress AFTER the BufferedOutputStream is written into
			if (isCompressed_) {
				// The header is written uncompressed, before the stream is wrapped, so the peer
				// can read the compression class names before any compressed bytes arrive.
				Component compressHeader = new Component( Component.BEGIN_GENERIC, "COMPRESSED_HEADER" );
				compressHeader.addValue( new Value( ZIP_TRANSACTION_PROCESSOR_, Value.STRING ) ); 	
				compressHeader.addValue( new Value( ZIP_INPUT_STREAM_.getName(), Value.STRING ) );
				compressHeader.addValue( new Value( ZIP_OUTPUT_STREAM_.getName(), Value.STRING ) );
				compressHeader.write( out );
				out = getCompressedOutputStream(out);
			}
			Component beginComponent = e.getBeginComponent(true);		
			beginComponent.write(out);
			Parameter[] p = e.getAllParams();
			if (p != null) { for (int i=0; i<p.length; i++) {
					// Output each parameter
					Object value_obj = p[i].getValue();
					Value val = null;
					if (value_obj instanceof JWaveDataProxy) {
						JWaveDataProxy proxy = (JWaveDataProxy)value_obj;
						// A proxy belonging to this connection is sent by ID only, so its data
						// stays on the server. Proxies from other connections, and local ones, are
						// retrieved and sent as data.
						if (proxy.getConnection() == this) {
							val = new Value( proxy.getServerDataID() );
						} else {
							val = new Value( proxy.retrieve() );
						}
					} else if (value_obj instanceof Proxy) {
						val = new Value( ((Proxy)value_obj).retrieve() );
					} else if (value_obj != null) {
						// A null value leaves the component with only the data ID.
						val = new Value( value_obj );
					}
					// Define the component for the parameter and write it out
					Component paramComponent = new Component( Component.PARAMETER, p[i].getName() );
					paramComponent.addValue( new Value( p[i].getServerDataID() ) );
					if (val != null) paramComponent.addValue( val );
					paramComponent.write( out );
				}
			}

			JWaveExecute.ReturnParamMode[] m = e.getReturnParamModes();
			if (m != null) { for (int i=0; i<m.length; i++) {
					// Define the component for the parameter modes and write 
					// it out
					Component paramComponent = new Component( Component.RETURN_PARAM_MODE, m[i].paramName );
					paramComponent.addValue( new Value( new Boolean( m[i].returnState ) ) );
					if (m[i].dataID != null) 
						paramComponent.addValue( new Value( m[i].dataID ) );
					paramComponent.write( out );
				}
			}
			// The function name rides on the end component, which is written last.
			endComponent_.setDescription( e.getFunction() );
			endComponent_.write(out);
			// have to finish a Deflater stream so the output can be written
			if (out instanceof DeflaterOutputStream) {
				((DeflaterOutputStream)out).finish();
			}
			// Flushing after finish() pushes the compressed trailer out through the buffer.
			out.flush();
		} catch (Exception ex) {
			// On a send failure the resources are released at once and no reply is read.
			releaseResources( getResources() );
			throw new JWaveConnectionException("Unable to send command: " + ex.getMessage());
		}
		try {
			in = getInputStream();
			Parameter[] p = null;
			if (!(in instanceof BufferedInputStream)) {
				in = new BufferedInputStream(in, 2048);
			}
			// MUST compress AFTER the BufferedInputStream is read into
			if (isCompressed_) {
				in = getCompressedInputStream(in);
			}
			in = new DataInputStream(in);
			// The first reply component must be type 3; anything else is rejected.
			Component c = Component.newComponent(in);
			if (c.getType() != Component.BEGIN_REPLY) {
				throw new JWaveConnectionException("Invalid Reply from Server");
			}
			// We hold onto the SessionID so that subsequent transactions can be checked
			// for this same connection status.
			Integer seshID = (Integer)c.getValue(0).getData();
			// A session ID of 0 means none has been set yet. The first reply fixes it, and later
			// replies must match it.
			if (getSessionID() == 0) {
				setSessionID( seshID );
			} else if (getSessionID() != seshID.intValue()) {
				throw new JWaveConnectionException("The SessionID of the reply (" + seshID + ") does not match this one (" + getSessionID() + ")");
			}

			// On FAIL, value 1 holds the message and an optional value 2 names the origin. Any
			// unrecognised origin becomes a JWaveServerException.
			if (c.getDescription().equals("FAIL")) {
				String msg = (String)(c.getValue(1).getData());
				if (c.getNumberOfValues() > 2) {
					String from = (String)(c.getValue(2).getData());
					if (from.equals("WRAPPER")) {
						throw new JWaveWrapperException(msg);
					} else if (from.equals("SERVER")) {
						throw new JWaveServerException(msg);
					}
				}
				throw new JWaveServerException(msg);
			}
			Vector v = new Vector();
			Component param = Component.newComponent(in);
			// Reads until the type 255 end component. Components of any type other than 17 are
			// skipped.
			while (param.getType() != Component.END) {
				if (param.getType() == Component.PARAMETER) {
					String paramName = param.getDescription();
					ServerDataID dataID = (ServerDataID)param.getValue(0).getData();
					Object value = null;
					// With no inline data the result stays on the server behind a proxy bound to
					// this connection. Inline data is wrapped in a local proxy.
					if (param.getNumberOfValues() < 2) {
						value = new JWaveDataProxy(this, dataID);
					} else {
						value = param.getValue(1).getData();
						value = new LocalProxyImpl(value);
					}
					// "$" names become SystemParameters. Names that fail both checks are dropped
					// without error.
					if (SystemParameter.isValidParamName(paramName)) {
						v.addElement( new SystemParameter(paramName, dataID, value) );
					} else if (Parameter.isValidParamName(paramName)) {
						v.addElement( new Parameter(paramName, dataID, value) );
					}
				}
				param = Component.newComponent(in);
			}
			p = new Parameter[v.size()];
			v.copyInto(p);
			return p;
		} catch (JWaveException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new JWaveConnectionException("Unable to process reply: " + ex);
		} finally {
			// Once this is called, the connection will be destroyed whether
			// or not there was an error.
			drainAndRelease(in); 
		}
	}

	// The response stream is drained before the resources are released,
	// so that the response from the server is not cut off.
	private void drainAndRelease( InputStream in ) {
		// Mark the connection as closed
		connected(false);
		if (in != null) {
			// Drain the remaining response in a daemon thread, which then
			// releases the resources, so the application does not wait for it.
			Releaser pipe = new Releaser( in );
			Thread thread = new Thread( pipe );
			try {
				// A failure to mark the thread as daemon is ignored, and the thread is still
				// started.
				thread.setDaemon(true);
			} catch (Exception e) {
			}
			thread.start();
		} else {
			// No reply stream was had, so there is nothing to drain.
			releaseResources( getResources() );
		}
	}

	abstract Object[] getResources(); 
	abstract void releaseResources(Object[] resources); 
	abstract void connect() throws JWaveConnectionException; 
	boolean isConnected() { return connected_; }; 
	abstract InputStream getInputStream() throws IOException;
	abstract OutputStream getOutputStream() throws IOException;

	void connected(boolean flag) { connected_ = flag; };

	/**
	 * Built reflectively through the (OutputStream) constructor of ZIP_OUTPUT_STREAM_.
	 */
	OutputStream getCompressedOutputStream(OutputStream out) throws Exception {
		Object[] params = new Object[1];
		params[0] = out;
		Class[] p_types = new Class[1];
		p_types[0] = OutputStream.class;
		Constructor constructor = ZIP_OUTPUT_STREAM_.getConstructor( p_types );
		return (OutputStream)constructor.newInstance( params );
	}

	InputStream getCompressedInputStream(InputStream in) throws Exception {
		Object[] params = new Object[1];
		params[0] = in;
		Class[] p_types = new Class[1];
		p_types[0] = InputStream.class;
		Constructor constructor = ZIP_INPUT_STREAM_.getConstructor( p_types );
		return (InputStream)constructor.newInstance( params );
	}

	protected void finalize() throws Throwable {
		// Releases whatever resources the connection holds when it is collected.
		releaseResources(getResources());
	}

	private class Releaser extends StreamPipe {
		Object[] res_;
		Releaser( InputStream sis ) {
			super( sis, null, false );
			res_ = SerialConnection.this.getResources();
		}
		public void run() {
			super.run();
			SerialConnection.this.releaseResources(res_);
		}
	}
}
