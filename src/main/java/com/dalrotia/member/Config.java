/*
 * Keeps two process-wide static flags, anti-lost (starting true) and logged-in (starting false),
 * with static getters and setters; the fields are also public, so code can change them directly.
 */
package com.dalrotia.member;

/**
 * Config.
 *
 */
public class Config {

  public static boolean isAntiLost = true;
  public static boolean isLogined = false;

  /**
   * @param antiLost boolean
   */
  public static void setAntiLostFlag(boolean antiLost) {
        isAntiLost = antiLost;
  }
  /**
   * @return boolean
   */
  public static boolean isAntiLost() {
        return isAntiLost;
  }
  /**
   * @param logined boolean
   */
  public static void setLogined(boolean logined) {
        isLogined = logined;
  }
  /**
   * @return boolean
   */
  public static boolean isLogined() {
        return isLogined;
  }
}
