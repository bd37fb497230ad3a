package com.obtaria.jwave;

import com.obtaria.data.LocalProxyImpl;
import com.obtaria.data.Proxy;
import com.obtaria.util.ArrayUtils;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A Parameter object represents an argument to a function executed
 * on a JWave server.  A Parameter object simply associates a name
 * to a JWave data object.
 * <p>
 * <b>Parameter Names</b>
 * <p>
 * A parameter name must follow the following conventions:
 * <ul>
 *	<li>parameter names must start with a character A - Z
 *	<li>after the first character, all subsequent characters must be in the set [A-Z 0-9 _]
 * </ul>
 * <p>
 * A parameter name is converted to uppercase when it is set, so there is no
 * way to distinguish parameters of the same name based solely on case.
 *
 * @see JWaveConnection
 * @see JWaveExecute
 * @see JWaveDataProxy
 */
public class Parameter {

	/**
	 * Always stored in uppercase, because setParamName converts it.
	 */
	private String name_;
	private ServerDataID dataID_;
	private Object value_;

	public static final boolean RETURN_PROXY = true;
	public static final boolean RETURN_VALUE = false;

	/** 
	 * Construct a Parameter object with a name and the ServerDataID
	 * pointing to the actual data that the parameter is going to refer
	 * to.
	 *
	 * @throws JWaveInvalidNameException
	 */
	public Parameter(String name, ServerDataID id) {
		// The check ignores case, so "abc" is accepted and stored as "ABC". A null name fails
		// inside the check with a NullPointerException.
		if (!isValidParamName(name)) throw new JWaveInvalidNameException("Invalid parameter name: " + name);
		setParamName( name );
		setServerDataID( id );
	}

	/** 
	 * Construct a Parameter object with a single value.
	 *
	 * @throws JWaveInvalidValueException
	 */
	public Parameter(String name, Object value) {
		// A value-only parameter gets a data ID named after itself in the $NONE domain. printInfo
		// leaves IDs in that domain out.
		this( name, new ServerDataID( name, ServerDataID.NONE ) );
		setValue( value );
	}

	/** 
	 * Construct a Parameter object with a single double (or int) value.
	 */
	public Parameter(String name, double value) {
		this( name, new ServerDataID( name, ServerDataID.NONE ) );
		// The double overloads never run the type check and always store a Double.
		setValue( value );
	}

	/** 
	 * Construct a Parameter object with a name and a value, and an
	 * associated DataID to apply to the value (used when the parameter
	 * is actually used as a variable for implicit output)
	 *
	 * @throws JWaveInvalidValueException
	 */
	public Parameter(String name, ServerDataID id, Object value) {
		this( name, id );
		setValue( value );
	}

	/** 
	 * Construct a Parameter object with a name and a double (or int) value, and an
	 * associated DataID to apply to the value (used when the parameter
	 * is actually used as a variable for implicit output)
	 */
	public Parameter(String name, ServerDataID id, double value) {
		this( name, id );
		setValue( value );
	}

	/** 
	 * Determine if a string is a valid name for a JWave Parameter
	 */
	public static boolean isValidParamName(String name) {
		return ServerDataID.isValidName(name);
	}

	/** 
	 * Get the name of the Parameter
	 */
	public String getName() {
		return name_;
	} 

	/** 
	 * Get the ServerDataID that this Parameter points to.  The ServerDataID
	 * may be associated with data on the server through a JWaveDataProxy
	 * object.  The ServerDataID may be used in implicit output.
	 *
	 * @return The ServerDataID of the data the Parameter represents
	 */
	public ServerDataID getServerDataID() {
		return dataID_;
	}

	/** 
	 * Get the value the Parameter refers to (if set). The value may be
	 * a Proxy, such as a JWaveDataProxy representing data on the server.
	 */
	public Object getValue() {
		return value_;
	} 

	/** 
	 * Get the value the Parameter refers to as data (if set), and
	 * not as a proxy.  If the parameter contains a Proxy, the
	 * data the proxy contains is returned.
	 * <p>
	 * <b>** WARNING **</b><br>
	 * If the value is a proxy for data on the server, that data will
	 * be explicitly retrieved from the server.  In general, the getValue()
	 * method should be the one used to obtain the value stored by the Parameter.
	 */
	public Object getValueAsData() {
		// Null stays null. A Proxy is resolved through retrieve(), which for remote data goes to
		// the server.
		Object valueObj = getValue();
		if (valueObj == null) return null;
		if (valueObj instanceof Proxy) {
			return ((Proxy)valueObj).retrieve();
		}
		return valueObj;
	} 

