package utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple file logger. By default the log is located at home/log/integration.log
 * and can be overwritten with the <code>log.file.location</code> property.
 */
public class EvolvenLogger {

  private static final boolean LOG_TO_CONSOLE = CommonProperties.getBooleanProperty("log.to.console",
                                                                                     false);

  /**
   * Stays null when ManagerInfo.home() is empty, so without log.file.location every message goes
   * to standard out and no file is opened.
   */
  private static String logLocation = StringUtils.isEmpty(ManagerInfo
                                                              .home()) ? null
      : ManagerInfo.home() + "/log/integration.log";
  private static String logFileLocation = CommonProperties.getProperty("log.file.location",
                                                                       logLocation);
  private static PrintWriter fw = null;
  private static boolean isSet = false;

  /**
   * Overwrites the default log location with the given path and creates the
   * log file if it does not exist yet.
   * 
   * @param filePath location of the log file
   */
  public static void initLoggerPath(String filePath) {
    logFileLocation = filePath;
    File logFile = new File(logFileLocation);
    if (!logFile.exists()) {
      logFile.getAbsoluteFile().getParentFile().mkdirs();
      try {
        logFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Log info to log file and to console if <code>log.to.console</code> is enabled
   * 
   * @param message info message
   */
  public static void info(String message) {
    message("INFO", message, null, false);
  }

  /**
   * Log errors to log file and to console if <code>log.to.console</code> is
   * enabled. No stack trace is logged.
   * 
   * @param message error message
   */
  public static void error(String message) {
    message("ERROR", message, null, false);
  }

  /**
   * Logs errors to log file and to console if <code>log.to.console</code> is
   * enabled. Error message and stack trace will be logged.
   * 
   * @param message error message
   * @param ex the error
   */
  public static void error(String message, Throwable ex) {
    error(message, ex, true);
  }

  /**
   * Logs an error with its exception.
   * 
   * @param message error message
   * @param ex the error
   * @param logStackTrace flag to print stack trace
   */
  public static void error(String message, Throwable ex, boolean logStackTrace) {
    message("ERROR", message, ex, logStackTrace);
  }

  public static void message(String severity, String message, Throwable ex,
                             boolean logStackTrace) {
    // The file writer is opened lazily on the first message; until a location is known, only the
    // message text is printed, without severity, date or exception.
    if (!isSet) {
      if (StringUtils.isEmpty(logFileLocation)) {
        System.out.println(message);
        return;
      }
      setLog();
    }
    // Checked before every write, so the file can exceed the limit by at most one entry before it
    // is rotated.
    assertLogSize();
    // A location that cannot be opened leaves no writer: the message is printed as above.
    if (fw == null) {
      System.out.println(message);
      return;
    }

    if (LOG_TO_CONSOLE) {
      if (ex != null) {
        System.err.println(message);
        System.err.println(ex.getMessage());
        ex.printStackTrace();
      } else
        System.out.println(message);
    }

    // Each entry is one line such as "INFO: 03/14/2024 09:05 - text"; a null message is logged as
    // an empty string and others are trimmed.
    fw.append(severity + ": " + calcDate(System.currentTimeMillis())).append(" - ").append(message == null ? "" : message.trim());
    // Exception text and stack trace go to the file only for the ERROR severity, even though
    // console output prints them for any severity.
    if ((severity.equals("ERROR")) && (ex != null)) {
      fw.append(". " + ex.getMessage());
      if (logStackTrace)
        ex.printStackTrace(fw);
    }
    // Flushing after each entry keeps the file complete if the process stops, at the cost of a
    // write per message.
    fw.append("\r\n");
    fw.flush();
  }

  private static String calcDate(long millisecs) {
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    return dateFormat.format(new Date(millisecs));
  }

  private static void setLog() {
    if (fw == null) {
      try {
        initLoggerPath(logFileLocation);
        // Opened in append mode so entries from earlier runs are kept.
        fw = new PrintWriter(new BufferedWriter(new FileWriter(logFileLocation, true)));
      } catch (IOException e) {
        System.out.println("failed using log. " + e.getMessage());
      }
    }
  }

  private static boolean closeLog() {
    if (fw != null) {
      fw.close();
      fw = null;
    }
    return true;
  }

  // Rotates the log into backup.log once it grows beyond 5 MB
  private static void assertLogSize() {
    File logFile = new File(logFileLocation);
    // 5242880 bytes is 5 × 1024 × 1024, that is 5 MB.
    if ((logFile.exists()) && (logFile.length() > 5242880)) {
      try {
        // The backup sits next to the log, and only one generation is kept, so the previous backup
        // is lost.
        File bakLog = new File(logFile.getParent(), "backup.log");
        if (bakLog.exists()) {
          bakLog.delete();
        }

        // The writer must be closed before the move, then reopened on a fresh file in the original
        // location.
        closeLog();
        FileUtils.moveFile(logFile, bakLog);

        setLog();
      } catch (Exception e) {
        // The log stays in place when it cannot be moved, and is written on.
        setLog();
      }
    }
  }

  /**
   * Prints the exception stack trace to the log file.
   * 
   * @param e the exception to log
   */
  public static void debug(Exception e) {
    error(e.getMessage(), e, true);
  }

  /**
   * Logs errors to log file and to console if <code>log.to.console</code> is
   * enabled. Error message and stack trace will be logged.
   * 
   * @param ex the error
   */
  public static void error(Exception ex) {
    error(ex.getMessage(), ex);
  }

}
