/*
 * Checks startup with and without a launch URI: the banner, and the exit URI after OK. It also
 * checks that a first run fetches preferences for the URI's subscriber and stores the chosen news
 * categories.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartupTest
{
  @Test
  public void withoutLaunchUriTheBannerShowsAndOkExitsToTop() throws Exception
  {
    Phone.launch(null);
    String banner = Phone.text(Phone.waitFor("Config Client v"));
    assertTrue(banner, banner.trim().endsWith("Config Client v1.0.0"));
    Phone.press("OK");
    assertEquals("ondemand:Top", Phone.waitForExit());
  }

  @Test
  public void firstRunDownloadsThePreferencesAndOpensTheArea() throws Exception
  {
    Phone.server().subscriber("5550101").catcodes = "us,science";
    Phone.launchToProgress("ondemand:Config?area=news&x-pcs-subid=5550101", "Getting Preferences");
    List news = (List) Phone.waitFor("Customize News");
    assertEquals("Select Categories", news.getString(0));
    // Item 0 is the header. Every later item must be selected exactly when it is USA News or
    // Science, which matches the subscriber's catcodes us,science. The item's label serves as the
    // failure message.
    for (int i = 1; i < news.size(); i++)
      assertEquals(news.getString(i), news.getString(i).equals("USA News") || news.getString(i).equals("Science"),
                   news.isSelected(i));
    assertEquals("5550101", Phone.server.last("getPrefs").get("x-pcs-subid"));
    String stored = Phone.record("odcnews", 1);
    assertTrue(stored, stored.indexOf("|USA News|us|1|") > 0 && stored.indexOf("|Science|science|1|") > 0);
  }
}
