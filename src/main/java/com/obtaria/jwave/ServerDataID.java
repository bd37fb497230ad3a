package com.obtaria.jwave;

/**
 * The ServerDataID class identifies data on a JWave server by a name
 * and a domain.
 * <p>
 * Both the name and the domain are stored in uppercase.  A domain is
 * either "$GLOBAL", "$NONE", or a valid JWave name; in particular it
 * cannot contain dots (".").
 * <p>
 * The default domain is "$GLOBAL" unless changed with setDefaultDomain().
 */
public class ServerDataID {

	private String name_;
	private String domain_;

	/**
	 * Static and shared by every caller. Changing it affects only IDs constructed afterwards.
	 */
	private static String defaultDomain_ = "$GLOBAL";

	/** 
	 * The global domain
	 */
	public static final String GLOBAL = "$GLOBAL";
	/** 
	 * The domain used when data has no domain
	 */
	public static final String NONE = "$NONE";

	/** 
	 * Create a ServerDataID with both a name and a domain value
	 */
	public ServerDataID( String name, String domain ) {
		// The name is checked first, so an ID with both parts invalid reports the name.
		setName(name);
		setDomain(domain);
	}

	/** 
	 * Create a ServerDataID with a name and use the default domain.
	 */
	public ServerDataID( String name ) {
		this( name, defaultDomain_ );
	}

 	/** 
	 * Test whether a string is a valid domain value
	 */
	public static boolean isValidDomain(String s) {
		String domain = s.toUpperCase();
		// Comparison is case-insensitive, so "$global" is accepted.
		if (domain.equals(GLOBAL) || domain.equals(NONE)) return true;
		return isValidName(domain);
	}

 	/** 
	 * Test whether a string is a valid JWave name.
	 */
	public static boolean isValidName(String s) {
		// An empty string is rejected; a null string throws NullPointerException.
		if (s.length() == 0) return false;

		// Must start with letter.
		// All subsequent characters may be ALPHANUMERIC or underscore.
		String t = s.toUpperCase();

		String letters   = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String alphaNumerics  = letters + "0123456789_";
		// Only ASCII A-Z may start a name. "A_1" passes; "1A" and "_A" fail.
		if (letters.indexOf(t.charAt(0)) == -1) return false;
		if (t.length() == 1) return true;
		char[] rest = t.substring(1).toCharArray();
		for (int i=0; i<rest.length; i++) {
			if (alphaNumerics.indexOf(rest[i]) == -1) return false;
		}
		return true;
	}

	/** 
	 * Used to determine the static default domain that the JWave system will supply
	 * when constructing a new ServerDataID without a domain argument.
	 */
	public static String getDefaultDomain() {
                return defaultDomain_;
        }

	/** 
	 * Used to get the name of this ServerDataID.  The name is in uppercase.
	 */
	public String getName() {
		return name_;
	}

	/** 
	 * Used to get the domain of this ServerDataID.  The domain is in uppercase.
	 */
	public String getDomain() {
		return domain_;
	}

	/** 
	 * The string representation of the ServerDataID has the format:
	 * Domain:Name
	 */
	public String toString() {
		// Example: "$GLOBAL:X".
		return domain_ + ":" + name_;
	}

	/** 
	 * Used to set the default domain supplied when constructing a
	 * ServerDataID without a domain argument.
	 *
	 * @throws JWaveInvalidNameException
	 */
	public static void setDefaultDomain( String domain ) {
		if (!isValidDomain(domain)) throw new JWaveInvalidNameException("Invalid Domain [" + domain + "]" );
		defaultDomain_ = domain.toUpperCase();
	}

	/**
	 * Used to set the domain name of this ServerDataID object.
	 *
	 * @throws JWaveInvalidNameException
	 */
	void setDomain( String domain ) {
		if (!isValidDomain(domain)) throw new JWaveInvalidNameException("Invalid Domain [" + domain + "]" );
		domain_ = domain.toUpperCase();
	}

	/**
	 * Used to set the name of this ServerDataID object.
	 *
	 * @throws JWaveInvalidNameException
	 */
	void setName( String name ) {
		if (!isValidName(name)) throw new JWaveInvalidNameException("Invalid Name [" + name + "]" );
		name_ = name.toUpperCase();
	}
}
