package unnamed;

import com.handmark.odconfig.main.ODConfigApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import standin.ConfigServer;

/**
 * Runs ODConfigApp in MicroEmulator's headless host, as the phone would, and presses its commands
 * as the emulator does.
 */
public class Phone
{
  public static final String JAD = "target/classes/odconfig.jad";

  /** The stand-in server, started once, with the device settings pointing the MIDlet at it. */
  public static ConfigServer server;

  /** Starts the MIDlet on new, empty record stores; a null URI starts it without a Muglet. */
  public static void launch(String uri) throws Exception
  {
    launch(uri, null);
  }

  /** Launches with the stand-in answering slowly, and waits for the progress screen with this text. */
  public static ProgressCanvas launchToProgress(String uri, String progress) throws Exception
  {
    System.setProperty("standin.delay.ms", "400");
    try
    {
      launch(uri);
      return (ProgressCanvas) waitFor(ProgressCanvas.class, progress);
    } finally
    {
      System.clearProperty("standin.delay.ms");
    }
  }

  /** Starts the MIDlet again on the record stores the last launch left behind. */
  public static void relaunch(String uri) throws Exception
  {
    launch(uri, MIDletBridge.getRecordStoreManager());
  }

  /** The stand-in server, started on first use. */
  public static ConfigServer server() throws java.io.IOException
  {
    if (server == null)
    {
      server = new ConfigServer(0);
      String port = String.valueOf(server.port());
      serverSetting("localhost", port);
      System.setProperty("http.proxyHost", "localhost");
      System.setProperty("http.proxyPort", port);
      System.setProperty("sprint.device.manufacturer", "Emulator");
      System.setProperty("sprint.device.model", "MIDP2");
      System.setProperty("sprint.user.mdn", "5550001");
    }
    return server;
  }

