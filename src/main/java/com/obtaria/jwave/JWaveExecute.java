package com.obtaria.jwave;

import com.obtaria.data.Proxy;
import com.obtaria.jserver.Component;
import com.obtaria.jserver.WaveBeginComponent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds input parameters, return-parameter modes and the results of the last run of one Wave
 * function. Any change to the settings marks the object UNEXECUTED.
 */
public class JWaveExecute {

	/**
	 * Constructs a new JWaveExecute object to be used against the
	 * given Wave Data Manager and to the given Wave function.
	 * Run the Wave function 'Transform' with this object with
	 * the following calls.
	 * <Ul>
	 * <LI>setParam("INPUT",new double[], 'a domain' )
	 * <LI>setReturnParamMode("OUTPUT",false)
	 * <LI>execute()
	 * <LI>double[] myData = getReturnData("OUTPUT")
	 *
	 * @param conn	 conn is the <code>JWaveConnection</code>
	 *				 to be used by this <code>JWaveExecute</code>
	 * @param funcName funcName is the the Wave function name
	 *
	 * @see			 #JWaveConnection
	 */
	public JWaveExecute(JWaveConnection conn, String funcName) {
		myConnection_ = conn;
		setFunction(funcName);

		setStatus(UNEXECUTED);
		inputParams_ = new Hashtable();
		returnParamModes_ = new Hashtable();
		returnParams_ = new Hashtable();
	}

	/**
	 * Constructs a new JWaveExecute object to be used against the
	 * given Wave Data Manager and to the given Wave function.
	 * Run the Wave function 'Transform' with this object with
	 * the following calls.
	 * <Ul>
	 * <LI>setParam("INPUT",new double[], 'a domain' )
	 * <LI>setReturnParamMode("OUTPUT",false)
	 * <LI>execute()
	 * <LI>double[] myData = getReturnData("OUTPUT")
	 *
	 * @param funcName is the the Wave function name
	 */
	public JWaveExecute( String funcName ) {
		this( JWaveConnection.getConnection(), funcName );
	}


	public void execute() throws JWaveException {
		setStatus(EXECUTING);
		try {
			// Results are replaced only after process returns, so a failed run leaves the earlier
			// return parameters in place.
			Parameter[] ret = myConnection_.process(this);
			returnParams_.clear();
			for (int i=0;i<ret.length;i++) {
				// Results are keyed by name. A later parameter with a duplicate name overwrites
				// the earlier one.
				returnParams_.put( ret[i].getName(), ret[i] );
			}
		} catch (JWaveException je) {
			// Only a JWaveException resets the status here. An unchecked exception from process
			// leaves it at EXECUTING.
			setStatus(UNEXECUTED);
			throw je;
		}
		setStatus(EXECUTED);
	}

	/**
	 * Returns the name of the Wave Function currently set.
	 *
	 * @return the name of the Wave Function.
	 */
	public String getFunction() { return wrapperName_; }

	/**
	 * Gets the <code>JWaveConnection</code> associated with this object.
	 *
	 * @see #JWaveConnection
	 */
	public JWaveConnection getConnection() { return myConnection_; }

	/**
	 * Returns the current status of this object.
	 *
	 * @return the current status.
	 */
	public int getStatus() { return status_; }

	/**
	 * Retrieve all of the user input parameters.
	 *
	 * @return an array of all user input parameters currently attached to this
	 *		   JWaveExecute.
	 */
	public Parameter[] getParams()  {
		return getAllParams(inputParams_,USER_ONLY_);
	}

	/**
	 * Retrieve all of the user return parameters.
	 *
	 * @return an array of all user return parameters from the last execution
	 *		   of this JWaveExecute.
	 */
	public Parameter[] getReturnParams()  {
		return getAllParams(returnParams_,USER_ONLY_);
	}

	/**
	 * Gets a proxy to the passed in Object
	 *
	 * @param	paramName the name of the output parameter for which data is
	 *		requested.
	 * @return	a <code>Proxy</code> for the specified return parameter name
	 *		or null if a return parameter with this name does not exist
	 *		on this JWaveDataExecute.
	 *
	 * @see #Parameter
	 */
	public Proxy getReturnProxy(String paramName) {
		// The name is upper-cased before validation. An invalid or unknown name yields null rather
		// than an exception.
		paramName = paramName.toUpperCase();
		if (!Parameter.isValidParamName(paramName))
			return null;

		Parameter param = (Parameter)returnParams_.get(paramName);
		if (param!=null)
			return param.getValueAsProxy();
		else
			return null;

	}

