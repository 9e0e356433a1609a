/*
 * Stand-in for the phone's GPS API (com.qualcomm.qjae.gps): a position fix, latitude and longitude
 * in millionths of a degree.
 */
package com.qualcomm.qjae.gps;

public class GpsPositionEvent extends GpsEvent
{
  private final int latitude;
  private final int longitude;

  public GpsPositionEvent(int latitude, int longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public int getLatitude()
  {
    return latitude;
  }

  public int getLongitude()
  {
    return longitude;
  }
}
