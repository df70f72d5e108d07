package utils;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The location is read once per class load, so this holds only if no earlier test in the same JVM
 * loaded the logger.
 */
public class EvolvenLoggerUnusableLocationTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsToStandardOutWhenTheLocationCannotBeOpened() {
    // a folder cannot be opened as the log file; read once, when the logger class loads
    System.setProperty("log.file.location", tmp.getRoot().getPath());
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      EvolvenLogger.error("kept");
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("kept"));
  }
}
