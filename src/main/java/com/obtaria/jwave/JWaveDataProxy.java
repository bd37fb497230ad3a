package com.obtaria.jwave;

import com.obtaria.data.LocalProxyImpl;
import com.obtaria.data.Proxy;
import com.obtaria.util.ArrayUtils;

/*
 * Proxy to a variable or data item held by the Wave Data Manager.  This Class
 * is used to communicate with the WDM through JWave.
 */
public class JWaveDataProxy implements Proxy {

	/** 
	 * Constructs a new <code>JWaveDataProxy</code> object with the given
	 * <code>JWaveConnection</code> and using the defined
	 * <code>ServerDataID</code>.
	 *
	 * @param conn the <code>JWaveConnection</code> to be used by this
	 *        <code>JWaveDataProxy</code>.
	 * @param id   the <code>ServerDataID</code> which identifies the 
	 *        variable or data item for which this object is a Proxy.
	 */
	public JWaveDataProxy(JWaveConnection conn, ServerDataID id) {
		// A "$NONE" domain is rejected before any field is set, so no half-built proxy exists. The
		// exception is unchecked.
		if ( id.getDomain().equals( "$NONE" ) )
			throw new JWaveInvalidNameException(
			   "Can not create JWaveDataProxy to the NONE Domain." );
		connection_ = conn;
		// Each proxy owns its own executor, bound to the WaveDataManager function. Every operation
		// below reuses it.
		myExecute_   = new JWaveExecute( connection_, "WaveDataManager" );
		myServerDataID_ = id;

		// A new proxy reports no error until its first operation fails.
		valid_ = true;
	}

	/** 
	 * Constructs a new <code>JWaveDataProxy</code> object with the given
	 * <code>JWaveConnection</code> and using the defined
	 * data or variable name.  The default domain will be assumed.
	 *
	 * @param conn the <code>JWaveConnection</code> to be used by this
	 *        <code>JWaveDataProxy</code>.
	 * @param name the name of the variable or data item for which this 
	 *        object is a Proxy.
	 */
	public JWaveDataProxy(JWaveConnection conn, String name) {
		this(conn, new ServerDataID( name ) );
	}

	/** 
	 * Constructs a new <code>JWaveDataProxy</code> object with the given
	 * <code>JWaveConnection</code> and using the defined
	 * data or variable name within the domain.  
	 *
	 * @param conn   the <code>JWaveConnection</code> to be used by this
	 *        <code>JWaveDataProxy</code>.
	 * @param name   the name of the variable or data item for which this 
	 *        object is a Proxy.
	 * @param domain the name of the domain that contains the variable. 
	 */
	public JWaveDataProxy(JWaveConnection conn, String name, String domain) {
		this( conn, new ServerDataID( name, domain ) );
	}

	/**
	 *
	 * Returns true if this <code>JWaveDataProxy</code> is not valid.  This
	 * generally indicates that an error has occured since the last succesful
	 * communication with the Wave Data Manager that this Proxy points to.
	 * Use <code>getLastException()</code> to obtain information about the
	 * type of error that has occured.
	 *
	 * @see	#getLastException
	 */
	public boolean checkError() {
		// Reports the outcome of the most recent operation only. Any later success clears it
		// again.
		if ( valid_ == true )
			return false;
		else
			return true;
	}

	
	// INVALID  => not supported by wave
	// UNCERTAIN=> not supported by wave but may be converted to a supported
	//             wave type
	// VALID    => supported by wave   
	static final int VALID    =0,
			 INVALID  =1,
			 UNCERTAIN=2;

	/**
	 * Classifies a JVM class name as VALID, INVALID or UNCERTAIN. Any lookup failure yields
	 * INVALID.
	 */
	public static int getClassNameValidity(String className) {
		int numBrackets = 0;

		// find out how many brackets are at the beginning of the classname
		final int AS_TOP_CHAR=(int)'[';
		int first = 0;
		char[] nameInChars = className.toCharArray();
		while (first<nameInChars.length && nameInChars[first]==AS_TOP_CHAR) {
			numBrackets ++;
			first++;
		}

		// return INVALID if this class has more than 8 brackets prepended
                if (numBrackets > 8) {
			// Nine or more leading brackets are rejected without loading the class.
			return INVALID;
		}

		// extract the classname without the brackets
		String checkName = new String(nameInChars, first, nameInChars.length-first);
		// Every array depth collapses to a single dimension, so "[[D" becomes "[D", which resolves
		// to double[] and gives UNCERTAIN.
		if (numBrackets>0) checkName = new StringBuffer("[").append(checkName).toString();

		// handle primitive types manually
		int i;
		// Primitive names such as "int" are matched by string because Class.forName cannot load
		// primitive types.
		for (i=0;i<validPrimTypes_.length;i++) {
			if (validPrimTypes_[i].equals(checkName)) {
				return VALID;
			}
		}

		// the class is not primitive, lookup the class and compare
		// types
		try {
			Class cls = Class.forName(checkName);

			// see if class is assignable to one of the valid types
			for (i=0;i<validTypes_.length;i++) {
				// VALID types are tested before UNCERTAIN ones, so a class matching both counts as
				// VALID.
				if (validTypes_[i].isAssignableFrom(cls)) {
					return VALID;
				}
			}

			// see if class is assignable to one of the uncertain types
			for (i=0;i<uncertainTypes_.length;i++) {
				if (uncertainTypes_[i].isAssignableFrom(cls)) {
					return UNCERTAIN;
				}
			}

			// return INVALID
			return INVALID;

		} catch (Exception e) {}

		return INVALID;
	}
	
