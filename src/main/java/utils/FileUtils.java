package utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * File helpers of the agent.
 */
public class FileUtils {

  /**
   * Reads a task file: one <code>key=value</code> a line, split at the first '='.
   * Lines without '=' are ignored.
   * 
   * @param taskFile the task file
   * @return the task's settings
   */
  public static Map<String, String> getTaskSettings(File taskFile) throws IOException {
    Map<String, String> settings = new HashMap<String, String>();
    for (String line : Files.readAllLines(taskFile.toPath(), StandardCharsets.UTF_8)) {
      int index = line.indexOf('=');
      // index > 0 also skips lines starting with '='; a repeated key keeps its last value, and a
      // value may hold '='.
      if (index > 0)
        settings.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
    }
    return settings;
  }

  /**
   * Replaces the file's content.
   * 
   * @return <code>false</code> when the file cannot be written, e.g. its folder
   *         is missing
   */
  public static boolean writeToFile(String path, String content) {
    try {
      // Null content is written as the text "null"; any failure is turned into false.
      Files.write(new File(path).toPath(), String.valueOf(content).getBytes(StandardCharsets.UTF_8));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static String getFileContent(String path) throws IOException {
    return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
  }

  public static void moveFile(File source, File target) throws IOException {
    // Throws when the target already exists; across file systems Commons IO copies, then deletes
    // the source.
    org.apache.commons.io.FileUtils.moveFile(source, target);
  }

}
