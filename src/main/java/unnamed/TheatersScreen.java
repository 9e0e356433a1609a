/*
 * Keeps the user's saved theaters in a NewsCategoryStore, lists each one by the second field of
 * its entry, and lets the user add, remove, clear and view details. Adding is handed to
 * AddTheaterScreen, which receives this screen, the add menu and the shared store. Done sends the
 * count and the first field of each entry to the service through a ProgressCanvas.
 * getStatusMessage marks a successful reply with mode 4, and the next refresh then exits with a
 * manual update of all preferences.
 */
package unnamed;

import com.handmark.odconfig.main.ODConfigApp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Allows users to add theaters and view theater details.
 */
public class TheatersScreen extends BaseScreen implements CommandListener, StatusProvider
{
  private Displayable parent;
  private NewsCategoryStore theaterList;

  /**
   * 0 shows the list. 4 means a save succeeded, so the next refresh exits.
   */
  private int mode = 0;

  private static final Command okCommand = new Command("OK", Command.OK, 1);
  private static final Command cancelCommand = new Command("Cancel", Command.BACK, 10);
  private static final Command addCommand = new Command("Add", Command.SCREEN, 4);
  private static final Command removeCommand = new Command("Remove", Command.SCREEN, 5);
  private static final Command removeAllCommand = new Command("Remove All", Command.SCREEN, 6);
  private static final Command detailsCommand = new Command("Details", Command.SCREEN, 7);
  
  private BaseScreen addMenu = null;
  private MessageForm confirmForm = null;
  private boolean removeAllPending = false;
  /**
   * Any command raised from this form returns to the theater list.
   */
  private Form detailsForm = null;

  public TheatersScreen(Displayable parent)
  {
    super("Manage Theaters");
    
    this.parent = parent;
    setCommandListener(this);
    addCommand(new Command("Done", Command.OK, 1));
    addCommand(cancelCommand);
    addCommand(addCommand);
    addCommand(removeCommand);
    addCommand(removeAllCommand);  
    addCommand(detailsCommand);            

    // Create a list to hold the theaters.    
    theaterList = new NewsCategoryStore(4);
    
    refresh();  
  }
  
  public void commandAction(Command c, Displayable d)
  {
    // Routes commands by which displayable raised them. Each sub-screen is compared by identity
    // against the latest instance stored in its field.
    if (d == this)
      handleMainCommand(c);
    else if (d == addMenu)
      handleAddMenu(c);
    else if (d == detailsForm)
    {
      WeatherMidlet.showScreen(this);
    }
    // Remove after confirmation. The removal is canceled if the
    // user does not confirm.
    else if (d == confirmForm)
    {
      if (c.getCommandType() == Command.OK)
      {
        if (removeAllPending)
        {
          theaterList.entries.removeAllElements();
        } else
        {
          // refresh adds one row per store entry in order, so the selected row index is also the
          // store index.
          int index = getSelectedIndex();
          theaterList.entries.removeElementAt(index);
        }
        refresh();
      }
      else
      {
        WeatherMidlet.showScreen(this);
      }
    }
  }

  private void handleMainCommand(Command c)
  {
    // Changes associated with this screen have been completed.
    if (c.getCommandType() == Command.OK)
    {
        // Done is the only OK-type command here. The save leads to an exit only when the reply
        // parses successfully.
        savePreferences();
    }
    // Changes associated with this screen have been canceled.
    else if (c.getCommandType() == Command.BACK)
    {
      ((ODConfigApp)WeatherMidlet.instance).finishUpdate(false);
    }
    else if (c == addCommand)
    {
      showAddMenu();
    }
    else if (c == removeCommand)
    {
      int size = theaterList.entries.size();
      if (size > 0)
      {
        removeAllPending = false;
        // The confirmation names the theater by its row label, which is item[1] of the entry.
        String name = getItemText(getSelectedIndex());
        
        confirmForm = MessageForm.createConfirm(this, this,
                                                "Are you sure you want to remove the theater '"  +
                                                name + "' from your list?");
        confirmForm.setTitle("Remove Theater");                                                                                                
        WeatherMidlet.showScreen(confirmForm);      
      }
    }
    else if (c == removeAllCommand)
    {
      if (theaterList.entries.size() > 0)
      {
          removeAllPending = true;
          
          // Ask for confirmation.
          confirmForm = MessageForm.createConfirm(this, this,
                                                  "Are you sure you want to remove all theaters from your list?");
          confirmForm.setTitle("Remove Theater");                                                  
          WeatherMidlet.showScreen(confirmForm);      
      }
    }
    else if (c == detailsCommand || c == List.SELECT_COMMAND)
    {
      // Treating List.SELECT_COMMAND like Details lets selecting a row open its details directly.
      int index = getSelectedIndex();       
      // An empty list has no selected row.
      if (index >= 0)
        showDetails(index);
    }
  }
  
