/*
 * Serves one JWAVE client transaction: wraps the first component as a WaveBeginComponent, gets the
 * matching session from the session manager and lets it run the call over this processor's input
 * and output streams. If an IOException occurs and the client expects a reply, it sends a FAIL
 * reply followed by an END component; the processor is shut down in every case.
 */
package com.obtaria.jserver;

import com.obtaria.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class WaveTransactionProcessor extends TransactionProcessor {

  public WaveTransactionProcessor() {
  }

  public void run() {
    JWaveManager jwMgr = this.getJWaveManager();
    Log jwlog = JWaveManager.getLog();
    jwlog.println("Processing JWAVE client transaction"); jwlog.flush();
    WaveSessionManager wsMgr = jwMgr.getWaveSessionManager();

    // Get the beginning of transaction component
    Component c = this.getFirstComponent();
    WaveBeginComponent wbc = new WaveBeginComponent(c);

    try {
      WaveSession ws = wsMgr.getWaveSession(wbc);
      jwlog.println("PV-WAVE Session " + ws);
      // The catch below covers IOExceptions from both getWaveSession and callWave.
      ws.callWave(wbc, this.getInputStream(), this.getOutputStream());
    } catch (IOException e) {
      jwlog.println("ERROR: Could not get WaveSession: " + e, Log.TERSE);
      if (wbc.getReplyExpected()) {
        jwlog.println("Attempting reply with error...");
        OutputStream os = null;
        try {
          os = this.getOutputStream();
          Component cfail = new Component(Component.BEGIN_REPLY, "FAIL");
          // The FAIL reply carries the session ID as a WAVE_LONG and the exception message as a
          // WAVE_STRING.
          cfail.addValue(new Value(new Integer(wbc.getSessionID()), Value.WAVE_LONG));
          cfail.addValue(new Value(e.getMessage(), Value.WAVE_STRING));
          cfail.write(os);

          Component finish = new Component(Component.END, "END_EXCEPTION");
          finish.write(os);

          // When the output is compressed, finish writes the remaining deflated data so the client
          // receives a complete stream.
          if (os instanceof DeflaterOutputStream) {
            DeflaterOutputStream dzos = (DeflaterOutputStream)os;
            dzos.finish();
          }
        } catch (Exception ex2) {
          // A failure while replying is only logged, so the processor still reaches shutdown.
          jwlog.println("Unable to reply with error: " + ex2, Log.TERSE);
        }
      }
    }

    this.shutdown(true);
  }

}
