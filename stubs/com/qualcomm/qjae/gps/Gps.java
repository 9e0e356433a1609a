/*
 * Stand-in for the phone's GPS API (com.qualcomm.qjae.gps), a device. It opens no connection: the
 * positioning server handed to setCustomServerConfig is only kept. requestPosition answers the
 * session's listener on another thread with the position in the JVM system property gps.position
 * ("latitude,longitude" in millionths of a degree), or with a "Timeout" error when none is set.
 */
package com.qualcomm.qjae.gps;

public class Gps
{
  private static GpsEventListener listener;
  public static int serverAddress;
  public static short serverPort;

  public static void startSession(GpsEventListener sessionListener)
  {
    listener = sessionListener;
  }

  public static void stopSession()
  {
    listener = null;
  }

  public static void setTransportProtocol(int protocol)
  {
  }

  public static void setServerType(int type)
  {
  }

  public static void setCustomServerConfig(int address, short port)
  {
    serverAddress = address;
    serverPort = port;
  }

  public static void setQoS(int qos)
  {
  }

  public static void setOptimizationType(int type)
  {
  }

  public static void requestPosition(int fixes)
  {
    final GpsEventListener target = listener;
    new Thread(new Runnable()
    {
      public void run()
      {
        String position = System.getProperty("gps.position");
        GpsEvent event;
        try
        {
          int comma = position.indexOf(',');
          event = new GpsPositionEvent(Integer.parseInt(position.substring(0, comma).trim()),
                                       Integer.parseInt(position.substring(comma + 1).trim()));
        } catch (RuntimeException noPosition)
        {
          event = new GpsErrorEvent("Timeout");
        }
        if (target != null)
        {
          target.handleEvent(event);
        }
      }
    }).start();
  }
}
