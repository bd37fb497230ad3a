/*
 * Tests the configuration model: the validation of each kind of parameter, the expansion of $NAME
 * references, writing a file and reading it back, and the default, user and settable states with
 * their help text. Each case works on a fresh JServerConfig built from its defaults. Those
 * defaults are paths under the VNI_DIR system property, so the property must be set before any
 * config is created, and validation() changes it.
 */
package com.obtaria.jserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;

public class JServerConfigTest {
  @Before
  public void setVniDir() {
    // validation() points VNI_DIR at a missing directory, so the property is reset before each
    // test.
    System.setProperty("VNI_DIR", ManagerProcess.VNI_DIR);
  }

  /**
   * Sets one property on a default config, requires the config to become invalid, and returns its
   * reasons; the assertion message names the property and value that were expected to fail.
   */
  private static String reasons(String name, String value) {
    JServerConfig config = new JServerConfig();
    config.setProperty(name, value);
    assertFalse(name + "=" + value, config.isValid());
    return config.getInvalidReasons();
  }

  @Test
  public void validation() {
    // A default config must be valid, so every reason found below comes from the one property that
    // was set.
    assertTrue(new JServerConfig().isValid());
    assertTrue(reasons("MAX_SESSIONS", "x").contains("MAX_SESSIONS [x] is not an integer."));
    assertTrue(reasons("MAX_SESSIONS", "0").contains("MAX_SESSIONS [0] is not a positive integer."));
    assertTrue(reasons("VERBOSE", "-1").contains("VERBOSE [-1] can not be a negative integer."));
    // PORT accepts host:port, and the part after the colon must be an integer; a bare port must be
    // positive.
    assertTrue(reasons("PORT", "localhost:x").contains("non-integer port portion [x]"));
    assertTrue(reasons("PORT", "-5").contains("non-positive port [-5]"));
    assertTrue(reasons("MANAGER_START_HTTP", "maybe").contains("is not a boolean"));
    assertTrue(reasons("HTTP_CONFIG", "/no/such.cfg").contains("HTTP_CONFIG [/no/such.cfg] is not a file."));
    assertTrue(reasons("MANAGER_LOG", "relative.log").contains("is not an absolute path."));
    // A user property with an empty value is invalid.
    assertTrue(reasons("MY_PARAM", "").contains("MY_PARAM has no value."));
    // Blank is allowed where BLANK_OK, and logs may be TERMINAL or NULL.
    JServerConfig config = new JServerConfig();
    config.setProperty("PASSWORD", "");
    config.setProperty("SESSION_OUT_LOG", "null");
    assertTrue(config.getInvalidReasons(), config.isValid());
    // A VNI_DIR that is not a directory makes every path under it invalid.
    System.setProperty("VNI_DIR", "/no/such/dir");
    config = new JServerConfig();
    assertFalse(config.isValid());
    // WAVE_DIR is derived from VNI_DIR, so with VNI_DIR at /no/such/dir it becomes
    // /no/such/dir/wave and fails the directory check.
    assertTrue(config.getInvalidReasons().contains("WAVE_DIR [/no/such/dir/wave] is not a directory."));
  }

  /**
   * The timeout fails the test if expanding a value that refers to itself does not end.
   */
  @Test(timeout = 10000)
  public void dollarNamesExpand() {
    JServerConfig config = new JServerConfig();
    // WAVE_BIN is stored as $WAVE_DIR/bin, and WAVE_DIR in turn comes from VNI_DIR, so getProperty
    // expands references through each level while getRawProperty returns the stored text.
    assertEquals(ManagerProcess.VNI_DIR + "/wave/bin", config.getProperty("WAVE_BIN"));
    assertEquals(ManagerProcess.VNI_DIR + "/wave/bin/wave -r waveserver",
        config.getProperty("WAVESERVER_CMD"));
    assertEquals("$WAVE_DIR/bin", config.getRawProperty("WAVE_BIN"));
    // Only predefined EXPANDABLE names are replaced; a user property is not.
    config.setProperty("MINE", "x");
    config.setProperty("OTHER", "$PORT/$MINE");
    // PORT's default of 6500 replaces $PORT, while $MINE stays as written.
    assertEquals("6500/$MINE", config.getProperty("OTHER"));
    // A property that refers to itself keeps the reference.
    config.setProperty("PORT", "$PORT");
    assertEquals("$PORT", config.getProperty("PORT"));
    // Once PORT refers to itself, OTHER keeps $PORT as well, because that reference is no longer
    // expanded.
    assertEquals("$PORT/$MINE", config.getProperty("OTHER"));
  }

