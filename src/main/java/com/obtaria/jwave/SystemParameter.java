package com.obtaria.jwave;

/**
 * A SystemParameter is a parameter whose internal name has the form $XXXX,
 * where XXXX is a valid JWave name.
 * <p>
 * This class is only accessible within its package.
 */
class SystemParameter extends Parameter {

	/** 
	 * Used to construct a SystemParameter with a String name and a ServerDataID.
	 *
	 * @throws JWaveInvalidNameException
	 */
	public SystemParameter(String name, ServerDataID id) {
		// "foo" and "$foo" both become "$FOO" before the check.
		String internal = internalName(name);
		if (!isValidParamName(internal)) 
			throw new JWaveInvalidNameException("Invalid system param name: " + name);
		// Parameter's A-Z name rule is skipped because the package no-arg constructor runs
		// implicitly.
		setParamName(internal);
		setServerDataID(id);
	}

	/** Used to construct a SystemParameter with a String name, a ServerDataID
	 * and a value.
	 *
	 */
	public SystemParameter(String name, ServerDataID id, Object value) {
		this(name, id);
		setValue(value);
	}

	/** Used to construct a SystemParameter object associated with it the name
	 * of the parameter and a single value.
	 *
	 */
	public SystemParameter(String name, Object value) {
		// The data ID uses the name without "$", since ID names must start with a letter. "$foo"
		// gives "$NONE:FOO".
		this(name, new ServerDataID(publicName(name), ServerDataID.NONE));
		setValue(value);
	}

	/** Used to construct a SystemParameter object associated with it the name
	 * of the parameter and a single number-valued value.  The value may be
	 * an integer or double, but the double method will be used.
	 *
	 */
	public SystemParameter(String name, double value) {
		this(name, new ServerDataID(publicName(name), ServerDataID.NONE));
		setValue(value);
	}

	/**
	 * Convert a name to the internal system parameter form: uppercase
	 * and starting with a '$' symbol.
	 */
	public static String internalName(String name) {
		String upper = name.toUpperCase();
		// An empty name throws StringIndexOutOfBoundsException.
		if (upper.charAt(0) == '$') return upper;
		return "$" + upper;
	}

	/**
	 * Convert a name to the public system parameter form: uppercase
	 * and without a leading '$' symbol.
	 */
	public static String publicName(String name) {
		String upper = name.toUpperCase();
		if (upper.charAt(0) != '$') return upper;
		return upper.substring(1);
	}

	/**
	 * Test whether a string is a valid internal system parameter name.
	 * This consists of a '$' symbol followed by a letter
	 * and subsequently by any number of letters, numbers, or '_'.
	 */
	public static boolean isValidParamName(String name) {
		// This hides Parameter.isValidParamName rather than overriding it, so which check runs
		// depends on the class named at the call site.
		if (name.charAt(0) != '$') return false;
		return ServerDataID.isValidName(publicName(name));
	}

}
