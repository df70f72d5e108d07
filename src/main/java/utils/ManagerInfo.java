package utils;

/**
 * Information about the installation the agent runs in.
 */
public class ManagerInfo {

  /**
   * @return the <code>home</code> setting, empty when unset
   */
  public static String home() {
    // Never null, since the default given is not null.
    return CommonProperties.getProperty("home", "");
  }

}
