/*
 * Drives the weather location manager. It adds places by ZIP code, by city with state and country
 * lookups, and by current location, then moves the default and removes a place. It checks what is
 * saved, stored or refused. The third test also covers cancelling a slow lookup, a missing
 * position fix and a device location setting that is off, and it clears each property it sets in
 * finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class WeatherTest
{
  @Test
  public void addByZipCityStateAndLocationThenMakeDefaultRemoveAndSave() throws Exception
  {
    // Seeds one location as city, state, zip, country and default flag. Although the flag is
    // false, the lone location is shown as <Default>.
    Phone.server().subscriber("5550501").locations.add(new String[] {"Chicago", "IL", "60601", "US", "false"});
    // In millionths of a degree, 47610000,-122330000 is 47.61, -122.33, which the server resolves
    // to Seattle, WA 98101.
    System.setProperty("gps.position", "47610000,-122330000");
    Phone.launch("ondemand:Config?area=weather&x-pcs-subid=5550501");
    Phone.waitFor("Manage Locations Chicago, IL 60601 <Default>");

    Phone.addBy("ZIP Code");
    Phone.type("ZIP Code:", "64105");
    Phone.press("OK");
    Phone.waitFor("Chicago, IL 60601 <Default> Kansas City, MO 64105");
    assertEquals("64105", Phone.server().last("validateWeather").get("zip"));

    Phone.addBy("City/State");
    Phone.type("City:", "Springfield");
    Phone.press("State Lookup");
    Phone.waitFor(T9ListCanvas.class, "Alabama");
    Phone.keys("4554");
    Phone.press("OK");
    Phone.waitFor("State: IL");
    Phone.press("Country Lookup");
    Phone.waitFor(T9ListCanvas.class, "United Kingdom");
    Phone.keys("864833#7");
    Phone.press("OK");
    Phone.waitFor("Country: US");
    Phone.press("OK");
    Phone.waitFor("Kansas City, MO 64105 Springfield, IL 62701");

    Phone.addBy("Current Location");
    // Current Location asks for no form: the place is added as soon as the fix is resolved.
    Phone.waitFor("Springfield, IL 62701 Seattle, WA 98101");
    assertEquals("47610000,-122330000", Phone.server().last("validateWeather").get("lbs"));

    Phone.highlight("Seattle, WA 98101");
    Phone.press("Make Default");
    // Make Default moves the marker from Chicago to Seattle.
    Phone.waitFor("Chicago, IL 60601 Kansas City, MO 64105 Springfield, IL 62701 Seattle, WA 98101 <Default>");
    Phone.highlight("Kansas City, MO 64105");
    Phone.press("Remove");
    Phone.waitFor("remove the weather location 'Kansas City, MO 64105'");
    Phone.press("Yes");
    Phone.waitFor("Chicago, IL 60601 Springfield, IL 62701 Seattle");

    Phone.press("Done");
    assertEquals("ondemand:Update?mode=manual&id=all", Phone.waitForExit());
    java.util.Map<String, String> saved = Phone.server().last("saveWeather");
    // Removing Kansas City leaves three locations, numbered from 1 in list order. Seattle, the
    // last, is therefore city3 and carries the only true default.
    assertEquals("3", saved.get("numlocations"));
    assertEquals("Seattle", saved.get("city3"));
    assertEquals("true", saved.get("default3"));
    assertEquals("false", saved.get("default1"));
    // The record lists Chicago and then Springfield, each with its default flag false.
    String stored = Phone.record("odcweather", 1);
    assertTrue(stored, stored.startsWith("Y|0|3|5|Chicago|IL|60601|US|false|5|Springfield|IL|62701|US|false|"));
  }

  @Test
  public void addAnotherKeepsTheFormAndEmptyOrHeldPlacesAreRefused() throws Exception
  {
    Phone.launch("ondemand:Config?area=weather&x-pcs-subid=5550502");
    Phone.waitFor("Manage Locations");
    Phone.addBy("ZIP Code");
    Phone.press("OK");
    Phone.waitFor("ZIP Code cannot be empty");
    Phone.press("OK");
    Phone.type("ZIP Code:", "64105");
    // Add Another keeps the 64105 location and reopens an empty form, so a second 64105 is refused
    // as already held.
    Phone.press("Add Another");
    Phone.waitFor("Add Location ZIP Code: ");
    Phone.type("ZIP Code:", "64105");
    Phone.press("OK");
    Phone.waitFor("The Weather location 'Kansas City, MO 64105' is already in your list.");
    Phone.press("OK");
    Phone.press("Cancel");
    Phone.press("Cancel");
    List places = (List) Phone.waitFor("Manage Locations Kansas City, MO 64105 <Default>");
    assertEquals(1, places.size());
    Phone.press("Make Default");
    Phone.waitFor("The selected location 'Kansas City, MO 64105' is already your default location.");
    Phone.press("OK");
    Phone.press("Remove All");
    Phone.press("No");
    Phone.waitFor("Manage Locations Kansas City");
    Phone.press("Cancel");
    // Cancel exits with no exit URI and without saving, so the server still has no locations for
    // this subscriber.
    assertEquals(null, Phone.waitForExit());
    assertEquals(0, Phone.server().subscriber("5550502").locations.size());
  }

  @Test
  public void cityFormAndCurrentLocationReportTheirErrors() throws Exception
  {
    Phone.launch("ondemand:Config?area=weather&x-pcs-subid=5550503");
    Phone.waitFor("Manage Locations");
    Phone.addBy("City/State");
    Phone.type("Country:", "");
    Phone.type("City:", "Toronto");
    Phone.press("OK");
    Phone.waitFor("City and Country field cannot be empty");
    Phone.press("OK");
    Phone.press("State Lookup");
    Phone.waitFor(T9ListCanvas.class, "Wyoming");
    Phone.press("Cancel");
    // The state list is fetched once: opening the lookup again sends no new request.
    int lists = Phone.server().requests.size();
    Phone.press("State Lookup");
    Phone.waitFor(T9ListCanvas.class, "Wyoming");
    assertEquals(lists, Phone.server().requests.size());
    Phone.press("Cancel");
    // Delays each server answer by one second so the progress screen stays up long enough to be
    // cancelled.
    System.setProperty("standin.delay.ms", "1000");
    try
    {
      Phone.press("Country Lookup");
      Phone.waitFor(ProgressCanvas.class, "Retrieving countries");
      Phone.press("Cancel");
      Phone.waitFor("Request cancelled.");
      Phone.press("OK");
    } finally
    {
      System.clearProperty("standin.delay.ms");
    }
    // With no state, city Toronto and country CA resolve to Toronto, CA M5V, which becomes the
    // default of the empty list.
    Phone.type("Country:", "CA");
    Phone.press("OK");
    Phone.waitFor("Manage Locations Toronto, CA M5V <Default>");

    // Without gps.position, the position request reports a Timeout error, which is shown as the
    // time-out message.
    System.clearProperty("gps.position");
    Phone.addBy("Current Location");
    Phone.waitFor("Request has timed out. Please try again.");
    Phone.press("OK");
    Phone.waitFor("Add By:");
    // With the device location setting OFF, Current Location reports that the position cannot be
    // determined.
    System.setProperty("sprint.device.setting.location", "OFF");
    try
    {
      Phone.select("Current Location");
      Phone.waitFor("Device location setting is turned off. Unable to determine location.");
    } finally
    {
      System.clearProperty("sprint.device.setting.location");
    }
  }
}
