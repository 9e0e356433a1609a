package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartupPathsTest
{
  /**
   * Every record store present after a successful first preferences download, sorted and joined
   * the way stores() returns them.
   */
  private static final String ALL_STORES = "odcmain odcmlb odcnba odcncaab odcncaaf odcnews odcnfl odcnhl "
      + "odcpref odcstock odctheaters odcweather";

  /** Launches with a server setting other than the stand-in's, then puts the stand-in's back. */
  private static void launchWith(String url, String port, String uri) throws Exception
  {
    Phone.server();
    try
    {
      Phone.serverSetting(url, port);
      Phone.launch(uri);
    } finally
    {
      Phone.serverSetting("localhost", String.valueOf(Phone.server.port()));
    }
  }

  @Test
  public void withoutTheServerSettingNoUrlIsFound() throws Exception
  {
    // A null url clears the setting, so the launch has no server address to use.
    launchWith(null, "", "ondemand:Config?area=news&x-pcs-subid=5550801");
    Phone.waitFor("No URL Found");
  }

  @Test
  public void theQueryPicksTheAreaAndTheSubscriber() throws Exception
  {
    // The query holds a bare flag and two area values; the "Manage Stocks" screen shows that the
    // later area=money is the one used.
    Phone.launch("ondemand:Config?flag&area=news&x-pcs-subid=5550802&area=money");
    Phone.waitFor("Manage Stocks");
    assertEquals("5550802", Phone.server().last("getPrefs").get("x-pcs-subid"));
    assertEquals(ALL_STORES, Phone.stores());
    // Without an area, the launch shows the version screen, both with a subscriber and with no
    // query at all.
    Phone.relaunch("ondemand:Config?x-pcs-subid=5550802");
    Phone.waitFor("Config Client v1.0.0");
    Phone.relaunch("ondemand:Config");
    Phone.waitFor("Config Client v1.0.0");
  }

  @Test
  public void aFailedFirstDownloadDeletesTheStoresAndExits() throws Exception
  {
    // Binding port 0 and closing the socket at once gives a port that was free and now has no
    // listener, so the connection is refused.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    launchWith("localhost", String.valueOf(closed.getLocalPort()), "ondemand:Config?area=news&x-pcs-subid=5550803");
    // The refused connection is reported on the progress screen as an out-of-coverage message.
    Phone.waitFor(ProgressCanvas.class, "out of coverage");
    Phone.press("OK");
    Phone.waitFor("An Error occured during initialization Unable to retrieve preferences.");
    // The stores still exist while the initialization error shows; they are deleted only after OK,
    // on the way out to ondemand:Top.
    assertTrue(Phone.stores().startsWith("odcmain"));
    Phone.press("OK");
    assertEquals("ondemand:Top", Phone.waitForExit());
    assertEquals("", Phone.stores());
  }

  @Test
  public void anHttpErrorShowsItsMessage() throws Exception
  {
    launchWith("localhost:" + Phone.server().port() + "/missing", "", "ondemand:Config?area=news&x-pcs-subid=5550804");
    Phone.waitFor(ProgressCanvas.class, "HTTP Error 404: Document not found.");
  }

  @Test
  public void theServersErrorIsShownAndALongOneScrolls() throws Exception
  {
    StringBuffer message = new StringBuffer("Preferences are unavailable.");
    // Thirty repeats make the message longer than the screen can show, so it has to scroll.
    for (int i = 0; i < 30; i++)
      message.append(" Please try again later.");
    com.sun.net.httpserver.HttpServer failing = Phone.failingServer(message.toString(), new int[1]);
    try
    {
      launchWith("localhost", String.valueOf(failing.getAddress().getPort()), "ondemand:Config?area=news&x-pcs-subid=5550811");
      ProgressCanvas progress = (ProgressCanvas) Phone.waitFor(ProgressCanvas.class, "Preferences are unavailable.");
      // getKeyCode turns the DOWN game action into this device's key code; one press moves
      // scrollOffset from 0 to 1, and UP brings it back to 0.
      Phone.display().keyPressed(progress.getKeyCode(Canvas.DOWN));
      Phone.settle();
      assertEquals(1, progress.scrollOffset);
      Phone.display().keyPressed(progress.getKeyCode(Canvas.UP));
      Phone.settle();
      assertEquals(0, progress.scrollOffset);
    } finally
    {
      failing.stop(0);
    }
  }

  @Test
  public void aSaveTheServerRefusesLeavesTheListOpen() throws Exception
  {
    // Seeding one theater and one location makes each list open with exactly one entry.
    Phone.server().subscriber("5550812").theaters = "t101";
    Phone.server().subscriber("5550812").locations.add(new String[] {"Chicago", "IL", "60601", "US", "true"});
    // As in the sports retry test, a first launch builds the stores, so after the relaunches only
    // the saves go to the failing server.
    Phone.launch("ondemand:Config?area=autoUpdate&x-pcs-subid=5550812");
    Phone.waitFor("automatically update");
    Phone.press("Cancel");
    Phone.waitForExit();
    com.sun.net.httpserver.HttpServer failing = Phone.failingServer("Saving is unavailable.", new int[1]);
    try
    {
      Phone.serverSetting("localhost", String.valueOf(failing.getAddress().getPort()));
      // The array holds triples of area, list title and its seeded entry, so i steps by 3.
      String[] areas = {"movies", "Manage Theaters", "Power Plaza 12", "weather", "Manage Locations", "Chicago"};
      for (int i = 0; i < areas.length; i += 3)
      {
        Phone.relaunch("ondemand:Config?area=" + areas[i] + "&x-pcs-subid=5550812");
        Phone.waitFor(areas[i + 1] + " " + areas[i + 2]);
        Phone.press("Done");
        Phone.waitFor(ProgressCanvas.class, "Saving is unavailable.");
        Phone.press("OK");
        // After the failed save the list is still open, and it can still be emptied.
        Phone.press("Remove All");
        Phone.press("Yes");
        assertEquals(0, ((List) Phone.waitFor(areas[i + 1])).size());
        // No exit URI has been set, so the MIDlet has not left after the failed save.
        assertNull(com.sprintpcs.util.System.exitURI);
      }
    } finally
    {
      failing.stop(0);
      Phone.serverSetting("localhost", String.valueOf(Phone.server.port()));
    }
  }

  @Test
  public void anotherSubscriberWipesTheStoresAndDownloadsAgain() throws Exception
  {
    Phone.server().subscriber("5550805").catcodes = "top";
    Phone.server().subscriber("5550806").catcodes = "politics";
    Phone.launch("ondemand:Config?area=news&x-pcs-subid=5550805");
    Phone.waitFor("Customize News");
    assertTrue(Phone.record("odcnews", 1).indexOf("|top|1|") > 0);
    // Both the device number and the URI's subscriber now differ from the kept stores. The delay
    // lets the new preferences download be seen on its progress screen.
    System.setProperty("sprint.user.mdn", "5550806");
    System.setProperty("standin.delay.ms", "400");
    List news;
    try
    {
      Phone.relaunch("ondemand:Config?area=news&x-pcs-subid=5550806");
      Phone.waitFor(ProgressCanvas.class, "Getting Preferences");
      news = (List) Phone.waitFor("Customize News");
    } finally
    {
      // These put back the values server() set for every other test.
      System.setProperty("sprint.user.mdn", "5550001");
      System.clearProperty("standin.delay.ms");
    }
    // The list and the stored record now reflect the second subscriber's "politics", not the first
    // one's "top".
    assertTrue(news.isSelected(4));
    String stored = Phone.record("odcnews", 1);
    assertTrue(stored, stored.indexOf("|top|0|") > 0 && stored.indexOf("|politics|1|") > 0);
    assertTrue(Phone.record("odcpref", 1).endsWith("|5550806|"));
  }

  @Test
  public void aResetFromTheServerDeletesTheStoresAndExits() throws Exception
  {
    Phone.launch("ondemand:Config?area=news&x-pcs-subid=5550807");
    Phone.waitFor("Customize News");
    Phone.server().subscriber("5550807").token = "issued-elsewhere";
    Phone.press("Done");
    assertEquals("ondemand:Top", Phone.waitForExit());
    assertEquals("", Phone.stores());
  }

  @Test
  public void anUnknownAreaChecksForAnUpgrade() throws Exception
  {
    // An unknown area, and sports with no subarea, each check for an upgrade and then show the
    // version screen; the check sends the client's version "1.0.0".
    Phone.launchToProgress("ondemand:Config?area=games&x-pcs-subid=5550808", "Checking for upgrade");
    Phone.waitFor("Config Client v1.0.0");
    assertEquals("1.0.0", Phone.server().last("getUpgrade").get("v"));
    Phone.launchToProgress("ondemand:Config?area=sports&x-pcs-subid=5550808", "Checking for upgrade");
    Phone.waitFor("Config Client v1.0.0");

    // With a newer version offered, an unknown sports subarea and an unknown area both lead to the
    // required-upgrade prompt. Continue exits to the upgrade URI; Cancel exits with none.
    System.setProperty("standin.upgrade.version", "1.1");
    try
    {
      Phone.relaunch("ondemand:Config?area=sports&subarea=cricket&type=teams&x-pcs-subid=5550808");
      Phone.waitFor("Upgrade to On Demand is required.");
      Phone.press("Continue");
      assertEquals("ondemand:Upgrade?app=config", Phone.waitForExit());
      Phone.relaunch("ondemand:Config?area=games&x-pcs-subid=5550808");
      Phone.waitFor("Upgrade to On Demand is required.");
      Phone.press("Cancel");
      assertNull(Phone.waitForExit());
    } finally
    {
      System.clearProperty("standin.upgrade.version");
    }

    System.setProperty("standin.redirect", "ondemand:Top?from=config");
    try
    {
      Phone.relaunch("ondemand:Config?area=games&x-pcs-subid=5550808");
      assertEquals("ondemand:Top?from=config", Phone.waitForExit());
    } finally
    {
      System.clearProperty("standin.redirect");
    }
  }

  @Test
  public void aCancelledRequestReturnsToTheScreenBefore() throws Exception
  {
    Phone.launch("ondemand:Config?area=news&x-pcs-subid=5550809");
    Displayable news = Phone.waitFor("Customize News");
    // The one-second delay keeps the save in flight long enough for Cancel to be pressed.
    System.setProperty("standin.delay.ms", "1000");
    try
    {
      Phone.press("Done");
      Phone.waitFor(ProgressCanvas.class, "Saving Preferences");
      Phone.press("Cancel");
      Phone.waitFor("Request cancelled.");
      Phone.press("OK");
      // assertSame shows the screen from before the request comes back as the same object, not a
      // rebuilt one.
      assertSame(news, Phone.waitFor("Customize News"));
    } finally
    {
      System.clearProperty("standin.delay.ms");
    }
  }

  @Test
  public void pauseAndResumeShowTheSameScreenWithoutARequest() throws Exception
  {
    Phone.launch("ondemand:Config?area=money&x-pcs-subid=5550810");
    Displayable stocks = Phone.waitFor("Manage Stocks");
    int requests = Phone.server().requests.size();
    // The MIDlet is paused and another screen is shown in its place. On resume it brings back the
    // same stocks screen, and the request count proves nothing was fetched again.
    MIDletBridge.getMIDletAccess().pauseApp();
    Phone.display().setCurrent(new Form("another application"));
    Phone.waitFor("another application");
    MIDletBridge.getMIDletAccess().startApp();
    assertSame(stocks, Phone.waitFor("Manage Stocks"));
    assertEquals(requests, Phone.server().requests.size());
  }
}
