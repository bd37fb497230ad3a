/*
 * Issues administrative commands, namely ping, shutdown, configuration, system and session
 * queries, over a JWaveConnection. Each command method resets parameters and return modes, names
 * the function and executes it. getBeginComponent supplies an AdminBeginComponent that carries the
 * current function, the client and session IDs and the stored password with the request.
 */
package com.obtaria.jwave;

import com.obtaria.jserver.AdminBeginComponent;
import com.obtaria.jserver.Component;

public class JWaveAdmin extends JWaveExecute
{


// ---------------------   JWaveAdmin   -----------------------------
// ----------------------------------------------------------------

public		JWaveAdmin(JWaveConnection j, String password)
	{
	// Starts with PING as the function; each command method replaces it before executing.
	super(j,"PING");
	// Null becomes empty so the begin component always receives a string.
	password_ = (password==null ? "" : password);
	}

// ---------------------   JWaveAdmin   ----------------------------
// ---------------------------------------------------------------

public		JWaveAdmin(String password)
	{
	super("PING");
	password_ = (password==null ? "" : password);
	}

// ---------------------   ping   -----------------------------------
// ----------------------------------------------------------------

public
void 	ping() throws JWaveException
	{
	// Clearing first keeps parameters or modes left by an earlier call on this object out of this
	// request.
	clearParams();
	clearReturnParamModes();
	setFunction("PING");
	execute();
	}

// ---------------------   shutdown   -------------------------------
// ----------------------------------------------------------------

public
void 	shutdown() throws JWaveException
	{
	clearParams();
	clearReturnParamModes();
	setFunction("SHUTDOWN");
	execute();
	}

// ---------------------   getConfig   ------------------------------
// ----------------------------------------------------------------

public
void 	getConfig() throws JWaveException
	{
	clearParams();
	clearReturnParamModes();
	setFunction("GET_CONFIG");
	execute();
	}

// ---------------------   getSysInfo   -----------------------------
// ----------------------------------------------------------------

public
void 	getSysInfo() throws JWaveException
	{
	clearParams();
	clearReturnParamModes();
	setFunction("SYS_INFO");
	execute();
	}

// ---------------------   getSessionInfo   -------------------------
// ----------------------------------------------------------------

public
void 	getSessionInfo() throws JWaveException
	{
	clearParams();
	clearReturnParamModes();
	setFunction("SESSION_INFO");
	execute();
	}

//---------------------- getBeginComponent ---------------------------
//------------------------------------------------------------------

Component	getBeginComponent(boolean persistent)
	{
	// The function name is read at build time, so it reflects whichever command method last called
	// setFunction.
	return new AdminBeginComponent(getFunction(),
							getConnection().getClientID(),
							getConnection().getSessionID(), 
							persistent, password_);
	}

private
String			password_="";
}

//EOF