	/**
	 * This method is used to get the value of this Parameter.  If this
	 * is a local "data" object, it is wrapped in a LocalProxyImpl object
	 * and returned.  If this Parameter contains a Proxy object, then that 
	 * reference is returned.
	 */
	public Proxy getValueAsProxy() {
		Object valueObj = getValue();
		if (valueObj == null) return null;
		if (valueObj instanceof Proxy) {
			return (Proxy)valueObj;
		} else {
			// A new wrapper is made on every call, so two calls on local data return two different
			// proxy objects.
			return new LocalProxyImpl(valueObj);
		}
	}

	/** 
	 * Assign a value to this parameter.
	 *
	 * @throws JWaveInvalidValueException if the value is not a valid JWave type
	 */
	public void setValue(Object value) {
		// Only a validity result of 1 is rejected; any other result is stored as given.
		if (JWaveDataProxy.getTypeValidity(value) == 1)
			throw new JWaveInvalidValueException("Invalid JWAVE value type: " + value);
		value_ = value;
	}

	/** 
	 * Assign a number as the value of this parameter.  The value is
	 * stored as a Double.
	 */
	public void setValue(double value) {
		value_ = new Double( value ); 
	}

	/**
	 * Lets SystemParameter set a "$" name, which the public constructors would reject.
	 */
	Parameter() {};

	void setParamName( String name ) {
		name_ = name.toUpperCase();
	}

	void setServerDataID( ServerDataID dataID ) {
		dataID_ = dataID;
	}

	/**
	 * Print information about this Parameter to a stream
	 */
	public void printInfo( PrintStream out ) {
		// The cast sends both overloads to the one shared routine. Targets that are neither
		// PrintWriter nor PrintStream print nothing.
		printInfoGeneric( (Object)out );
	}

	/**
	 * Print information about this Parameter to a writer
	 */
	public void printInfo( PrintWriter out ) {
		printInfoGeneric( (Object)out );
	}

	// Prints a string to either a PrintWriter or a PrintStream.
	private static final void printGeneric( Object o, String data ) {
		// Any other target type is ignored without error.
		if (o instanceof PrintWriter) {
			((PrintWriter)o).print(data);
		} else if (o instanceof PrintStream) {
			((PrintStream)o).print(data);
		}
	}

	// Ends the line on either a PrintWriter or a PrintStream.
	private static final void printlnGeneric( Object o ) {
		if (o instanceof PrintWriter) {
			((PrintWriter)o).println();
		} else if (o instanceof PrintStream) {
			((PrintStream)o).println();
		}
	}

	// Shared implementation of printInfo() for PrintWriter and PrintStream targets.
	private void printInfoGeneric( Object out ) {
		printGeneric( out, getName() );
		ServerDataID dataID = getServerDataID();
		// Example: "Y ($GLOBAL:Y) : Double = 3.0", whereas a $NONE ID prints as just "Y : Double =
		// 3.0".
		if (dataID != null && !dataID.getDomain().equals(ServerDataID.NONE)) 
			printGeneric( out, " (" + dataID + ")" );

		printGeneric(out, " : ");

		Object valueObj = getValue();
		if (valueObj instanceof Proxy) {
			// Only non-local proxies get the "Remote " label, and their data is fetched, so
			// printing can contact the server.
			if (!(valueObj instanceof LocalProxyImpl)) printGeneric( out, "Remote " );
			valueObj = ((Proxy)valueObj).retrieve();
		}

		if (valueObj == null) {
			printGeneric(out, "[No Data]");
		} else {
			// First print the "base" type
			String typeStr = valueObj.getClass().getName();
			if (valueObj.getClass().isArray())
				typeStr = ArrayUtils.getBaseComponentType(valueObj).getName();
			// Strips the 10-character "java.lang." prefix, so "java.lang.String" prints as
			// "String".
			if (typeStr.startsWith("java.lang."))
				typeStr = typeStr.substring(10);
			printGeneric( out, typeStr );
			// Then display the array brackets
			if (valueObj.getClass().isArray()) {
				// For arrays, each dimension follows the base type in its own brackets instead of
				// a value.
				int dims[] = ArrayUtils.getArrayDimensions(valueObj);
				for (int i=0; i<dims.length; i++)
					printGeneric( out, "[" + dims[i] + "]");
			} else if (valueObj instanceof String) {
				// Strings longer than 40 characters are cut to their first 37 plus "...", so the
				// quoted text is never longer than 40.
				if (((String)valueObj).length() > 40) {
					printGeneric(out, " = \"" + ((String)valueObj).substring(0,37) + "...\"" );
				} else {
					printGeneric(out, " = \"" + valueObj + "\"" );
				}
			} else {
				printGeneric(out, " = " + valueObj.toString() );
			}
		}
		printlnGeneric( out );
	}

