/* Stand-in for the phone's GPS API (com.qualcomm.qjae.gps): a failed position request. */
package com.qualcomm.qjae.gps;

public class GpsErrorEvent extends GpsEvent
{
  private final String message;

  public GpsErrorEvent(String message)
  {
    this.message = message;
  }

  public String getMessage()
  {
    return message;
  }
}
