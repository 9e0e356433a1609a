/* Stand-in for the phone's GPS API (com.qualcomm.qjae.gps): an event of a GPS session. */
package com.qualcomm.qjae.gps;

public class GpsEvent
{
}