	public static int getTypeValidity(Object val) {
		// Another server proxy is VALID without fetching its value.
		if (val instanceof JWaveDataProxy) {
			return VALID;
		} else if (val instanceof LocalProxyImpl) {
			// LocalProxyImpl must be tested before the general Proxy case. Its held value is
			// classified instead of its class name.
			return getTypeValidity(((Proxy)val).retrieve());
		} else if (val instanceof Proxy) {
			return getClassNameValidity(((Proxy)val).className());
		}

		// Arrays are judged by their innermost element type. For example, int[][] has base "int".
		if (val.getClass().isArray()) {
			int toReturn = 
			  getClassNameValidity(
			    ArrayUtils
			    .getBaseComponentType(val).getName());
			if (toReturn != INVALID) {
				// A non-INVALID base type becomes VALID only if ArrayUtils.isHomogeneous holds.
				// Otherwise it becomes INVALID.
				if (ArrayUtils.isHomogeneous(val))
					toReturn =VALID;
				else 
					toReturn =INVALID;
			}
			return toReturn;
		} else {
			return getClassNameValidity(val.getClass().getName());
		}
	}

	private String className_ ="";

	/** 
	 * Gets the class name of the value last retrieved or stored through
	 * this <code>JWaveDataProxy</code>.
	 *
	 * @return the class name, or an empty string if no value has been
	 * retrieved or stored yet.
	 */
	public String className() {
		return className_;
	}


	/**
	 * Resets the proxy to the no-error state without contacting the server.
	 */
	public void clearLastException() {
		valid_ = true;
		mplex_Ex_ = null;
	}

	/**
	 * Accesses the underlying data or variable.
	 *
	 * @return the value of the data or variable.
	 */
	public Object retrieve() {
		// Parameters from the previous command are cleared first so none are sent with this one.
		myExecute_.clearParams();
		myExecute_.setParam("COMMAND", "GET_VALUE");
		myExecute_.setParam("DATA_NAME", getIDAsStrArr());

		try {
			myExecute_.execute();
		} catch (Exception e) {
			// On failure the exception is kept for getLastException, and className_ keeps its old
			// value.
			mplex_Ex_ = e;
			valid_ = false;
			return null;
		}
		valid_ = true;

		Object ret = myExecute_.getReturnData("DATA");
		// The class name is updated only after a successful fetch.
		className_ = ret.getClass().getName();

		return ret;
	}

	/** 
	 * Gets the <code>JWaveConnection</code> object that was passed to this
	 * object's constructor.
	 *
	 * @return the <code>JWaveConnection</code> used by this 
	 * <code>JWaveDataProxy</code>
	 */
	public JWaveConnection getConnection() { 
		return connection_; 
	}

	/**
	 *
	 * Accesses the <code>ServerDataID</code> associated with the variable
	 * or data item which this Proxy points to.
	 *
	 * @return the <code>ServerDataID</code> of the variable or data item.
	 *
	 * @see		#ServerDataID
	 */
	public ServerDataID getServerDataID() { return myServerDataID_; }

	/**
	 *
	 * Gets the name of the domain in which the variable or data item
	 * referenced resides.
	 *
	 * @return the name of the domain.
	 */
	public String getDomain() { return myServerDataID_.getDomain(); }

	/**
	 *
	 * Gets the latest exception that occured during an attempt to 
	 * communicate with the Wave Data Manager through JWave.
	 *
	 * @return the latest exception that occured, or null if the current
	 *		   state indicates success.
	 */
	public Exception getLastException() {
		return mplex_Ex_;
	}
	
	/** 
	 * Gets the name of the data or variable to which this
	 * <code>JWaveDataProxy</code> refers. 
	 *
	 * @return the name of the data or variable as requested by the user.
	 */
	public String getName(){
		return myServerDataID_.getName();
	}
	
	/**
	 * Returns the address of the originating data.
	 */
	public Object source() {
		// The result has the form "<ServerDataID>@<connection>".
		return new StringBuffer(getServerDataID().toString())
			    .append("@")
			    .append(getConnection().toString())
			    .toString();
	}

