package com.handmark.odconfig.main;

import com.sprintpcs.util.Muglet;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import unnamed.ConfigScreen;
import unnamed.LeagueSettingsStore;
import unnamed.ManageLocationsScreen;
import unnamed.NewsCustomizeScreen;
import unnamed.ProgressCanvas;
import unnamed.RecordStoreWriter;
import unnamed.StocksScreen;
import unnamed.TeamSelectScreen;
import unnamed.TheatersScreen;
import unnamed.WeatherMidlet;

/**
 * Configuration midlet. Without a Muglet it only shows a version banner. With a Muglet, the launch
 * URI's query parameters pick the area to configure.
 */
public class ODConfigApp extends WeatherMidlet implements CommandListener
{
  /** Server URL to use for config API requests. */
  public static String serverUrl = null;

  /** Muglet instance from which to obtain URL parameters. */
  public Muglet muglet;

  /** Hashtable of URL parameters that were passed to the midlet. */
  public Hashtable params = new Hashtable();

  /** Form showing a message with an OK command. */
  public Form okForm;
  private Form exitPromptForm;
  private String exitUri;

  public boolean needsSetup = false;

  /** Version of this midlet. */
  public String bannerVersion = "unknown";

  public ODConfigApp()
  {
    // Screens reach the app through this static reference and cast it to ODConfigApp, so it must
    // be set before any screen is built.
    instance = this;
  }

  public void startApp()
  {
    // A saved screen means the midlet is resuming, so it is shown again without re-reading
    // parameters or re-checking the stores.
    if (savedScreen != null)
    {
      showScreen(savedScreen);

    } else
    {
      initAppProperties();

      // Get the version (if available).
      bannerVersion = getAppProperty("MIDlet-Version");
      // getAppProperty returns null when the attribute is absent.
      if (bannerVersion == null) bannerVersion = "unknown";

      // Throws IllegalArgumentException unless the literal is four dotted octets of 0-255.
      gpsServerAddress = parseIpAddress("203.0.113.49");

      gpsServerPort = (short)Integer.valueOf("5017").intValue();

      muglet = Muglet.getMuglet();
      if (muglet == null)
      {
        showMessage("Launch On Demand\nConfig Client v" + bannerVersion);

      } else
      {
        parseQuery(muglet.getURI());
        // Only save the subscriber id if it is actually passed.
        if (params.get("x-pcs-subid") != null)
          subscriberId = (String) params.get("x-pcs-subid");

        String url = null, port = null;
        // Each property is read in its own try. A failure reading one leaves only that value null
        // and does not skip the other.
        try
        {

          url = System.getProperty("sprint.device.settings.ondemand.url");
        } catch (Exception e)
        {
        }
        try
        {
          port = System.getProperty("sprint.device.settings.ondemand.port");
        } catch (Exception e)
        {
        }
        if (url != null && url.length() > 1)
        {
          if (!url.startsWith("http://"))
          {
            url = "http://" + url;
          }

          if (port == null || port.length() <= 0)
          {
            serverUrl = url + "/od2/";
          } else
          {
            serverUrl = url + ":" + port + "/od2/";
          }
        }
        // serverUrl is static, so a value set earlier in the same VM is kept here even when both
        // properties are missing.
        if (serverUrl == null)
        {
          showMessage("No URL Found");
          return;
        }

        // checkPreferences returns false after it has already started the getPrefs request, so the
        // subscriber check runs only when the main store existed.
        if (checkPreferences())
        {
          refreshSubscriber();
        }
      }
    }
  }

  public void refreshSubscriber()
  {

    loadPreferences();
    try
    {
      String currentMdn = com.sprintpcs.util.System.getProtectedProperty("sprint.user.mdn");

      // Clear the stored preferences if the subscriber has changed.
      if (!needsSetup && subscriberMdn != null && subscriberMdn.length() > 0 && !subscriberMdn.equalsIgnoreCase(currentMdn))
      {
        // Deleting every store without exiting makes checkPreferences see odcmain missing, which
        // sets needsSetup and requests preferences again. Their answer calls this method again,
        // which then opens the area, as on a first run.
        deleteStores(true);
        checkPreferences();
        return;
      }
      subscriberMdn = currentMdn;
      instance.savePreferences();
    } catch (Exception ex)
    {
    }
    // Cleared even when reading the subscriber property threw.
    needsSetup = false;

    dispatchArea();
  }

