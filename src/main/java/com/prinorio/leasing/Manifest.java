package com.prinorio.leasing;

/**
 * Class containing the Android application permissions.
 */
public final class Manifest {

  /**
   * Inner class containing the Android application permissions.
   */
  public static final class permission {
    /**
     * Permission to receive push notifications.
     */
    public static final String MIPUSH_RECEIVE = "com.prinorio.leasing.permission.MIPUSH_RECEIVE";
  }
}