	/**
	 * Print information about this Parameter object to stdout.
	 */
	public void printInfo() {
		printInfo( System.out );
	}

	/**
	 * Utility method used to print a parameter object.  It will
	 * print an array of parameters using an optional prefix.  
	 * Thus, this method is most often called like:
	 * <p>
	 * <blockquote><pre>
	 * printInfo( "\t", myParamObj, System.out );
	 * </pre></blockquote>
	 */
	public static void printInfo(String prefix, Parameter[] p, PrintStream out) {
		// A null prefix prints nothing before each entry. Each parameter ends its own line.
		for (int i=0; i<p.length; i++) {
			if (prefix != null) out.print(prefix);
			p[i].printInfo( out );
		}
	}

	/**
	 * Utility method used to print a parameter object.  It will
	 * print an array of parameters using an optional prefix.  
	 * Thus, this method is most often called like:
	 * <p>
	 * <blockquote><pre>
	 * printInfo( "\t", myParamObj, new PrintWriter(System.out) );
	 * </pre></blockquote>
	 */
	public static void printInfo(String prefix, Parameter[] p, PrintWriter out) {
		for (int i=0; i<p.length; i++) {
			// The writer is not flushed here, so a PrintWriter without autoflush may hold the
			// output until the caller flushes it.
			if (prefix != null) out.print(prefix);
			p[i].printInfo( out );
		}
	}

	/**
	 * Utility method used to print a parameter object to stdout.  It will
	 * print an array of parameters using an optional prefix.  
	 * Thus, this method is most often called like:
	 * <p>
	 * <blockquote><pre>
	 * printInfo( "\t", myParamObj );
	 * </pre></blockquote>
	 */
	public static void printInfo(String prefix, Parameter[] p) {
		printInfo( prefix, p, System.out );
	}

	/**
	 * Utility method used to print a parameter object to stdout.  It will
	 * print an array of parameters.  
	 * Thus, this method is most often called like:
	 * <p>
	 * <blockquote><pre>
	 * printInfo( myParamObj );
	 * </pre></blockquote>
	 */
	public static void printInfo(Parameter[] p) {
		printInfo( null, p, System.out );
	}

	/** 
	 * This is a convenience function that can be used to search for particular
	 * "named" parameters of this Parameter array.  If the array contains
	 * duplicates, the first one with the given name is used.
	 *
	 * @return An object representing the value of the named parameter
	 * (or the ServerDataID of the named parameter).  If no parameter
	 * with the given name is in the array, then NULL is returned.
	 */
	public static Object decode(Parameter[] p, String name, boolean returnID) {
		// The first match wins. Stored names are uppercase, so the search name is uppercased as
		// well. A missing parameter and a null value both give null.
		name = name.toUpperCase();
		for (int i=0; i<p.length; i++)
			if (name.equals(p[i].getName())) {
				// Returning the ID leaves the value untouched. Returning the value retrieves proxy
				// data, possibly from the server.
				if (returnID) return p[i].getServerDataID();
				else return p[i].getValueAsData();
			}
		return null;
	}

	/** 
	 * This is a convenience function that can be used to search for particular
	 * "named" parameters of this Parameter array.  If the array contains
	 * duplicates, the first one with the given name is used.
	 *
	 * @return An object representing the value of the named parameter
	 * (any Proxies will be evaluated).  If no parameter
	 * with the given name is in the array, then NULL is returned.
	 */
	public static Object decode(Parameter[] p, String name) {
		return decode( p, name, false );
	}

}
