/*
 * Keeps one page's list of string-array entries in a device record store chosen by index, loading
 * it on construction and writing it back through processResult. The record holds a true flag, an
 * int that load skips, a count, and then length-prefixed string arrays. When loading leaves the
 * list empty, index 1 gets a fixed set of news categories and index 0 a single entry. Query
 * parameters collect in pending until submit sends them to the server page named by pageName.
 */
package unnamed;

import com.handmark.odconfig.main.ODConfigApp;

import java.io.EOFException;
import java.util.Enumeration;
import java.util.Vector;

public class NewsCategoryStore extends SearchTask
{
  /**
   * Indexes pageKeys, so it must lie in 0 to 4.
   */
  private int index;
  public Vector entries;
  public String pageName;

  private static final String[] pageKeys = {"odcmain", "odcnews", "odcweather", "odcstock", "odctheaters"};

  private RecordStoreWriter store;
  private StringBuffer pending = new StringBuffer();

  public NewsCategoryStore(int index)
  {
    super(null);
    entries = new Vector();
    this.index = index;
    store = new RecordStoreWriter();
    load();
  }

  public void submit()
  {
    request.baseUrl = new StringBuffer()
      .append(ODConfigApp.serverUrl)
      .append(pageName)
      .toString()
      ;
    if(pending.length() > 0)
    {
      request.extraParams = pending.toString();
      pending.setLength(0);
    }
    String error = request.buildAndFetch();
    if(!error.equals("")) WeatherMidlet.instance.showError(error);
  }

  public void addParam(String name)
  {
    pending
      .append('&')
      .append(name)
      .append('=')
      ;
  }

  public void addEncodedParam(String value)
  {
    pending.append(request.urlEncode(value));
  }

  /**
   * Discards query parameters that have not been submitted yet.
   */
  public void clearParams()
  {
    pending.setLength(0);
  }

  // Loads stored entries, falling back to defaults when nothing was stored.
  private void load()
  {
    int iterations;
    if(store.openStore(pageKeys[index]))
    {
      try
      {
        store.readRecord(1);
        if(!store.finished && store.readBoolean())
        {
          store.readInt();
          iterations = store.readInt();
          entries = new Vector(iterations);
          while(iterations-- > 0)
          {
            entries.addElement(readEntry(store));
          }
        }
      }
      catch(Exception ex) { }
      store.closeStore();
    }
    // Applies whenever the stored record is missing or yields no entries; each news entry holds a
    // label, a category code and a selected flag of "0".
    if(index==1 && entries.isEmpty())
    {
      entries.addElement(new String[] { "Top Stories", "top", "0" });
      entries.addElement(new String[] { "USA News", "us", "0" });
      entries.addElement(new String[] { "World News", "intl", "0" });
      entries.addElement(new String[] { "Politics", "politics", "0" });
      entries.addElement(new String[] { "ShowBiz", "entertainment", "0" });
      entries.addElement(new String[] { "Health & Wellness", "health", "0" });
      entries.addElement(new String[] { "Features", "features", "0" });
      entries.addElement(new String[] { "Science", "science", "0" });
      entries.addElement(new String[] { "Strange News", "strange", "0" });
      entries.addElement(new String[] { "Technology", "technology", "0" });
    }
    else if(index == 0 && entries.isEmpty())
    {
      entries.addElement(new String[] { "1" });
    }
  }

  public String processResult(boolean savePrefsOnly, ProgressCanvas pr)
  {
    Enumeration elements;
    store.reset(false);

    try
    {
      if(pr != null) pr.beginSave();

      // With savePrefsOnly true nothing is written, and the store's errorMessage after reset is
      // returned.
      if(!savePrefsOnly)
      {
        store.writeBoolean(true);
        store.writeInt(0);

        store.writeInt(entries.size());
        elements = entries.elements();
        while(elements.hasMoreElements())
        {
          writeEntry((String[])elements.nextElement(), store);
        }

        store.openAndWrite(pageKeys[index], 1);
      }
    }
    catch(Exception ex)
    {
      // Any exception while writing replaces the store's errorMessage with this message.
      return "Storage limit reached. Choose 'OK' to delete existing stored data. "
        + " Choose 'Cancel' to view the new data; previously saved data will not "
        + "be deleted. User defined settings will be retained in either case.";
    }
    return store.errorMessage;
  }

  /**
   * Reads a length prefix and then that many tokens, the layout writeEntry produces.
   */
  private String[] readEntry(RecordStoreWriter store) throws EOFException
  {
    int len = store.readInt();
    String[] tmp = new String[len];
    for(int i=0; i<len; i++)
    {
      tmp[i] = store.readNext();
    }
    return tmp;
  }

  private void writeEntry(String[] strings, RecordStoreWriter store)
  {
    store.writeInt(strings.length);
    for(int i=0; i<strings.length; i++)
    {
      store.writeString(strings[i]);
    }
  }
}
