/*
 * Stand-in for the phone maker's device API (com.sprintpcs.util.Muglet): the launcher hands the
 * MIDlet its launch URI through it. Here the URI is the JVM system property
 * sprint.muglet.uri; without it the MIDlet counts as started with no launch URI.
 */
package com.sprintpcs.util;

public class Muglet
{
  private final String uri;

  private Muglet(String uri)
  {
    this.uri = uri;
  }

  /** Null when the MIDlet was started without a launch URI. */
  public static Muglet getMuglet()
  {
    String uri = java.lang.System.getProperty("sprint.muglet.uri");
    return uri == null ? null : new Muglet(uri);
  }

  public String getURI()
  {
    return uri;
  }
}