	/**
	 * Returns a retrieved Object from a return parameter.
	 *
	 * @param paramName the name of the output parameter for which data is
	 *		requested.
	 * @return	the data contained in the specified return parameter
	 *		or null if a return parameter with this name does not exist
	 *		on this JWaveExecute.
	 */
	public Object getReturnData(String paramName) {
		// Same lookup rules as getReturnProxy, but returns the value itself.
		paramName = paramName.toUpperCase();
		if (!Parameter.isValidParamName(paramName))
			return null;

		Parameter param = (Parameter)returnParams_.get(paramName);
		if (param!=null)
			return param.getValueAsData();
		else
			return null;

	}


	/**
	 *
	 * Sets the Wave function to be called. Wave function names are case
	 * insensitive.
	 */
	public void setFunction(String funcName) {
		setStatus(UNEXECUTED);
		// Stored upper-cased, so the function name is case-insensitive.
		wrapperName_=funcName.toUpperCase();
	}

	/**
	 * Adds the specified parameter to set of parameters passed into
	 * the Wave function.
	 *
	 * @param param a Parameter to add the the JWaveExecute's parameter
	 *		collections.
	 */
	public void setParam( Parameter param ) {
		setStatus( UNEXECUTED );
		// Keyed by name, so a second parameter with the same name replaces the first.
		inputParams_.put( param.getName(), param );
	}

	/**
	 * Adds the specified Parameters to the set of parameters passed into the
	 * Wave function.
	 *
	 * @param params an array of Parameters to add the the JWaveExecute's 
	 *               parameter collections.
	 */
	public void setParam(Parameter[] params) {
		for (int i=0;i<params.length;i++) {
			setParam(params[i]);
		}
	}

	/**
	 * Sets a Proxy input parameter for the Wave function being called,
	 * referring to the Wave Data Manager variable/data of the same name.
	 *
	 * @param paramName name of the Wave fnction parameter to set and of the
	 *                  Wave Data Manager variable/data to pass.
	 */
	public void setParam(String paramName) {
		// The same string names both the parameter and the referenced server data.
		setParam( new Parameter(paramName, new ServerDataID( paramName ) ) );
	}

	public void setParam(String paramName, ServerDataID id) {
		setParam( new Parameter( paramName, id ) );
	}

	public void setParam(String paramName, double v) {
		setParam( new Parameter( paramName, v ));
	}

	public void setParam(String paramName, Object obj) {
		setParam( new Parameter( paramName, obj ));
	}

	/**
	 * Sets the location (domain name) of the specified parameter
	 * to be created or ovwritten after the Wave Function returns.
	 *
	 * @param  paramName a String with the name of the parameter
	 * @param  value the intial value to set the parameter on the server.
	 * @param  id the domain to place the parameter.
	 */
	public void setParam( String paramName, double value, ServerDataID id ) {
		setParam(new Parameter(paramName,id,value));
	}

	/**
	 * Sets the location (domain name) of the specified parameter
	 * to be created or ovwritten after the Wave Function returns.
	 *
	 * @param  paramName a String with the name of the parameter
	 * @param  value the intial value to set the parameter on the server.
	 * @param  id the domain to place the parameter.
	 */
	public void setParam( String paramName, Object value, ServerDataID id ) {
		setParam(new Parameter(paramName,id,value));
	}

	/**
	 * Removes all user defined input parameters from this object. 
	 */
	public void clearParams() {
		// System parameters share this table and are removed too. Return modes and earlier results
		// are kept.
		setStatus(UNEXECUTED);
		inputParams_.clear();
	}

	/**
	 * Creates the specified parameter and retrieves its value after
	 * the Wave Function returns.
	 */
	public void setReturnParamMode(String paramName, boolean returnState) {
		// Validated as given. Upper-casing happens afterwards in addReturnParamMode.
		if( !Parameter.isValidParamName( paramName ) )
			throw new JWaveInvalidNameException(
				"Invalid return parameter name ["+paramName+"]");
		addReturnParamMode( paramName, returnState, null );
	}

	/**
	 * Sets the location (domain name) of the specified parameter
	 * to be created or ovwritten after the Wave Function returns.
	 *
	 * @param  p the parameter to add to the return parameter list.
	 * @param  returnState true, if the <code>ReturnState</code> should
	 *			be returned.
	 */
	public void setReturnParamMode(Parameter p , boolean returnState) {
		addReturnParamMode(p.getName(), returnState,p.getServerDataID());
	}

	/**
	 * Sets the location (domain name) of the specified parameter
	 * to be created or ovwritten after the Wave Function returns.
	 *
	 * @param  paramName a String with the name of the parameter
	 * @param  returnState true, if the <code>ReturnState</code> should
	 *			be returned.
	 * @param  id the domain to place the parameter.
	 */
	public void setReturnParamMode(String paramName,
			boolean returnState, ServerDataID id) {
		if( !Parameter.isValidParamName( paramName ) )
			throw new JWaveInvalidNameException(
				"Invalid return parameter name ["+paramName+"]");
		addReturnParamMode(paramName, returnState,id);
	}