  private void dispatchArea()
  {
    // Parameters are empty when there was no query string or no segment held an '='.
    if (!params.isEmpty())
    {
      String area = (String) params.get("area");
      if (area == null)
      {
        showMessage("Launch On Demand\nConfig Client v" + bannerVersion);
        return;
      }

      if (area.equalsIgnoreCase("autoUpdate"))
      {
        new ConfigScreen(null, 0).refresh();
        return;
      }

      if (area.equalsIgnoreCase("sports"))
      {
        // The matching index selects the league, and an unmatched or missing subarea falls through
        // to the upgrade message.
        for (int i = 0; i < LeagueSettingsStore.leagueCodes.length; i++)
        {
          if (LeagueSettingsStore.leagueCodes[i].equalsIgnoreCase((String) params.get("subarea")))
          {
            TeamSelectScreen.show(null, i, (String) params.get("type"));
            return;
          }
        }
        showUpgradeFailed();
        return;
      }

      if (area.equalsIgnoreCase("money"))
      {
        showScreen(new StocksScreen(null));
        return;
      }

      if (area.equalsIgnoreCase("news"))
      {
        showScreen(new NewsCustomizeScreen(null));
        return;
      }

      if (area.equalsIgnoreCase("weather"))
      {
        showScreen(new ManageLocationsScreen(null));
        return;
      }
      if (area.equalsIgnoreCase("movies"))
      {
        showScreen(new TheatersScreen(null));
        return;
      }
      showUpgradeFailed();
      return;
    }
    showMessage("Launch On Demand\nConfig Client v" + appVersion);
  }

  /**
   * Splits the text after the first '?' on '&'. For example, "x?a=1&b=2" stores a→1 and b→2. Later
   * duplicates overwrite earlier ones, and values are stored without decoding. Returns false only
   * for a null URI.
   */
  private boolean parseQuery(String uri)
  {
    if (uri == null)
    {
      return false;
    }

    int indexOfQuest, indexOfAmp;

    indexOfQuest = uri.indexOf('?');
    if (indexOfQuest != -1)
    {
      indexOfAmp = uri.indexOf('&', indexOfQuest + 1);
      while (indexOfAmp != -1)
      {
        parseParam(uri.substring(indexOfQuest + 1, indexOfAmp));
        indexOfQuest = indexOfAmp;
        indexOfAmp = uri.indexOf('&', indexOfQuest + 1);
      }
      // Handle the last parameter in the query string (no trailing ampersand)
      // Also handle a query string with only one parameter
      parseParam(uri.substring(indexOfQuest + 1));
    }
    return true;
  }

  private void parseParam(String param)
  {
    int indexOfEql;
    String key, val;
    String keyValue = param;

    // Splits at the first '=', so "a=b=c" stores a→"b=c" and "k=" stores an empty value. Segments
    // without '=' are dropped.
    indexOfEql = keyValue.indexOf('=');
    if (indexOfEql != -1)
    {
      key = keyValue.substring(0, indexOfEql);
      val = keyValue.substring(indexOfEql + 1);
      params.put(key, val);
    }
  }

  public void commandAction(Command c, Displayable d)
  {
    if (d == okForm)
    {
      // During setup, OK deletes all stores and then exits to the top menu.
      if (needsSetup)
        deleteStores(false);
      else
      {
        com.sprintpcs.util.System.setExitURI("ondemand:Top");
        exitApp();
      }
    } else if (d == exitPromptForm)
    {
      // Only Continue sets an exit URI here. Cancel exits without setting one.
      if (c.getCommandType() == Command.OK)
      {
        if (exitUri == null || exitUri.length() == 0)
        {
          exitUri = "ondemand:Top";
        }
        // Set the Muglet URI to exit to.
        com.sprintpcs.util.System.setExitURI(exitUri);

      }
      exitApp();
    }
  }

  /**
   * Exit the application, optionally requesting a manual update
   * of all preferences on exit.
   */
  public void finishUpdate(boolean exit)
  {
    if (exit)
    {
      com.sprintpcs.util.System.setExitURI("ondemand:Update?mode=manual&id=all");
    }
    exitApp();
  }

  public void refreshData()
  {

  }

  public void showExitPrompt(String title, String message, String continueUri)
  {
    // continueUri becomes the exit URI when the user continues. Null or empty falls back to the top
    // menu.
    exitUri = continueUri;
    exitPromptForm = new Form(title);
    exitPromptForm.append(message);

    exitPromptForm.addCommand(new Command("Continue", Command.OK, 1));
    exitPromptForm.addCommand(new Command("Cancel", Command.CANCEL, 2));
    exitPromptForm.setCommandListener(this);
    showScreen(exitPromptForm);
  }

