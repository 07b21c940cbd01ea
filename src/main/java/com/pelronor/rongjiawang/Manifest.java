/*
 * Holds the app's custom JPush message permission name as a string constant.
 */
package com.pelronor.rongjiawang;

public final class Manifest {
  public static final class permission {
    /** Permission required for JPush. */
    public static final String JPUSH_MESSAGE = "com.pelronor.rongjiawang.permission.JPUSH_MESSAGE";
  }
}