	/**
	 * Removes all return parameter settings from this object.
	 */
	public void clearReturnParamModes() {
		setStatus(UNEXECUTED);
		returnParamModes_.clear();
	}

	// from here down package level protected access

	ReturnParamMode[] getReturnParamModes() {
		// Returns null, not an empty array, when no modes are set.
		if(returnParamModes_.size()==0)
			return null;

		ReturnParamMode[] ret = new ReturnParamMode[returnParamModes_.size()];

		Enumeration modes = returnParamModes_.elements();
		// The order follows Hashtable enumeration, not the order in which modes were set.
		for (int i=0; i<ret.length && modes.hasMoreElements() ; i++)
			ret[i] = (ReturnParamMode)modes.nextElement();
		return ret;
	}

	Parameter[] getAllParams() {
		return getAllParams(inputParams_, ALL_PARAMS_);
	}


	/**
	 * Filters by SystemParameter type. Returns null when nothing matches, and the order is
	 * unspecified.
	 */
	private static Parameter[] getAllParams(Hashtable table, int mode)  {
		Vector params = new Vector(table.size());
		Enumeration elements = table.elements();

		while (elements.hasMoreElements()) {
			Parameter tmp = (Parameter)elements.nextElement();
			if (tmp instanceof SystemParameter) {
				if (mode != USER_ONLY_) params.addElement(tmp);
			} else {
				if (mode != SYSTEM_ONLY_) params.addElement(tmp);
			}
		}

		// if the size is 0 then return null instead returning reference
		// to the 0 length array.
		if (params.size()==0) return null;

		Parameter[] ret = new Parameter[params.size()];
		params.copyInto(ret);
		return ret;
	}
	
	Component getBeginComponent(boolean streamReturnParams) {
		return 
		  new WaveBeginComponent(
		    getFunction(),
			getConnection().getClientID(),
		    getConnection().getSessionID(),
		    streamReturnParams);
	}

	void setStatus(int status) {
		status_ = status;
	}

	void setSystemParam(SystemParameter param) {
		setStatus(UNEXECUTED);
		inputParams_.put(param.getName(), param);
	}

	void setSystemReturnParamMode(String paramName,
			 boolean returnState,
			 ServerDataID id) {
		// System names are converted to their internal form before validation and storage.
		paramName = SystemParameter.internalName(paramName);
		if(!SystemParameter.isValidParamName(paramName))
			throw new JWaveInvalidNameException(
				"Invalid system return parameter name ["+paramName+"]");
		addReturnParamMode(paramName, returnState,id);
	}

	private void addReturnParamMode(String paramName,
			boolean returnState,ServerDataID resultID) {
		setStatus(UNEXECUTED);
		ReturnParamMode p=new ReturnParamMode();
		// Keys are upper-cased, so names differing only in case replace each other.
		paramName=paramName.toUpperCase();
		p.paramName=paramName;
		p.returnState=returnState;
		p.dataID=resultID;
		returnParamModes_.put(paramName, p);
	}

	Object getReturnSystemData(String paramName) {
		// Looked up by internal name, matching how setSystemReturnParamMode stores system modes.
		paramName = SystemParameter.internalName(paramName);
		if (!SystemParameter.isValidParamName(paramName))
			return null;

		Parameter param = (Parameter)returnParams_.get(paramName);
		if (param!=null)
			return param.getValueAsData();
		else
			return null;
	}

	// status values for the object
	public final static int UNEXECUTED = 0;
	public final static int EXECUTING  = 1;
	public final static int EXECUTED   = 2;

	/**
	 * One return setting. paramName is upper-case, and dataID may be null when no location was
	 * given.
	 */
	protected final class ReturnParamMode {
		public String paramName;

		ReturnParamMode() {}

		public boolean returnState=false;
		public ServerDataID dataID;
	}

	/**
	 * Named values for the returnState argument of setReturnParamMode.
	 */
	public final static boolean RETURN_VALUES=true;
	public final static boolean RETURN_NO_VALUES=false;

	private int status_=UNEXECUTED;
	private String wrapperName_;
	private JWaveConnection myConnection_;
	private Hashtable   inputParams_;
	private Hashtable      returnParamModes_;
	private Hashtable      returnParams_;

	// for getAllParams 
	private final static int USER_ONLY_   = 0;
	private final static int SYSTEM_ONLY_ = 1;
	private final static int ALL_PARAMS_  = 2;
	


}