  /** Show a message with an OK command. */
  public void showMessage(String str)
  {
    // showOkForm replaces okForm on every call, so commandAction's identity check matches only
    // the latest form.
    showOkForm("", str);
    okForm.setTitle("");
    showScreen(okForm);
  }

  /** Show the upgrade failed message and check for an upgrade. */
  public void showUpgradeFailed()
  {
    // okForm must exist before the ProgressCanvas is built, because the canvas is handed a
    // reference to it.
    showOkForm("Information", "Unable to" + " "
               + "upgrade to new version.");
    // Perform the getUpgrade request and show the progress.
    ConfigScreen config = new ConfigScreen(null, 3);
    config.prefs.pageName = "getUpgrade";
    showScreen(new ProgressCanvas("Checking for upgrade",
                                  config.prefs.request, config, okForm));
    config.prefs.submit();
  }

  private void showOkForm(String title, String message)
  {
    okForm = new Form(title);
    okForm.append(message);
    okForm.addCommand(new Command("OK", Command.BACK, 1));
    okForm.setCommandListener(this);
  }

  /**
   * Deletes twelve stores, including odcpref, which checkPreferences never creates. With
   * keepRunning true it returns without exiting.
   */
  public void deleteStores(boolean keepRunning)
  {
    RecordStoreWriter writer = new RecordStoreWriter();
    writer.deleteStore("odcmain");
    writer.deleteStore("odcstock");
    writer.deleteStore("odcnews");
    writer.deleteStore("odcweather");
    writer.deleteStore("odctheaters");
    writer.deleteStore("odcnfl");
    writer.deleteStore("odcmlb");
    writer.deleteStore("odcnba");
    writer.deleteStore("odcnhl");
    writer.deleteStore("odcncaaf");
    writer.deleteStore("odcncaab");
    writer.deleteStore("odcpref");
    if(keepRunning) return;
    com.sprintpcs.util.System.setExitURI("ondemand:Top");
    exitApp();
  }

  public boolean checkPreferences()
  {
    RecordStoreWriter writer = new RecordStoreWriter();

    // Whether odcmain exists alone decides first-run setup. It must be tested before the creates
    // below, which would make it exist.
    if (!writer.storeExists("odcmain"))
    {
      this.needsSetup = true;
    }
    writer.createWithRecords("odcmain", 2);
    writer.createWithRecords("odcstock", 2);
    writer.createWithRecords("odcnews", 2);
    writer.createWithRecords("odcweather", 2);
    writer.createWithRecords("odctheaters", 2);
    writer.createWithRecords("odcnfl", 2);
    writer.createWithRecords("odcmlb", 2);
    writer.createWithRecords("odcnba", 2);
    writer.createWithRecords("odcnhl", 2);
    writer.createWithRecords("odcncaaf", 2);
    writer.createWithRecords("odcncaab", 2);

    if (needsSetup)
    {
      showOkForm("Error",
                 "An Error occured during initialization" + " "
                 + "Unable to retrieve preferences. Can not continue.");
      String statusMessage = "Getting Preferences";
      ConfigScreen config = new ConfigScreen(null, 1);
      config.prefs.pageName = "getPrefs";
      showScreen(new ProgressCanvas(statusMessage, config.prefs.request, config, okForm));
      config.prefs.submit();
      return false;
    }
    return true;
  }

  private int parseIpAddress(String ip)
  {
    int parsedIp = 0;
    for (int i = 0; i < 3; i++)
    {
      int dotPos = ip.indexOf('.');
      if (dotPos == -1)
      {
        throw new IllegalArgumentException("IP address format wrong");
      }
      int octet = Integer.parseInt(ip.substring(0, dotPos));
      if (octet < 0 || octet > 255)
      {
        throw new IllegalArgumentException("IP address format wrong");
      }
      // Multiplication binds tighter than <<, so the three leading octets land at bits 24, 16 and
      // 8.
      parsedIp += (octet << (3 - i) * 8);
      ip = ip.substring(dotPos + 1);
    }
    int octet = Integer.parseInt(ip);
    if (octet < 0 || octet > 255)
    {
      throw new IllegalArgumentException("IP address format wrong");
    }
    return parsedIp + octet;
  }
}
