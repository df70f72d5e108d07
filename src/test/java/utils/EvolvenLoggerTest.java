/*
 * Checks the logger's file output: the line format, creating a log named without a folder, and
 * rotation into backup.log once the log passes 5242880 bytes. setLocation sets the location before
 * the logger class is first used, so every test writes the same log.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EvolvenLoggerTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static File log;

  @BeforeClass
  public static void setLocation() {
    // read once, when the logger class loads
    log = new File(tmp.getRoot(), "log/integration.log");
    System.setProperty("log.file.location", log.getPath());
  }

  @Test
  public void writesSeverityDateAndMessageToTheLocation() throws Exception {
    EvolvenLogger.info("  hello  ");
    assertTrue(FileUtils.getFileContent(log.getPath())
        .matches("(?s).*INFO: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d - hello\r\n.*"));
  }

  @Test
  public void createsALogNamedWithoutAFolder() {
    File bare = new File("integration-test.log");
    try {
      EvolvenLogger.initLoggerPath(bare.getName());
      assertTrue(bare.exists());
    } finally {
      bare.delete();
      EvolvenLogger.initLoggerPath(log.getPath());
    }
  }

  @Test
  public void rotatesIntoBackupLogPastFiveMegabytes() throws Exception {
    EvolvenLogger.error("before");
    oversize();
    EvolvenLogger.error("after");
    File backup = new File(log.getParentFile(), "backup.log");
    // oversize leaves the log at 5242881 bytes, one past five megabytes; the next write moves that
    // whole file to backup.log and starts the log with only after.
    assertEquals(5242881, backup.length());
    assertTrue(FileUtils.getFileContent(log.getPath()).matches("ERROR: .* - after\r\n"));

    // a backup that cannot be replaced leaves the log where it is, still written
    backup.delete();
    // A non-empty folder now holds the name backup.log, so it cannot be replaced.
    new File(backup, "kept").mkdirs();
    oversize();
    EvolvenLogger.error("kept");
    assertTrue(FileUtils.getFileContent(log.getPath()).endsWith(" - kept\r\n"));
    org.apache.commons.io.FileUtils.deleteDirectory(backup);
  }

  private static void oversize() throws Exception {
    try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
      file.setLength(5242881);
    }
  }
}
