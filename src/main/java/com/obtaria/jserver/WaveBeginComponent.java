/*
 * Wraps a BEGIN_WAVE_COMMAND Component whose description holds a command string and whose three
 * values hold, by fixed index, a client ID, a session ID and a reply-expected flag. Each setter
 * wraps its argument in a Value whose type is guessed from the wrapper, so Integer becomes
 * WAVE_LONG and Boolean becomes BOOLEAN, and the getters cast back to those wrappers. newComponent
 * reads a generic Component from a stream and rewraps it.
 */
package com.obtaria.jserver;

import java.io.IOException;
import java.io.InputStream;

public class WaveBeginComponent extends Component {

	protected static final int CLIENT_ID_INDEX = 0;

	protected static final int SESSION_ID_INDEX = 1;

	protected static final int REPLY_EXPECTED_INDEX = 2;

	public WaveBeginComponent(String beginObject, int clientID, int sessionID,
			boolean replyExpected) {
		super(BEGIN_WAVE_COMMAND);
		setCommand(beginObject);
		setNumberOfValues(3);
		setClientID(clientID);
		setSessionID(sessionID);
		setReplyExpected(replyExpected);
	}

	public WaveBeginComponent(String beginObject, int clientID, int sessionID) {
		this(beginObject, clientID, sessionID, true);
	}

	public WaveBeginComponent(Component cc) {
		super(BEGIN_WAVE_COMMAND);
		if (cc.getType() != BEGIN_WAVE_COMMAND) {
			throw new RuntimeException(
					"Invalid Component argument - not a BEGIN_WAVE_COMMAND");
		}
		setDescription(cc.getDescription());
		setTPClassName(cc.getTPClassName());
		// The values are copied without checking their count or types, so the getters assume
		// Integer data at indexes 0 and 1 and Boolean data at index 2.
		setValues(cc.getValues());
	}

	public static Component newComponent(InputStream is) throws IOException {
		Component cc = Component.newComponent(is);
		Component wbc = null;
		try {
			wbc = new WaveBeginComponent(cc);
		} catch (RuntimeException re) {
			// Only the RuntimeException's message is kept, for example when the stream held a
			// different component type.
			throw new IOException("Can't create new BeginWaveComponent: "
					+ re.getMessage());
		}
		return wbc;
	}

	public boolean isValid() {
		if (!super.isValid())
			return false;
		return true;
	}

	public String getCommand() {
		return getDescription();
	}

	public int getClientID() {
		Value v = getValue(CLIENT_ID_INDEX);
		return ((Integer) (v.getData())).intValue();
	}

	public int getSessionID() {
		Value v = getValue(SESSION_ID_INDEX);
		return ((Integer) (v.getData())).intValue();
	}

	public boolean getReplyExpected() {
		Value v = getValue(REPLY_EXPECTED_INDEX);
		return ((Boolean) (v.getData())).booleanValue();
	}

	public void setReplyExpected(boolean b) {
		Boolean b2 = new Boolean(b);
		Value v = new Value(b2);
		setValue(v, REPLY_EXPECTED_INDEX);
	}

	protected void setCommand(String cmd) {
		setDescription(cmd);
	}

	public void setClientID(int client_id) {
		Integer int1 = new Integer(client_id);
		Value v = new Value(int1);
		setValue(v, CLIENT_ID_INDEX);
	}

	public void setSessionID(int session_id) {
		Integer int1 = new Integer(session_id);
		Value v = new Value(int1);
		setValue(v, SESSION_ID_INDEX);
	}
}