  public void handleAddMenu(Command c)
    {
      if (c.getCommandType() == Command.BACK)
      {
        mode = 0;
        refresh();
        WeatherMidlet.showScreen(this);
        
      } else
      {
        // Rows 1, 2 and 3 (current location, ZIP code, city/state) each open AddTheaterScreen with
        // a different integer. Any other index does nothing.
        int choice = addMenu.getSelectedIndex();
        
        if(choice == 1)
          new AddTheaterScreen(this, addMenu, theaterList, 8);
        else if(choice == 2)
          new AddTheaterScreen(this, addMenu, theaterList, 2);
        else if(choice == 3)
          new AddTheaterScreen(this, addMenu, theaterList, 4);
      }
    }
  
  public void showAddMenu()
  {
     addMenu = new BaseScreen("Add Theaters");
     addMenu.setCommandListener(this);
     addMenu.setSelectable(true);
     addMenu.addGroup("Add By:",null);
     addMenu.addItem("Current Location",null);
     addMenu.addItem("ZIP Code",null);
     addMenu.addItem("City/State",null);
   
    addMenu.setChoiceMode(List.EXCLUSIVE, true);
    addMenu.addCommand(okCommand);
    addMenu.addCommand(cancelCommand);
    WeatherMidlet.showScreen(addMenu);    
  }
  
   public void showDetails(int index)
    {
        // Shows fields 1 through 6 of the entry, joining fields 3, 4 and 5 on one line as "field3,
        // field4 field5". Each entry therefore needs at least seven fields.
        detailsForm = new Form("Theater Details");
        detailsForm.setCommandListener(this);
        String[] item = (String[]) theaterList.entries.elementAt(index);
        detailsForm.append(item[1]);
        detailsForm.append(item[2]);
        detailsForm.append(item[3] + ", " + item[4] + " " +  item[5]);
        detailsForm.append(item[6]);
        detailsForm.addCommand(new Command("OK", Command.BACK, 1));

        WeatherMidlet.showScreen(detailsForm);
    }
   
  /**
   * Save the user's theater list back to the service.
   */
  private void savePreferences()
  {
    // Sends numtheaters with the entry count and theaters with the first field of each entry
    // joined by commas. For example, two entries whose first fields are A and B give 2 and "A,B",
    // and an empty list sends 0 and an empty value.
    theaterList.pageName = "saveTheaters";
    int size = theaterList.entries.size();
    theaterList.addParam("numtheaters");
    theaterList.addEncodedParam(String.valueOf(size));
    theaterList.addParam("theaters");
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < size; i++)
    {
      String[] item = (String[]) theaterList.entries.elementAt(i);
      sb.append(item[0]).append(',');
    }
    if (sb.length() > 0)
    {
      sb.setLength(sb.length() - 1);
    }
    theaterList.addEncodedParam(sb.toString());

    ProgressCanvas canvas = new ProgressCanvas("Saving Preferences", theaterList.request, this, this);
    WeatherMidlet.showScreen(canvas);
    theaterList.submit();
  }

  /**
   * With any changes being saved, notify the ODC application
   * that the customizations are complete so it can exit the
   * application.
   */
  private void exitWithSave()
  {
    // finishUpdate(true) sets the exit URI to a manual update of all preferences and then exits.
    theaterList.processResult(false, null);
    ((ODConfigApp)WeatherMidlet.instance).finishUpdate(true);
  }

  /**
   * Process the results of the service request.
   */
  public String getStatusMessage()
  {
    ServiceRequest request = theaterList.request;
    try
    {
        // Only a success sets mode 4, so the next refresh exits. After an error answer or an
        // exception, mode stays as it was and the list is shown again.
        if (request.parseResult())
          mode = 4;
    }
    catch (Exception e)
    {
      request.errorMessage = "7000: Internal Server error. Please try again.";
    }    
    return request.errorMessage;
  }

  public void refresh()
  {
    // need to exit
    if(mode == 4)
    {
      exitWithSave();
      mode = 0;
    }
    else
    {
      // clear and repopulate the choices
      clearChoices();
      int size = theaterList.entries.size();
      if (size > 0)
      {
        for (int i = 0; i < size; i++)
        {
          String[] item = (String[]) theaterList.entries.elementAt(i);
          addItem(item[1], null);
        }
      }
      mode = 0;
      WeatherMidlet.showScreen(this);
    }
  }
}
