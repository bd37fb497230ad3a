/*
 * Checks the rules that need no server: which names and domains ServerDataID and Parameter accept,
 * and how data IDs print. It also checks which value types JWaveDataProxy accepts, and how
 * Parameter prints and searches a parameter list.
 */
package com.obtaria.jwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtaria.data.LocalProxyImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Name rules of ServerDataID and Parameter, value types, and Parameter's helpers. */
public class NamesAndValuesTest {
  /**
   * Passes only when the action throws JWaveInvalidNameException; returning normally fails, and
   * any other exception propagates out of the test.
   */
  private static void assertInvalidName(Runnable r) {
    try {
      r.run();
      fail("accepted");
    } catch (JWaveInvalidNameException e) {
    }
  }

  @Test
  public void namesAndDomains() {
    // A name must start with a letter, so "1A" and "_A" fail; the empty name and one with a hyphen
    // fail too.
    assertTrue(ServerDataID.isValidName("a_1"));
    assertFalse(ServerDataID.isValidName("1A"));
    assertFalse(ServerDataID.isValidName("_A"));
    assertFalse(ServerDataID.isValidName(""));
    assertFalse(ServerDataID.isValidName("A-B"));
    // Domain case does not matter, and only known "$" domains pass: "$GLOBAL" and "$NONE", not
    // "$OTHER".
    assertTrue(ServerDataID.isValidDomain("$global"));
    assertTrue(ServerDataID.isValidDomain("$NONE"));
    assertFalse(ServerDataID.isValidDomain("$OTHER"));
    assertFalse(ServerDataID.isValidDomain("A.B"));
    // Printed as DOMAIN:NAME with both parts upper-cased.
    assertEquals("$GLOBAL:X", new ServerDataID("x", "$global").toString());
    assertInvalidName(() -> new ServerDataID("x", "a.b"));
    // The default domain is static, so finally sets it back to $GLOBAL for other tests.
    ServerDataID.setDefaultDomain("mine");
    try {
      assertEquals("MINE:Y", new ServerDataID("y").toString());
    } finally {
      ServerDataID.setDefaultDomain(ServerDataID.GLOBAL);
    }
    assertInvalidName(() -> ServerDataID.setDefaultDomain("no.dots"));

    assertEquals("ABC", new Parameter("abc", 1.0).getName());
    assertInvalidName(() -> new Parameter("9lives", 1.0));
    // $NONE is a valid domain, yet a data proxy refuses it.
    assertInvalidName(() -> new JWaveDataProxy(null, "x", ServerDataID.NONE));
    assertInvalidName(() -> new JWaveExecute(null, "F").setReturnParamMode("bad name", true));
    // System names carry a "$" prefix and are upper-case; the bare "SYS" is not a valid parameter
    // name.
    assertEquals("$SYS", SystemParameter.internalName("sys"));
    assertFalse(SystemParameter.isValidParamName("SYS"));
  }

  @Test
  public void valueTypeValidity() {
    assertEquals(JWaveDataProxy.VALID, JWaveDataProxy.getTypeValidity(Double.valueOf(1)));
    assertEquals(JWaveDataProxy.VALID, JWaveDataProxy.getTypeValidity("s"));
    assertEquals(JWaveDataProxy.INVALID, JWaveDataProxy.getTypeValidity(Long.valueOf(1)));
    // Checked by instance, a rectangular double[2][3] is valid and a ragged int array is not.
    assertEquals(JWaveDataProxy.VALID, JWaveDataProxy.getTypeValidity(new double[2][3]));
    assertEquals(JWaveDataProxy.INVALID, JWaveDataProxy.getTypeValidity(new int[][] {{1, 2}, {3}}));
    assertEquals(JWaveDataProxy.INVALID, JWaveDataProxy.getTypeValidity(new Object[] {1, "a"}));
    assertEquals(JWaveDataProxy.INVALID, JWaveDataProxy.getTypeValidity(new long[] {1}));
    assertEquals(JWaveDataProxy.INVALID, JWaveDataProxy.getClassNameValidity("[[[[[[[[[B"));
    assertEquals(JWaveDataProxy.INVALID, JWaveDataProxy.getTypeValidity(new LocalProxyImpl(Long.valueOf(1))));
    // From the class name alone, "[[D" could be rectangular or ragged, so the answer is UNCERTAIN.
    assertEquals(JWaveDataProxy.UNCERTAIN, JWaveDataProxy.getClassNameValidity("[[D"));
    try {
      new Parameter("P", new StringBuffer());
      fail("an invalid value was taken");
    } catch (JWaveInvalidValueException e) {
    }
  }

  @Test
  public void printInfoAndDecode() {
    // Two parameters are named Y; decode returns the first one's value, 3.0.
    Parameter[] params = {
      new Parameter("Y", new ServerDataID("y"), 3.0),
      new Parameter("S", "0123456789012345678901234567890123456789X"),
      new Parameter("M", new float[2][3]),
      new Parameter("Y", 4.0)};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Parameter.printInfo("> ", params, new PrintStream(bytes, true));
    String[] lines = bytes.toString().split(System.lineSeparator());
    assertEquals("> Y ($GLOBAL:Y) : Double = 3.0", lines[0]);
    // The 41-character string is cut to its first 37 characters plus "...".
    assertEquals("> S : String = \"0123456789012345678901234567890123456...\"", lines[1]);
    assertEquals("> M : float[2][3]", lines[2]);
    assertEquals(Double.valueOf(3.0), Parameter.decode(params, "Y"));
    // With true, decode gives the parameter's data ID instead of its value.
    assertEquals("$GLOBAL:Y", Parameter.decode(params, "Y", true).toString());
    assertEquals(Double.valueOf(3.0), Parameter.decode(params, "y"));
    assertNull(Parameter.decode(params, "Z"));
  }
}