  private static void launch(String uri, RecordStoreManager stores) throws Exception
  {
    server();
    // A phone starts each launch in a new VM: the statics the MIDlet keeps start empty again.
    WeatherMidlet.savedScreen = null;
    ODConfigApp.serverUrl = null;
    com.sprintpcs.util.System.exitURI = null;
    if (uri == null)
      System.clearProperty("sprint.muglet.uri");
    else
      System.setProperty("sprint.muglet.uri", uri);

    // Headless.main, with the record stores handed over when they are to be kept.
    Headless host = new Headless();
    Field field = Headless.class.getDeclaredField("emulator");
    field.setAccessible(true);
    Common emulator = (Common) field.get(host);
    java.util.List params = new ArrayList();
    String[] args = {"--rms", "memory", "--appclassloader", "system",
                     "com.handmark.odconfig.main.ODConfigApp", "--propertiesjad", JAD};
    for (int i = 0; i < args.length; i++)
      params.add(args[i]);
    emulator.initParams(params, new DeviceEntry("Default device", null,
        DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    if (stores != null)
      emulator.setRecordStoreManager(stores);
    emulator.initMIDlet(true);
  }

  public static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  public static Displayable current()
  {
    return display().getCurrent();
  }

  /** The title and every text the current screen shows. */
  public static String text(Displayable d)
  {
    StringBuffer out = new StringBuffer();
    if (d == null)
      return "";
    if (d.getTitle() != null)
      out.append(d.getTitle()).append('\n');
    if (d instanceof Form)
    {
      Form form = (Form) d;
      for (int i = 0; i < form.size(); i++)
      {
        Item item = form.get(i);
        if (item.getLabel() != null)
          out.append(item.getLabel()).append('\n');
        if (item instanceof StringItem)
          out.append(((StringItem) item).getText()).append('\n');
        else if (item instanceof TextField)
          out.append(((TextField) item).getString()).append('\n');
        else if (item instanceof ChoiceGroup)
          for (int j = 0; j < ((ChoiceGroup) item).size(); j++)
            out.append(((ChoiceGroup) item).getString(j)).append('\n');
      }
    } else if (d instanceof List)
    {
      for (int i = 0; i < ((List) d).size(); i++)
        out.append(((List) d).getString(i)).append('\n');
    } else if (d instanceof Alert)
    {
      out.append(((Alert) d).getString()).append('\n');
    } else if (d instanceof ProgressCanvas)
    {
      Vector lines = ((ProgressCanvas) d).lines;
      for (int i = 0; i < lines.size(); i++)
        out.append(lines.elementAt(i)).append(' ');
      out.append('\n').append(((ProgressCanvas) d).statusText).append('\n');
    } else if (d instanceof T9ListCanvas)
    {
      String[] items = ((T9ListCanvas) d).items;
      for (int i = 0; items != null && i < items.length; i++)
        out.append(items[i]).append('\n');
    }
    // Wrapped text is compared as one line.
    return out.toString().replace('\n', ' ').replaceAll(" +", " ");
  }

  /** Waits until the current screen shows the text, and returns it. */
  public static Displayable waitFor(String wanted) throws InterruptedException
  {
    String seen = "";
    for (int i = 0; i < 200; i++)
    {
      Displayable d = MIDletBridge.getMIDletAccess() == null ? null : current();
      seen = text(d);
      if (seen.indexOf(wanted) >= 0)
        return d;
      Thread.sleep(25);
    }
    throw new AssertionError("expected a screen showing \"" + wanted + "\", saw: " + seen);
  }

  /** Waits for a screen of this type whose text holds the given text. */
  public static Displayable waitFor(Class type, String wanted) throws InterruptedException
  {
    for (int i = 0; i < 200; i++)
    {
      Displayable d = waitFor(wanted);
      if (type.isInstance(d))
        return d;
      Thread.sleep(25);
    }
    throw new AssertionError("expected a " + type.getName() + " showing " + wanted + ", saw a "
        + current().getClass().getName() + ": " + text(current()));
  }

  /** Waits until the screen changes that the MIDlet has asked for so far have been made. */
  public static void settle() throws InterruptedException
  {
    final boolean[] ran = {false};
    display().getDisplay().callSerially(new Runnable()
    {
      public void run()
      {
        synchronized (ran)
        {
          ran[0] = true;
          ran.notifyAll();
        }
      }
    });
    synchronized (ran)
    {
      if (!ran[0])
        ran.wait(5000);
    }
  }

  /** Presses the current screen's command with this label, waiting for it to be shown. */
  public static void press(String label) throws InterruptedException
  {
    for (int tries = 0; tries < 200; tries++)
    {
      settle();
      Displayable d = current();
      Vector commands = display().getCurrentUI().getCommandsUI();
      for (int i = 0; i < commands.size(); i++)
      {
        Command c = ((org.microemu.device.ui.CommandUI) commands.elementAt(i)).getCommand();
        if (c.getLabel().equals(label))
        {
          display().commandAction(c, d);
          settle();
          return;
        }
      }
      Thread.sleep(25);
    }
    throw new AssertionError("no command " + label + " on " + text(current()));
  }

  /** Add, then the way to add by in the "Add By:" list. */
  public static void addBy(String by) throws InterruptedException
  {
    press("Add");
    waitFor("Add By:");
    select(by);
  }

  /** Presses keys on the current screen; digits, '*' and '#' are the keypad's own key codes. */
  public static void keys(String keys) throws InterruptedException
  {
    settle();
    for (int i = 0; i < keys.length(); i++)
      display().keyPressed(keys.charAt(i));
    settle();
  }

  /** Highlights an item of the current list, or ticks it in a multiple-choice list. */
  public static List highlight(String item) throws InterruptedException
  {
    settle();
    List list = (List) current();
    for (int i = 0; i < list.size(); i++)
    {
      if (list.getString(i).equals(item))
      {
        list.setSelectedIndex(i, true);
        return list;
      }
    }
    throw new AssertionError("no item " + item + " in " + text(list));
  }

  /** Picks an item of the current implicit list with the select key. */
  public static void select(String item) throws InterruptedException
  {
    display().commandAction(List.SELECT_COMMAND, highlight(item));
    settle();
  }

  /** Types into the current form's field with this label. */
  public static void type(String label, String value) throws InterruptedException
  {
    settle();
    Form form = (Form) current();
    for (int i = 0; i < form.size(); i++)
    {
      if (label.equals(form.get(i).getLabel()))
      {
        ((TextField) form.get(i)).setString(value);
        return;
      }
    }
    throw new AssertionError("no field " + label + " on " + text(form));
  }

  /** A record of a record store as it is stored, e.g. "Y|0|1|1|true|", or null when absent. */
  public static String record(String store, int id) throws Exception
  {
    try
    {
      javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
      String record = new String(rs.getRecord(id), "ISO-8859-1");
      rs.closeRecordStore();
      return record;
    } catch (javax.microedition.rms.RecordStoreNotFoundException e)
    {
      return null;
    }
  }

  /** The names of the record stores there are, sorted and joined by spaces. */
  public static String stores()
  {
    String[] names = javax.microedition.rms.RecordStore.listRecordStores();
    if (names == null)
      return "";
    java.util.Arrays.sort(names);
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < names.length; i++)
      out.append(i > 0 ? " " : "").append(names[i]);
    return out.toString();
  }

  /** A server that answers every request with this error; handled counts the requests. */
  public static com.sun.net.httpserver.HttpServer failingServer(final String message, final int[] handled)
      throws java.io.IOException
  {
    com.sun.net.httpserver.HttpServer failing = com.sun.net.httpserver.HttpServer.create(
        new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    failing.createContext("/", new com.sun.net.httpserver.HttpHandler()
    {
      public void handle(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException
      {
        handled[0]++;
        byte[] body = ("start~result:=error~message:=" + message).getBytes();
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      }
    });
    failing.start();
    return failing;
  }

  /** How many requests for this page the stand-in received, from this subscriber or, with null, any. */
  public static int requests(String page, String subid)
  {
    int count = 0;
    synchronized (server.requests)
    {
      for (int i = 0; i < server.requests.size(); i++)
        if (page.equals(server.requests.get(i).get("page"))
            && (subid == null || subid.equals(server.requests.get(i).get("x-pcs-subid"))))
          count++;
    }
    return count;
  }

  /** Points the device's server setting elsewhere; a null url leaves it unset. */
  public static void serverSetting(String url, String port)
  {
    if (url == null)
      System.clearProperty("sprint.device.settings.ondemand.url");
    else
      System.setProperty("sprint.device.settings.ondemand.url", url);
    System.setProperty("sprint.device.settings.ondemand.port", port);
  }

  /** Waits until the MIDlet has exited, and returns the exit URI it set. */
  public static String waitForExit() throws InterruptedException
  {
    for (int i = 0; i < 200 && WeatherMidlet.instance != null; i++)
      Thread.sleep(25);
    if (WeatherMidlet.instance != null)
      throw new AssertionError("still running, showing: " + text(current()));
    return com.sprintpcs.util.System.exitURI;
  }
}
