package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class AutoUpdateTest
{
  private static ChoiceGroup open(String subid) throws Exception
  {
    Phone.launch("ondemand:Config?area=autoUpdate&x-pcs-subid=" + subid);
    // The screen is found by its text, cast to a Form, and the choice group is taken as item 0.
    return (ChoiceGroup) ((Form) Phone.waitFor("automatically update")).get(0);
  }

  private static String stored() throws Exception
  {
    return Phone.record("odcmain", 1);
  }

  @Test
  public void yesIsSavedAndTheNetGuardReminderLeadsToTheExit() throws Exception
  {
    ChoiceGroup choice = open("5550201");
    // With nothing seeded for this subscriber, the form opens on "No".
    assertEquals("No", choice.getString(choice.getSelectedIndex()));
    choice.setSelectedIndex(0, true);
    Phone.press("Done");
    // Saving yes shows a reminder before exiting, and the save is checked while that reminder is
    // up.
    Phone.waitFor("Net Guard");
    assertEquals("true", Phone.server().last("saveConfigPrefs").get("autoUpdateOn"));
    assertEquals("Y|0|1|1|true|", stored());
    Phone.press("OK");
    assertEquals("ondemand:AutoUpdate?enable=true", Phone.waitForExit());
  }

  @Test
  public void noExitsStraightAwayAndTheStoredFlagIsShownNextTime() throws Exception
  {
    Phone.server().subscriber("5550202").autoUpdateOn = "true";
    ChoiceGroup choice = open("5550202");
    assertEquals("Yes", choice.getString(choice.getSelectedIndex()));
    choice.setSelectedIndex(1, true);
    Phone.press("Done");
    // Choosing no exits at once, with no reminder to dismiss.
    assertEquals("ondemand:AutoUpdate?enable=false", Phone.waitForExit());
    assertEquals("Y|0|1|1|false|", stored());
  }

  @Test
  public void cancelExitsWithoutSaving() throws Exception
  {
    open("5550203");
    Phone.press("Cancel");
    assertNull(Phone.waitForExit());
    // requests() counts saves from this subscriber only, so zero proves Cancel sent nothing.
    assertEquals(0, Phone.requests("saveConfigPrefs", "5550203"));
  }
}
