/* Stand-in for the phone's GPS API (com.qualcomm.qjae.gps): receives the session's events. */
package com.qualcomm.qjae.gps;

public interface GpsEventListener
{
  void handleEvent(GpsEvent event);
}
