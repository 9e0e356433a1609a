package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract MIDlet Class
 *
 * Base MIDlet with shared display helpers and preference storage.
 *
 * <br>
 */
public abstract class WeatherMidlet extends MIDlet {

  /**
   * Set before any static helper is called; every display shortcut goes through it.
   */
  public static WeatherMidlet instance;
  public static Displayable savedScreen = null;

  public int gpsServerAddress = -1;
  public int gpsServerPort = -1;
  public long lastSyncTime = 0;

  /**
   * Application information and saved preferences.
   */
  public String appVersion;
  public String buildNumber;
  public static Date epoch = new Date(0L);
  public String defaultPhone = "8165551212";
  public String serverToken = "";
  public String savedState = "";
  public String subscriberId = "";
  public String savedZip = "";
  public String defaultCountry = "US";
  public String subscriberMdn = "";

  /**
   * Application-wide status flags and the out-of-memory alert.
   */
  public boolean outOfMemoryShown = false;
  public boolean prefsLoaded = true;
  public boolean busy = false;
  public Alert outOfMemoryAlert;

  /**
   * Application cycle methods
   *
   * <br>
   * Pure virtual methods for eventual instance specific use
   */
  public abstract void refreshData();

  public abstract void deleteStores(boolean keepRunning);

  public abstract void showExitPrompt(String title, String message, String continueUri);

  /**************************
   * Helper functionality **
   *************************/
  /**
   * Common init application method
   *
   * Reads the application properties, creates the out-of-memory alert and
   * loads the stored preferences.
   */
  public void initAppProperties() {
    // preferences
    appVersion = this.getAppProperty("MIDlet-Version");
    // Defaults apply when the descriptor or manifest lacks the attribute.
    if (appVersion == null)
      appVersion = "1.0";
    buildNumber = this.getAppProperty("BUILDNUM");
    if (buildNumber == null)
      buildNumber = "0";
    outOfMemoryAlert = new Alert("Error",
        "Out of memory. Please reduce the number of items selected and try again.",
        null, AlertType.ERROR);
    loadPreferences();
  }

  /**
   * Common destroy application method
   */
  public void destroyApp(boolean u) {
  }

  /**
   * Common exit application method<br>
   * <br>
   * Destroy the instance and exit.
   */
  public static void exitApp() {
    // After exitApp, instance is null and the static display helpers can no longer be used.
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  /**
   * Load Preferences<br>
   *
   * <br>
   * Load the users stored preferences
   */
  public void loadPreferences()
  {
    // The record layout is one int, then serverToken, then subscriberMdn, and it must match
    // savePreferences.
    RecordStoreWriter store = new RecordStoreWriter();
    if (store.openStore("odcpref"))
    {
      try
      {
        // An EOFException keeps whatever was read before it; any other failure resets the saved
        // values.
        store.readRecord(-1);
        store.readInt(); // leading int, ignored
        serverToken = store.readNext();
        subscriberMdn = store.readNext();
      }
      catch (EOFException eof)
      {
        // eat it
      }
      catch (Exception ex)
      {
        serverToken = "";
        savedState = "";
        subscriberId = "";
        savedZip = "";
        // Don't report these
      }
      // Reached after either catch, so the store is closed even when reading fails.
      store.closeStore();
    }
   }

  /**
   * Save Preferences<br>
   * <br>
   * Save a users preference settings.
   */
  public void savePreferences() {
    RecordStoreWriter store = new RecordStoreWriter();
    store.reset(false);
    // Written only to keep the layout; loadPreferences reads and discards it.
    store.writeInt(1); // leading int
    store.writeString(serverToken);
    store.writeString(subscriberMdn);
    try {
      store.openAndWrite("odcpref", -1);
    } catch (Exception e) {
      // user just lost some data
      showError("Unable to save preferences.  Please reduce items selected.");
    }
  }

  /**
   * Pause Application Method<br>
   * <br>
   * Pause the application and save the current screen
   */
  public void pauseApp() {
    // Keeps the visible screen so the subclass can restore it on resume.
    savedScreen = currentScreen();
  }

  /**
   * Show error<br>
   * <br>
   * Show a error to the user showing the error description<br>
   * <br>
   */
  public void showError(String message) {
    if (message == null) {
      message = "Unspecified unexpected error reported.";
    }
    message = MessageForm.wrapDefault(message);
    // If wrapping leaves nothing, no alert is shown.
    if (message.length() > 0) {
      // show change in status to the user
      Alert alert = new Alert("Error", message, null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      Displayable current = currentScreen();
      if (current != null) {
        // The alert returns to the current screen when dismissed; with no current screen, the
        // alert is shown alone.
        showAlert(alert, current);
      } else {
        showScreen(alert);
      }
    }
  }

  /**
   * Shortcut to show the screen
   */
  public static void showScreen(Displayable screen) {
    Display.getDisplay(instance).setCurrent(screen);
  }

  /**
   * Shortcut to show an alert
   */
  public static void showAlert(Alert a, Displayable d) {
    Display.getDisplay(instance).setCurrent(a, d);
  }

  /**
   * Shortcut to get the current screen
   *
   * @return the current screen
   */
  public static Displayable currentScreen() {
    return Display.getDisplay(instance).getCurrent();
  }

  /**
   * Load image shortcut method
   *
   * @param name is the image file to load
   * @return the image based on its name
   */
  public static Image loadImage(String name) {
    try {
      // Names are given without extension and resolved from the jar root, so "icon" loads
      // "/icon.png". Returns null on any failure.
      return Image.createImage("/" + name + ".png");
    } catch (IOException ex) {
      // linger
    } catch (Exception e) {
      // linger
    }
    return null;
  }
}
