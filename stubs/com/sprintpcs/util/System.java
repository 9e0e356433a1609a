/*
 * Stand-in for the phone maker's device API (com.sprintpcs.util.System). Protected properties and
 * system states are JVM system properties; the exit URI, which the phone opens once the MIDlet has
 * exited, is kept here and printed.
 */
package com.sprintpcs.util;

public class System
{
  /** The URI the phone opens after the MIDlet exits; null until one is set. */
  public static String exitURI;

  public static String getProtectedProperty(String name)
  {
    return java.lang.System.getProperty(name);
  }

  /** sprint.device.setting.location answers ON unless the property says otherwise. */
  public static String getSystemState(String name)
  {
    String value = java.lang.System.getProperty(name);
    if (value == null && name.equals("sprint.device.setting.location"))
    {
      return "ON";
    }
    return value;
  }

  public static void setExitURI(String uri)
  {
    exitURI = uri;
    java.lang.System.out.println("exit URI: " + uri);
  }
}
