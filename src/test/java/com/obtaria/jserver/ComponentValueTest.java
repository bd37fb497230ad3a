/*
 * Checks that components and their values survive being written to bytes and parsed back by
 * Component.newComponent. Each case builds a component, writes it, checks that the byte count
 * matches the declared size plus the header, and parses the bytes again. roundTrip(Object) wraps a
 * single datum in a PARAMETER component, so scalars, strings and arrays of any rank can be
 * compared directly. Begin components are checked for the transaction processor class they name,
 * and bad headers must fail with an IOException carrying a specific message.
 */
package com.obtaria.jserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtaria.jwave.ServerDataID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ComponentValueTest {
  /**
   * Writes c, checks the byte count against its declared size, and parses the bytes into a new
   * Component, so comparisons test the written form and not state shared with c.
   */
  private static Component roundTrip(Component c) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    c.write(bytes);
    // The size written in the header is what the manager uses to copy components forward.
    int header = Component.hasVersion(c.getType()) ? 7 : 5;
    // For example, a type with a version and a getSize() of 20 must write exactly 27 bytes; a byte
    // too many or too few in the value encoding fails here.
    assertEquals(bytes.size(), c.getSize() + header);
    return Component.newComponent(new ByteArrayInputStream(bytes.toByteArray()));
  }

  /**
   * Wraps one datum in a PARAMETER component named P and returns the datum of its first value
   * after the round trip, so callers compare like with like.
   */
  private static Object roundTrip(Object data) throws IOException {
    Component c = new Component(Component.PARAMETER, "P");
    c.addValue(new Value(data));
    return roundTrip(c).getValue(0).getData();
  }

  @Test
  public void scalarsAndStrings() throws IOException {
    assertEquals(Byte.valueOf((byte) 7), roundTrip(Byte.valueOf((byte) 7)));
    assertEquals(Short.valueOf((short) -3), roundTrip(Short.valueOf((short) -3)));
    assertEquals(Integer.valueOf(123456), roundTrip(Integer.valueOf(123456)));
    assertEquals(Float.valueOf(1.5f), roundTrip(Float.valueOf(1.5f)));
    assertEquals(Double.valueOf(-2.25), roundTrip(Double.valueOf(-2.25)));
    assertEquals("text", roundTrip("text"));
    // The empty string must come back as an empty string, not as null.
    assertEquals("", roundTrip(""));
    assertEquals(Boolean.TRUE, roundTrip(Boolean.TRUE));
    Component c = new Component(Component.BEGIN_REPLY, "SUCCESS");
    // The PASSWORD type must come back as that type and not as a plain string, as the check on its
    // type shows.
    c.addValue(new Value("secret", Value.PASSWORD));
    c.addValue(new Value("/tmp/f", Value.FILENAME));
    c.addValue(new Value(new byte[] {1, 2, 3}, Value.BYTE_STREAM));
    Component back = roundTrip(c);
    assertEquals("SUCCESS", back.getDescription());
    assertEquals(Value.PASSWORD, back.getValue(0).getType());
    assertEquals("/tmp/f", back.getValue(1).getData());
    // A byte stream comes back as a byte[], compared element by element because arrays compare by
    // identity.
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.getValue(2).getData());
  }

  @Test
  public void arraysOfOneAndMoreDimensions() throws IOException {
    assertArrayEquals(new int[] {1, 2, 3}, (int[]) roundTrip(new int[] {1, 2, 3}));
    double[][] matrix = {{1, 2, 3}, {4, 5, 6}};
    // assertArrayEquals compares nested arrays deeply, so every row and cell of the 2x3 matrix and
    // the 2x3x4 cube must match, zero cells included.
    assertArrayEquals(matrix, (double[][]) roundTrip(matrix));
    float[][][] cube = new float[2][3][4];
    cube[1][2][3] = 9f;
    cube[0][1][2] = 5f;
    assertArrayEquals(cube, (float[][][]) roundTrip(cube));
    String[][] names = {{"a", "bb"}, {"ccc", ""}};
    // String arrays keep their shape, and an empty element stays empty.
    assertArrayEquals(names, (String[][]) roundTrip(names));
  }

  @Test
  public void dataIds() throws IOException {
    ServerDataID id = (ServerDataID) roundTrip(new ServerDataID("x1", "mydomain"));
    // The name and domain come back upper-cased and joined as DOMAIN:NAME.
    assertEquals("MYDOMAIN:X1", id.toString());
  }

  @Test
  public void beginComponentsCarryTheProtocolVersion() throws IOException {
    Component admin = roundTrip(new AdminBeginComponent("PING", 5, -2, true, "pw"));
    assertEquals(Component.ADMIN_TP_CLASSNAME, admin.getTPClassName());
    // Rebuilding an AdminBeginComponent from the parsed component recovers the session ID and
    // password, so both travel in its values.
    AdminBeginComponent a = new AdminBeginComponent(admin);
    assertEquals(-2, a.getSessionID());
    assertEquals("pw", a.getPassword());
    assertEquals(Component.WAVE_TP_CLASSNAME,
        roundTrip(new WaveBeginComponent("F", 1, 2)).getTPClassName());

    // assertRefused accepts only the exact protocol mismatch message, so a header that fails for
    // any other reason still fails the test.
    assertRefused(new byte[] {1, 0, 0, 0, 0});            // an old begin type
    assertRefused(new byte[] {(byte) 129, 0, 1, 0, 0, 0, 0}); // version 1
  }

  @Test
  public void genericComponentsNameATransactionProcessor() throws IOException {
    Component zip = new Component(Component.BEGIN_GENERIC, "COMPRESSED_HEADER");
    zip.addValue(new Value("com.obtaria.jserver.ZipTransactionProcessor", Value.STRING));
    assertEquals("com.obtaria.jserver.ZipTransactionProcessor", roundTrip(zip).getTPClassName());
    // A class that exists but is no transaction processor must make parsing fail, and only an
    // IOException naming the invalid class is accepted.
    zip.setValues(new Value[] {new Value("java.lang.String", Value.STRING)});
    try {
      roundTrip(zip);
      fail("a class that is no TransactionProcessor was accepted");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("Invalid transaction processor class"));
    }
  }

  /**
   * Parses raw bytes and requires an IOException with exactly the mismatch text; success or any
   * other message fails the test.
   */
  private static void assertRefused(byte[] bytes) {
    try {
      Component.newComponent(new ByteArrayInputStream(bytes));
      fail("accepted");
    } catch (IOException e) {
      assertEquals("JWAVE Protocol Version Mismatch", e.getMessage());
    }
  }
}
