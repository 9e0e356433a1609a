/*
 * Keeps one sports league's settings in a device record store chosen by leagueIndex: the selected
 * conferences and teams, each a string array keyed by its first element, plus cached conference
 * and team lists with an expiry time. The constructor loads both records, processResult writes one
 * of them back, and addParam, addEncodedParam and submit build and send a query to a server page
 * through the inherited request. Both records begin with a true flag and an int that load reads
 * past before the counts and string arrays.
 */
package unnamed;

import com.handmark.odconfig.main.ODConfigApp;

import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LeagueSettingsStore extends SearchTask
{
  /**
   * Indexes both leagueCodes and storePaths, so it must lie in 0 to 5.
   */
  public int leagueIndex;

  public Vector conferences;
  public Vector teams;
  public Hashtable selectedConferences;
  public Hashtable selectedTeams;

  /**
   * Time in milliseconds after which load ignores the cached lists in record 2.
   */
  public long expiry;

  public static final String leagueCodes[]
    = { "nhl", "mlb", "nba", "nfl", "ncaaf", "ncaab" };
  public static final String storePaths[]
    = { "odcnhl", "odcmlb", "odcnba", "odcnfl", "odcncaaf", "odcncaab" };

  public String pageName;
  private RecordStoreWriter store;
  private StringBuffer pending = new StringBuffer();

  public LeagueSettingsStore(int leagueIndex)
  {
    super(null);
    expiry = 0;
    selectedConferences = new Hashtable();
    selectedTeams = new Hashtable();
    this.leagueIndex = leagueIndex;
    store = new RecordStoreWriter();
    load();
  }

  /**
   * Indices 4 and 5 are the ncaaf and ncaab entries of leagueCodes.
   */
  public boolean isCollegeLeague(int n)
  {
    return (n==4 || n==5);
  }

  /**
   * Appends "&name=" to the pending query, so a call to addEncodedParam must follow to supply the
   * value.
   */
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

  public void submit()
  {
    request.baseUrl = new StringBuffer()
      .append(ODConfigApp.serverUrl)
      .append(pageName)
      .toString()
      ;
    // Pending parameters move to the request and are cleared; with none pending, extraParams keeps
    // whatever the request already held.
    if(pending.length() > 0)
    {
      request.extraParams = pending.toString();
      pending.setLength(0);
    }
    String error = request.buildAndFetch();
    if(!error.equals("")) WeatherMidlet.instance.showError(error);
  }

  // Record 1 holds the settings tables, record 2 the lists while they have not expired.
  private void load()
  {
    int iterations;
    if(store.openStore(storePaths[leagueIndex]))
    {
      try
      {
        store.readRecord(1);
        // A record is read only when it is not empty and its flag is true, and the int after the
        // flag is read and discarded.
        if(!store.finished && store.readBoolean())
        {
          store.readInt();
          iterations = store.readInt();
          selectedConferences = new Hashtable(iterations);
          while(iterations-- > 0)
          {
            String[] entry = readStrings(store);
            // Keyed by the first string, so a later entry with the same first string replaces an
            // earlier one.
            selectedConferences.put(entry[0], entry);
          }

          iterations = store.readInt();
          selectedTeams = new Hashtable(iterations);
          while(iterations-- > 0)
          {
            String[] entry = readStrings(store);
            selectedTeams.put(entry[0], entry);
          }
        }

        store.readRecord(2);
        if(!store.finished && store.readBoolean())
        {
          store.readInt();
          expiry = store.readLong();
          // Expired or missing lists leave conferences and teams null.
          if(expiry > System.currentTimeMillis())
          {
            iterations = store.readInt();
            conferences = new Vector(iterations);
            while(iterations-- > 0)
            {
              conferences.addElement(readStrings(store));
            }

            iterations = store.readInt();
            teams = new Vector(iterations);
            while(iterations-- > 0)
            {
              teams.addElement(readStrings(store));
            }
          }
        }
      }
      catch(Exception ex) { }
      // Any read failure is swallowed, keeping whatever was loaded before it, and the store is
      // still closed.
      store.closeStore();
    }
  }

  public String processResult(boolean savePrefsOnly, ProgressCanvas pr)
  {
    Enumeration elements;
    store.reset(false);

    try
    {
      if(pr != null) pr.beginSave();

      store.writeBoolean(true);
      store.writeInt(0);

      // savePrefsOnly false writes the selection tables to record 1; true writes expiry and the
      // cached lists to record 2.
      if(!savePrefsOnly)
      {
        store.writeInt(selectedConferences.size());
        elements = selectedConferences.elements();
        while(elements.hasMoreElements())
        {
          writeStrings((String[])elements.nextElement(), store);
        }

        store.writeInt(selectedTeams.size());
        elements = selectedTeams.elements();
        while(elements.hasMoreElements())
        {
          writeStrings((String[])elements.nextElement(), store);
        }

        store.openAndWrite(storePaths[leagueIndex], 1);
      }
      else
      {
        store.writeLong(expiry);

        // A null list is stored as count 0, which load reads back as an empty list.
        if(conferences == null)
        {
          store.writeInt(0);
        }
        else
        {
          store.writeInt(conferences.size());
          elements = conferences.elements();
          while(elements.hasMoreElements())
          {
            writeStrings((String[])elements.nextElement(), store);
          }
        }

        if(teams == null)
        {
          store.writeInt(0);
        }
        else
        {
          store.writeInt(teams.size());
          elements = teams.elements();
          while(elements.hasMoreElements())
          {
            writeStrings((String[])elements.nextElement(), store);
          }
        }

        store.openAndWrite(storePaths[leagueIndex], 2);
      }
    }
    catch(Exception ex)
    {
      // Any exception while writing returns this message in place of the store's errorMessage.
      return "Storage limit reached. Choose 'OK' to delete existing stored data. "
        + " Choose 'Cancel' to view the new data; previously saved data will not "
        + "be deleted. User defined settings will be retained in either case.";
    }
    return store.errorMessage;
  }

  /**
   * Reads a length prefix and then that many tokens, the layout writeStrings produces.
   */
  private String[] readStrings(RecordStoreWriter store) throws EOFException
  {
    int len = store.readInt();
    String[] tmp = new String[len];
    for(int i=0; i<len; i++)
    {
      tmp[i] = store.readNext();
    }
    return tmp;
  }

  private void writeStrings(String[] strings, RecordStoreWriter store)
  {
    store.writeInt(strings.length);
    for(int i=0; i<strings.length; i++)
    {
      store.writeString(strings[i]);
    }
  }
}
