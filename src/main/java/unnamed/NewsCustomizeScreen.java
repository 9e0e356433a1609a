/*
 * Shows the stored news categories as a multiple-choice list under a header, where each entry's
 * third field sets its initial check. Done copies the checks back into the entries and sends the
 * checked category codes to the saveNews page while a progress screen runs; the next refresh then
 * writes the entries to storage and finishes the update. Cancel finishes without saving, and Clear
 * All only unchecks items.
 */
package unnamed;

import com.handmark.odconfig.main.ODConfigApp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class NewsCustomizeScreen extends BaseScreen
  implements CommandListener, StatusProvider
{
  private static final Command clearAllCommand = new Command("Clear All", Command.SCREEN, 3);
  private Displayable parent;
  private NewsCategoryStore news;
  // 1 once the preferences have been sent to the server
  private int state = 0;

  public NewsCustomizeScreen(Displayable parent)
  {
    super("Customize News", List.MULTIPLE);
    this.parent = parent;
    this.setCommandListener(this);

    addCommand(new Command("Done", Command.OK, 1));
    addCommand(new Command("Cancel", Command.BACK, 10));
    addCommand(clearAllCommand);

    news = new NewsCategoryStore(1);
    refresh();
  }

  public void commandAction(Command c, Displayable d)
  {
    if(c.getCommandType() == Command.OK)
    {
      // Item 0 is the header, so item i belongs to entry i-1.
      int cnt = getItemCount();
      for(int i=1; i<cnt; i++)
      {
        String[] entry = (String[])news.entries.elementAt(i-1);
        if(isSelected(i))
        {
          entry[2] = "1";
        }
        else
        {
          entry[2] = "0";
        }
      }
      saveCategories();
    }
    else if(c.getCommandType() == Command.BACK)
    {
      ((ODConfigApp)WeatherMidlet.instance).finishUpdate(false);
    }
    else if(c == clearAllCommand)
    {
      // Reached only for Clear All, whose SCREEN type matches neither OK nor BACK; entries keep
      // their flags until Done.
      int cnt = getItemCount();
      for(int i=1; i<cnt; i++)
      {
        setSelected(i, false);
      }
    }
  }

  private void saveCategories()
  {
    // state is set before sending, so the next refresh takes the save-and-close path.
    state = 1;
    news.pageName = "saveNews";
    news.addParam("categories");
    StringBuffer categories = new StringBuffer();
    for(int i=0; i<news.entries.size(); i++)
    {
      String[] entry = (String[])news.entries.elementAt(i);
      if(entry[2].equals("1"))
      {
        categories.append(entry[1]).append(',');
      }
    }
    // Drops the trailing comma, so checking top and science gives "top,science"; with nothing
    // checked, an empty value is sent.
    if(categories.length() > 0) categories.setLength(categories.length()-1);
    news.addEncodedParam(categories.toString());
    WeatherMidlet.showScreen(new ProgressCanvas("Saving Preferences", news.request, this, this));
    news.submit();
  }

  private void applyAndClose()
  {
    // The status string returned by processResult is not checked.
    news.processResult(false, null);
    ((ODConfigApp)WeatherMidlet.instance).finishUpdate(true);
  }

  public String getStatusMessage()
  {
    ServiceRequest request = news.request;
    try
    {
      // Any parse failure is reported as the generic server error.
      request.parseResult();
    }
    catch(Exception ex)
    {
      request.errorMessage = "7000: Internal Server error. Please try again.";
    }
    return request.errorMessage;
  }

  public void refresh()
  {
    if(state == 1)
    {
      applyAndClose();
    }
    else
    {
      clearItems();
      int mapLength = news.entries.size();
      if(mapLength > 0)
      {
        addHeader("Select Categories");
        for(int i=0; i<mapLength; i++)
        {
          String[] entry = (String[])news.entries.elementAt(i);
          addItem(entry[0], null);
          if(entry[2].equals("1")) setSelected(i+1, true);
        }
      }
    }
  }
}