	/**
	 * Sets the value of a Proxied object: stores the passed in Object to
	 * the location, as defined by <code>ServerDataID</code>, on the server.
	 *
	 * @param value the <code>Object</code> to be stored.
	 *
	 * @see 		#ServerDataID
	 */
	public void store(Object value) {
			myExecute_.clearParams();
			myExecute_.setParam("COMMAND", "STORE");
			myExecute_.setParam("DATA_NAME", getIDAsStrArr());
			try {
			    // Setting the value is inside the try, so a failure while building the parameter
			    // is recorded like a failed execute.
			    myExecute_.setParam("VALUE", value);
			    myExecute_.execute();
			} catch (Exception e) {
			    mplex_Ex_ = e;
			    valid_ = false;
			    return;
			}
                        valid_ = true;
			// className_ changes only when the store succeeded.
			className_ = value.getClass().getName();
	}

	/**
	 * Stores a <CODE>double</CODE> value.
	 */
	public void store(double v) {
		store(new Double(v));
	}

	/** 
	 * Rename this JWaveDataProxy.  This renames the underlying data
	 * or variable.
	 *
	 * @param newName the new name of the data or variable to which this
	 *					 JWaveDataProxy object refers. Must be a valid identifier.
	 */
	public void rename(String newName) {
		// An invalid name is recorded as the last exception, and the server is never contacted.
		if (!ServerDataID.isValidName(newName)) {
			mplex_Ex_ = new JWaveInvalidNameException("Invalid new name ["+newName+"].");
			valid_ = false;
			return;
		}
		myExecute_.clearParams();

		myExecute_.setParam("COMMAND", "RENAME");
		myExecute_.setParam("DATA_NAME", getIDAsStrArr());
		// The server receives the upper-cased name.
		myExecute_.setParam("NEW_VAR_NAME", newName.toUpperCase());
		try {
			myExecute_.execute();
		} catch (Exception e) {
			mplex_Ex_ = e;
			valid_ = false;
			return;
		}
		// The local ID is changed only after the server rename succeeded. It keeps newName as
		// given.
		getServerDataID().setName(newName);
		valid_ = true;
	}

	/** 
	 * Creates a copy of the data or variable for which this
	 * <code>JWaveDataProxy</code> is a Proxy.  Returns a
	 * <code>JWaveDataProxy</code> to the new copy.
	 *
	 * @param newName the name of the data or variable copy.
	 *				  Must be a valid identifier.
	 * @return <code>JWaveDataProxy</code> object to the new copy.
	 */
	public JWaveDataProxy copy(String newName) {
		// Same local validation as rename. On failure it returns null instead of throwing.
		if (!ServerDataID.isValidName(newName)) {
			mplex_Ex_ = new JWaveInvalidNameException("Invalid new name ["+newName+"].");
			valid_ = false;
			return null;
		}


			myExecute_.clearParams();

			myExecute_.setParam("COMMAND", "COPY");
			myExecute_.setParam("DATA_NAME", getIDAsStrArr());
			myExecute_.setParam("NEW_VAR_NAME", newName.toUpperCase());
			try {
			    myExecute_.execute();
			} catch (Exception e) {
			    mplex_Ex_ = e;
			    valid_ = false;
			    return null;
			}
			valid_ = true;

			// The new proxy shares this connection and domain and uses the upper-cased name.
			return new JWaveDataProxy(getConnection(), newName.toUpperCase(),getDomain());
	}

	/** 
	 * Destroys the Proxied data or variable.
	 */
	public void destroy() {
			myExecute_.clearParams();

			myExecute_.setParam("COMMAND", "REMOVE");
			myExecute_.setParam("DATA_NAME", getIDAsStrArr());
			try {
			    myExecute_.execute();
			} catch (Exception e) {
			    mplex_Ex_ = e;
			    valid_ = false;
			    return;
			}
			valid_ = true;
	}

	// utils
	
	private String[] getIDAsStrArr() {
		// The order is domain, then name, as sent in DATA_NAME.
		String[] ret = {myServerDataID_.getDomain(),myServerDataID_.getName()};
		return ret;
	}
	private JWaveConnection connection_;
	private JWaveExecute myExecute_;

	private ServerDataID  myServerDataID_;

	private Exception   mplex_Ex_;

	private boolean 	valid_;
	
	// defined valid and invalid types
	protected final static Class[] 
		uncertainTypes_={byte[].class,short[].class,int[].class,float[].class,
		               double[].class,Byte[].class,Short[].class,Integer[].class, 
		               Float[].class,Double[].class,String[].class};
	protected final static Class[] 
	     validTypes_=   {Byte.class,Short.class,Integer.class,Float.class,Double.class,
	                     String.class, Viewable.class};
	/**
	 * These are names rather than classes, compared by string in getClassNameValidity.
	 */
	protected final static String[]
		 validPrimTypes_={byte.class.getName(),short.class.getName(),int.class.getName(),
		               float.class.getName(),double.class.getName()};
}

/* end of JWaveDataProxy */
