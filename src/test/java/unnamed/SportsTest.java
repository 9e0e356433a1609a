package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class SportsTest
{
  @Test
  public void teamListIsFetchedOnceTickedAndSaved() throws Exception
  {
    // Seeding "den" makes Denver Broncos, element 1, ticked when the list opens.
    Phone.server().subscriber("5550701").sports.put("nflteams", "den");
    Phone.launchToProgress("ondemand:Config?area=sports&subarea=nfl&type=teams&x-pcs-subid=5550701",
                           "Retrieving Teams & Conferences");
    // text() joins the title and the items with single spaces, so this one string checks the whole
    // list order.
    List teams = (List) Phone.waitFor("Manage Teams Kansas City Chiefs Denver Broncos Dallas Cowboys New York Giants");
    assertEquals("nfl", Phone.server().last("sportTeamList").get("league"));
    assertTrue(teams.isSelected(1));
    // By the time the list shows, the fetched teams are already cached in record 2 of "odcnfl".
    assertTrue(Phone.record("odcnfl", 2).indexOf("|Kansas City Chiefs|afcw|") > 0);
    Phone.press("Clear All");
    assertFalse(teams.isSelected(1));
    Phone.highlight("Kansas City Chiefs");
    Phone.highlight("Dallas Cowboys");
    Phone.press("Done");
    assertEquals("ondemand:Update?mode=manual&id=all", Phone.waitForExit());
    Map<String, String> saved = Phone.server().last("saveSport");
    assertEquals("nfl", saved.get("league"));
    assertEquals("2", saved.get("numTeams"));
    assertEquals("0", saved.get("numConfs"));
    // The ticked teams may come out in either order, so the test accepts both orders of the
    // numbered ids.
    String ids = saved.get("teamID1") + "," + saved.get("teamID2");
    assertTrue(ids, ids.equals("kc,dal") || ids.equals("dal,kc"));
    assertTrue(Phone.record("odcnfl", 1).indexOf("|Dallas Cowboys|nfce|") > 0);

    // A null subscriber makes requests() count list fetches from any subscriber.
    int fetched = Phone.requests("sportTeamList", null);
    // relaunch keeps the record stores, so the list comes from the cache: the fetch count stays
    // the same, and the saved choice shows Kansas City ticked and Denver not.
    Phone.relaunch("ondemand:Config?area=sports&subarea=nfl&type=teams&x-pcs-subid=5550701");
    teams = (List) Phone.waitFor("Manage Teams Kansas City Chiefs");
    assertTrue(teams.isSelected(0));
    assertFalse(teams.isSelected(1));
    assertEquals(fetched, Phone.requests("sportTeamList", null));
    Phone.press("Cancel");
    assertEquals(null, Phone.waitForExit());
  }

  @Test
  public void scoresListTheConferencesUnderTheirHeader() throws Exception
  {
    // Seeding "acc" ticks ACC, element 3. The scores list puts the "NCAAB: Add Conferences" text
    // at element 0 as an ordinary element.
    Phone.server().subscriber("5550702").sports.put("ncaabconfs", "acc");
    Phone.launch("ondemand:Config?area=sports&subarea=ncaab&type=scores&x-pcs-subid=5550702");
    List confs = (List) Phone.waitFor("Manage Scores NCAAB: Add Conferences Top 25 Big 12 ACC");
    assertTrue(confs.isSelected(3));
    Phone.press("Clear All");
    assertFalse(confs.isSelected(3));
    assertEquals("NCAAB: Add Conferences", confs.getString(0));
    Phone.highlight("Top 25");
    Phone.press("Done");
    assertEquals("ondemand:Update?mode=manual&id=all", Phone.waitForExit());
    Map<String, String> saved = Phone.server().last("saveSport");
    assertEquals("1", saved.get("numConfs"));
    // The saved conference id is the name exactly as the list shows it.
    assertEquals("Top 25", saved.get("confID1"));
    assertEquals("Top 25", Phone.server().subscriber("5550702").sports.get("ncaabconfs"));
  }

  @Test
  public void proScoresAreDivisions() throws Exception
  {
    Phone.launch("ondemand:Config?area=sports&subarea=nhl&type=scores&x-pcs-subid=5550703");
    Phone.waitFor("Manage Scores NHL: Add Divisions Atlantic Division Central Division");
    // This relaunch has no type in its URI, yet MLB still opens its scores list.
    Phone.relaunch("ondemand:Config?area=sports&subarea=mlb&x-pcs-subid=5550703");
    Phone.waitFor("Manage Scores MLB: Add Divisions");
  }

  @Test
  public void collegeTeamsAreAddedByConferenceInTheManager() throws Exception
  {
    Phone.server().subscriber("5550704").sports.put("ncaafteams", "miz");
    Phone.launch("ondemand:Config?area=sports&subarea=ncaaf&type=teams&x-pcs-subid=5550704");
    Phone.waitFor("Manage Teams Missouri Tigers");
    Phone.press("Add");
    // Add in the team manager first asks for a conference, and only two are offered.
    List picker = (List) Phone.waitFor("Select Conference Big 12 SEC");
    assertEquals(2, picker.size());
    Phone.select("Big 12");
    Phone.waitFor("Add Teams Kansas Jayhawks Kansas State Wildcats");
    Phone.highlight("Kansas State Wildcats");
    Phone.highlight("Kansas Jayhawks");
    Phone.press("Add");
    // After Add, the manager shows the two new teams ahead of the seeded Missouri Tigers.
    Phone.waitFor("Manage Teams Kansas Jayhawks Kansas State Wildcats Missouri Tigers");
    Phone.highlight("Kansas State Wildcats");
    Phone.press("Remove");
    // Remove asks for confirmation, naming the highlighted team.
    Phone.waitFor("remove the 'Kansas State Wildcats'");
    Phone.press("Yes");
    Phone.waitFor("Manage Teams Kansas Jayhawks Missouri Tigers");
    Phone.press("Remove All");
    // Answering No to Remove All leaves the list as it was.
    Phone.press("No");
    Phone.waitFor("Manage Teams Kansas Jayhawks Missouri Tigers");
    Phone.press("Done");
    assertEquals("ondemand:Update?mode=manual&id=all", Phone.waitForExit());
    assertEquals("2", Phone.server().last("saveSport").get("numTeams"));
    String teams = Phone.server().subscriber("5550704").sports.get("ncaafteams");
    assertTrue(teams, teams.equals("ku,miz") || teams.equals("miz,ku"));
  }

  @Test
  public void aFailedListFetchOffersToTryAgain() throws Exception
  {
    Phone.launch("ondemand:Config?area=autoUpdate&x-pcs-subid=5550705");
    Phone.waitFor("automatically update");
    Phone.press("Cancel");
    Phone.waitForExit();
    final int[] asked = {0};
    HttpServer failing = Phone.failingServer("Team lists are unavailable.", asked);
    Phone.serverSetting("localhost", String.valueOf(failing.getAddress().getPort()));
    try
    {
      Phone.relaunch("ondemand:Config?area=sports&subarea=mlb&type=teams&x-pcs-subid=5550705");
      // The server's error message appears on the progress screen.
      Phone.waitFor(ProgressCanvas.class, "Team lists are unavailable.");
      Phone.press("OK");
      // Dismissing the error offers to fetch the list again.
      Phone.waitFor("Get Conference and Team List?");
      Phone.press("Yes");
      Phone.waitFor(ProgressCanvas.class, "Team lists are unavailable.");
      // A count of 2 means the first fetch and the retry each sent exactly one request.
      assertEquals(2, asked[0]);
      Phone.press("OK");
      // Declining the retry ends the MIDlet without an exit URI.
      Phone.press("No");
      assertEquals(null, Phone.waitForExit());
    } finally
    {
      Phone.serverSetting("localhost", String.valueOf(Phone.server.port()));
      failing.stop(0);
    }
  }
}
