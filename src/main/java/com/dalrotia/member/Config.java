package com.dalrotia.member;

/**
 * Config.
 *
 */
public class Config {

  /**
   * Anti-lost starts on; the login flag starts off until setLogined is called.
   */
  public static boolean isAntiLost = true;
  public static boolean isLogined = false;

  /**
   * @param aisAntiLost boolean
   */
  public static void setAntiLostFlag(boolean aisAntiLost) {
        isAntiLost = aisAntiLost;
  }
  /**
   * @return boolean
   */
  public static boolean isAntiLost() {
        return isAntiLost;
  }
  /**
   * @param aisLogined boolean
   */
  public static void setLogined(boolean aisLogined) {
        isLogined = aisLogined;
  }
  /**
   * @return boolean
   */
  public static boolean isLogined() {
        return isLogined;
  }
}
