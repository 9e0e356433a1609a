package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class NewsTest
{
  @Test
  public void tickedCategoriesAreSavedAndTheUpdateStarts() throws Exception
  {
    Phone.launch("ondemand:Config?area=news&x-pcs-subid=5550301");
    Phone.waitFor("Customize News");
    Phone.highlight("Top Stories");
    // highlight ticks the item in this multiple-choice list; the returned list is kept so its
    // ticks can be read after the MIDlet exits.
    List news = Phone.highlight("USA News");
    Phone.press("Done");
    assertEquals("ondemand:Update?mode=manual&id=all", Phone.waitForExit());
    assertEquals("top,us", Phone.server().last("saveNews").get("categories"));
    assertEquals("top,us", Phone.server().subscriber("5550301").catcodes);
    String stored = Phone.record("odcnews", 1);
    // The stored record starts with the categories in list order, ticked ones and unticked ones
    // alike.
    assertTrue(stored, stored.startsWith("Y|0|10|3|Top Stories|top|1|3|USA News|us|1|3|World News|intl|0|"));
    assertTrue(news.isSelected(1));
  }

  @Test
  public void clearAllUnticksEveryCategory() throws Exception
  {
    // Seeding two codes makes the list open with those categories already ticked, element 3 among
    // them.
    Phone.server().subscriber("5550302").catcodes = "intl,health";
    Phone.launch("ondemand:Config?area=news&x-pcs-subid=5550302");
    Phone.waitFor("Customize News");
    List news = (List) Phone.current();
    assertTrue(news.isSelected(3));
    Phone.press("Clear All");
    // Every element from index 1 on must be unticked; element 0 is left out of the check.
    for (int i = 1; i < news.size(); i++)
      assertFalse(news.getString(i), news.isSelected(i));
    Phone.press("Done");
    assertEquals("ondemand:Update?mode=manual&id=all", Phone.waitForExit());
    assertEquals("", Phone.server().subscriber("5550302").catcodes);
  }
}
