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
  public void rotatesIntoBackupLogPastFiveMegabytes() throws Exception {
    EvolvenLogger.error("before");
    try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
      file.setLength(5242881);
    }
    EvolvenLogger.error("after");
    assertEquals(5242881, new File(log.getParentFile(), "backup.log").length());
    assertTrue(FileUtils.getFileContent(log.getPath()).matches("ERROR: .* - after\r\n"));
  }
}