  @Test
  public void writeAndReadBack() throws Exception {
    // A new temporary directory keeps earlier files out of the way.
    File file = new File(Files.createTempDirectory("cfg").toFile(), "saved.cfg");
    JServerConfig config = new JServerConfig();
    config.setProperty("MAX_SESSIONS", "7");
    config.setProperty("MY_PARAM", "hello");
    config.write(file);
    Properties saved = new Properties();
    try (FileInputStream in = new FileInputStream(file)) { saved.load(in); }
    // Only settable properties that differ from their defaults are written.
    assertEquals(2, saved.size());
    // write records the absolute path of the file, and reRead reads that file again.
    assertEquals(file.getAbsolutePath(), config.getConfigFile());

    JServerConfig read = new JServerConfig(file);
    assertEquals("7", read.getProperty("MAX_SESSIONS"));
    assertEquals("hello", read.getProperty("MY_PARAM"));
    // A name that is not predefined is read back as a user property.
    assertTrue(read.isUser("MY_PARAM"));
    assertTrue(read.isDefault("PORT"));
    read.setProperty("MAX_SESSIONS", "8");
    // reRead drops the unsaved 8 and restores the 7 from the file.
    read.reRead();
    assertEquals("7", read.getProperty("MAX_SESSIONS"));
    // A config built from defaults alone has no file.
    assertNull(new JServerConfig().getConfigFile());
  }

  @Test
  public void defaultsUserPropertiesAndHelp() {
    JServerConfig config = new JServerConfig();
    config.setProperty("MAX_SESSIONS", "5");
    assertFalse(config.isDefault("MAX_SESSIONS"));
    // On a predefined name setDefault restores its default of 100; on a user name it removes the
    // entry altogether.
    config.setDefault("MAX_SESSIONS");
    assertTrue(config.isDefault("MAX_SESSIONS"));
    assertEquals("100", config.getProperty("MAX_SESSIONS"));
    config.setProperty("MINE", "1");
    assertTrue(config.isUser("MINE") && config.isSettable("MINE") && !config.isDefault("MINE"));
    config.setDefault("MINE");
    assertFalse(config.containsKey("MINE"));
    // VNI_DIR is read-only, and PORT, being predefined, is no user property.
    assertFalse(config.isSettable("VNI_DIR"));
    assertFalse(config.isUser("PORT"));

    // Help text is the name, a blank line, the description, then the attributes and the default.
    String help = config.getHelp("MAX_SESSIONS");
    assertTrue(help, help.startsWith("MAX_SESSIONS\n\nMaximum number"));
    assertTrue(help.endsWith("Parameter Attributes: \n\tPositive (>0) Integer\n\nDefault = 100"));
    // The help of an expandable name says how to refer to it, and a read-only name says so in its
    // attributes.
    assertTrue(config.getHelp("VNI_DIR").contains("referenced in other parameters by using $VNI_DIR"));
    assertTrue(config.getHelp("VNI_DIR").contains("\n\tRead Only Parameter"));
    config.setProperty("MINE", "1");
    help = config.getHelp("MINE");
    // The help of a user property describes it as passed on as an environment variable.
    assertTrue(help, help.startsWith("MINE\n\nThis parameter is passed to "));
    assertTrue(help, help.endsWith(" as an environment variable."));
  }
}
