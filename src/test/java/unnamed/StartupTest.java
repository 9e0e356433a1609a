package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
