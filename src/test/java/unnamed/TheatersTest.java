/*
 * Drives the theater manager in the movies area. It searches by ZIP code, by current location and
 * by city and state, picks results, shows details, removes theaters and saves. The assertions
 * cover the screens, the search fields sent to the server, the saved theater ids and the stored
 * record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TheatersTest
{
  @Test
  public void searchPickShowDetailsRemoveAndSave() throws Exception
  {
    Phone.server().subscriber("5550601").theaters = "t101";
    // In millionths of a degree, 40750600,-73997200 is 40.7506, -73.9972. The current-location
    // search below finds Chelsea Screens at 0.4 mi and Times Square 25 at 0.6 mi from it.
    System.setProperty("gps.position", "40750600,-73997200");
    Phone.launch("ondemand:Config?area=movies&x-pcs-subid=5550601");
    Phone.waitFor("Manage Theaters Power Plaza 12");

    Phone.addBy("ZIP Code");
    Phone.type("ZIP Code:", "64105");
    Phone.type("Theater Name (Optional):", "Crown");
    Phone.press("Search");
    Phone.waitFor("Select Theaters Crown Cinema 6");
    assertEquals("Crown", Phone.server().last("theaterSearch").get("theatername"));
    Phone.highlight("Crown Cinema 6");
    Phone.press("Add");
    Phone.waitFor("Manage Theaters Power Plaza 12 Crown Cinema 6");

    Phone.addBy("Current Location");
    Phone.press("Search");
    Phone.waitFor("Select Theaters Chelsea Screens (0.4 mi) Times Square 25 (0.6 mi)");
    // The fix is sent unchanged as the lbs field.
    assertEquals("40750600,-73997200", Phone.server().last("theaterSearch").get("lbs"));
    Phone.highlight("Times Square 25 (0.6 mi)");
    Phone.press("Add");
    Phone.waitFor("Crown Cinema 6 Times Square 25");

    // Selecting a listed theater opens its details, as Details does for the highlighted one.
    Phone.select("Crown Cinema 6");
    Phone.waitFor("Theater Details Crown Cinema 6 40 Grand Boulevard Kansas City, MO 64108 816-555-0102");
    Phone.press("OK");
    Phone.highlight("Power Plaza 12");
    Phone.press("Details");
    Phone.waitFor("Theater Details Power Plaza 12 1 Main Street Kansas City, MO 64105 816-555-0101");
    Phone.press("OK");
    Phone.highlight("Power Plaza 12");
    Phone.press("Remove");
    Phone.waitFor("remove the theater 'Power Plaza 12'");
    Phone.press("Yes");
    Phone.waitFor("Manage Theaters Crown Cinema 6 Times Square 25");

    Phone.press("Done");
    assertEquals("ondemand:Update?mode=manual&id=all", Phone.waitForExit());
    assertEquals("2", Phone.server().last("saveTheaters").get("numtheaters"));
    // Power Plaza 12 (t101) is gone, and the remaining ids are sent in list order.
    assertEquals("t102,t202", Phone.server().last("saveTheaters").get("theaters"));
    String stored = Phone.record("odctheaters", 1);
    assertTrue(stored, stored.startsWith("Y|0|2|8|t102|Crown Cinema 6|40 Grand Boulevard|Kansas City|MO|64108|816-555-0102|"));
  }

  @Test
  public void cityStateNeedsBothAndHeldTheatersAreLeftOut() throws Exception
  {
    Phone.server().subscriber("5550602").theaters = "t301";
    Phone.launch("ondemand:Config?area=movies&x-pcs-subid=5550602");
    Phone.waitFor("Manage Theaters Loop Theater 8");
    Phone.addBy("City/State");
    Phone.type("City:", "Chicago");
    Phone.press("Search");
    Phone.waitFor("City and State field cannot be empty");
    Phone.press("OK");
    Phone.press("State Lookup");
    // The typed keys narrow the state list so that OK picks Illinois, which the form shows as IL.
    Phone.waitFor(T9ListCanvas.class, "Illinois");
    Phone.keys("4554");
    Phone.press("OK");
    Phone.waitFor("State: IL");
    Phone.press("Search");
    // Loop Theater 8 is the only theater found and is already held, so nothing is offered.
    Phone.waitFor("All theaters found matching the search criteria are already in your theater list.");
    Phone.press("OK");
    Phone.press("Cancel");
    Phone.press("Cancel");
    Phone.waitFor("Manage Theaters Loop Theater 8");
    Phone.press("Remove All");
    Phone.press("Yes");
    Phone.waitFor("Manage Theaters");
    // Details with no theaters left must not block Done, which saves the empty list; the server
    // then holds an empty string.
    Phone.press("Details");
    Phone.press("Done");
    assertEquals("ondemand:Update?mode=manual&id=all", Phone.waitForExit());
    assertEquals("", Phone.server().subscriber("5550602").theaters);
  }
}
