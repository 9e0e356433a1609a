/*
 * Lets the user edit the list of weather locations and send it to a server. prefs is the store
 * numbered 2, and its entries are edited in place. Each entry is a five-slot array of city, state,
 * zip, country and a default flag held as "true" or "false". refresh() draws one row per entry in
 * order, so row i is entry i, which the remove and make-default actions rely on. Done posts the
 * whole list through a ProgressCanvas. getStatusMessage sets saveSucceeded on a good reply, and
 * the next refresh() then commits and finishes instead of redrawing.
 */
package unnamed;

import com.handmark.odconfig.main.ODConfigApp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ManageLocationsScreen extends BaseScreen implements CommandListener, StatusProvider {

    private Displayable parent;
    private NewsCategoryStore prefs;
    /**
     * Set to 1 only when getStatusMessage parses a successful save reply; refresh()
     * then commits and exits instead of redrawing the list.
     */
    private int saveSucceeded = 0;
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.BACK, 10);
    private static final Command addCommand = new Command("Add", Command.SCREEN, 3);
    private static final Command makeDefaultCommand = new Command("Make Default", Command.SCREEN, 4);
    private static final Command removeCommand = new Command("Remove", Command.SCREEN, 5);
    private static final Command removeAllCommand = new Command("Remove All", Command.SCREEN, 6);
    private BaseScreen addForm = null;
    private MessageForm confirmDialog = null;
    private boolean removeAllPending = false;

    /**
     * Done is a new OK-typed command, so it is recognised by type. Add, Make Default, Remove and
     * Remove All are the shared statics, matched by identity. The closing refresh() draws the list
     * and shows the screen.
     */
    public ManageLocationsScreen(Displayable parent) {
        super("Manage Locations");
        this.parent = parent;

        setCommandListener(this);
        addCommand(new Command("Done", Command.OK, 1));
        addCommand(cancelCommand);
        addCommand(addCommand);
        addCommand(makeDefaultCommand);
        addCommand(removeCommand);
        addCommand(removeAllCommand);

        // weather locations store
        prefs = new NewsCategoryStore(2);
        refresh();
    }

    /**
     * Three sources are told apart by identity: this list, the add-location chooser and the
     * confirm dialog. For the dialog, only an OK-typed command deletes; anything else returns to
     * the list unchanged.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            handleCommand(command);
        } else if (displayable == addForm) {
            handleAddFormCommand(command);
        } else if (displayable == confirmDialog) {
            if (command.getCommandType() == Command.OK) {
                if (removeAllPending) {
                    prefs.entries.removeAllElements();
                } else {
                    int index = selectedIndex();
                    // Removes the entry at the selected row's index, relying on rows being drawn
                    // in entry order.
                    prefs.entries.removeElementAt(index);
                }
                // Redrawing also runs ensureDefaultLocation, so if the removed entry was the
                // default, the first remaining one becomes default.
                refresh();
            }
            else {
                WeatherMidlet.showScreen(this);                
            }
        }
    }

    private void handleCommand(Command command) {
        if (command.getCommandType() == Command.OK) {
            savePrefs();
        } else if (command.getCommandType() == Command.BACK) {
            ((ODConfigApp) WeatherMidlet.instance).finishUpdate(false);

        } else if (command == addCommand) {
            showAddForm();

        } else if (command == makeDefaultCommand) {
            // Every flag is rewritten and only the selected entry is set to true, leaving exactly
            // one default. If the selected entry was already default, its name is captured and a
            // warning is shown instead of redrawing. Example: A is default and B is selected, so A
            // becomes false, B true, and B's row shows <Default>.
            if (prefs.entries.size() > 0) {
                String location = null;
                int index = selectedIndex();
                for (int i=0; i< prefs.entries.size(); i++) {
                    String[] entry = (String[])prefs.entries.elementAt(i);
                    if (entry[4].equals("true") && index == i) {
                        location = stripDefaultMarker(getItemText(index));
                    }
                    if (index == i) {
                        entry[4] = "true";
                    } else {
                        entry[4] = "false";
                    }
                }           
                if (location != null) {
                   MessageForm.showAlert(this, AlertType.WARNING, Alert.FOREVER,
                            "Manage Locations", "The selected location '" + location + "' is already your default location.");
                } else {
                    refresh();
                }
            }
        } else if (command == removeCommand) {
            if (prefs.entries.size() > 0) {
                // Remove and Remove All share confirmDialog; removeAllPending records which one
                // the dialog's OK performs. Both do nothing on an empty list.
                removeAllPending = false;
                String location = stripDefaultMarker(getItemText(selectedIndex()));
                confirmDialog = MessageForm.createConfirm(this,this, "Are you sure you want to remove the weather location '" + location +  "' from your list?");
                confirmDialog.setTitle("Remove Location");              
                WeatherMidlet.showScreen(confirmDialog);               
            }
        }
        else if (command == removeAllCommand) {
            if (prefs.entries.size() > 0) {
                removeAllPending = true;
                confirmDialog = MessageForm.createConfirm(this,this, "Are you sure you want to remove all weather locations from your list?");
                confirmDialog.setTitle("Remove Location");
                WeatherMidlet.showScreen(confirmDialog);
            }
        }
    }

    public void handleAddFormCommand(Command command) {
        // cancelCommand is BACK-typed, so it lands here; the list is redrawn and shown.
        if (command.getCommandType() == Command.BACK) {
            refresh();
            WeatherMidlet.showScreen(this);
        } else {
            // The highlighted option picks AddLocationScreen's mode number: choices 1, 2 and 3 map
            // to 4, 1 and 2. Any other index does nothing. The new screen is given this form, the
            // chooser and the shared store.
            int choice = addForm.selectedIndex();
            if (choice == 1) {
                // By current location
                new AddLocationScreen(this, addForm,prefs, 4);
            } else if (choice == 2) {
                // By zip code
                new AddLocationScreen(this, addForm, prefs, 1);
            } else if (choice == 3) {
                // By city/state
                new AddLocationScreen(this, addForm, prefs, 2);
            }
        }
    }

    /**
     * The chooser is rebuilt on every Add, and its commands come to this form's listener. Index 1
     * is preselected, which handleAddFormCommand maps to Current Location.
     */
    public void showAddForm() {
        addForm = new BaseScreen("Add Location");
        addForm.setCommandListener(this);
        addForm.setExclusive(true);
        addForm.appendLabel("Add By:", null);
        addForm.addOption("Current Location", null);
        addForm.addOption("ZIP Code", null);
        addForm.addOption("City/State", null);
        addForm.setSelected(1, true);

        addForm.addCommand(okCommand);
        addForm.addCommand(cancelCommand);
        WeatherMidlet.showScreen(addForm);
    }

    /**
     * Sends numlocations followed by five parameters per entry, numbered from 1. Example: two
     * entries give numlocations=2, then city1, state1, zip1, country1 and default1, then the same
     * five ending in 2, eleven pairs in all. The progress screen is shown before submit().
     */
    private void savePrefs() {
        prefs.pageName = "saveWeather";
        StringBuffer buf = new StringBuffer();

        // Add how many locations there are
        int size = prefs.entries.size();
        prefs.addParam("numlocations");
        prefs.addEncodedParam(String.valueOf(size));

        // Now store the info for each location
        for (int i = 0; i < size; i++) {
            // Get the array for each entry
            String[] entry = (String[]) prefs.entries.elementAt(i);

            // Write the request parameters
            prefs.addParam("city" + (i + 1));
            prefs.addEncodedParam(entry[0]);

            prefs.addParam("state" + (i + 1));
            prefs.addEncodedParam(entry[1]);



            prefs.addParam("zip" + (i + 1));
            prefs.addEncodedParam(entry[2]);

            prefs.addParam("country" + (i + 1));
            prefs.addEncodedParam(entry[3]);

            prefs.addParam("default" + (i + 1));
            prefs.addEncodedParam(entry[4]);


        }

        WeatherMidlet.showScreen(new ProgressCanvas("Saving Preferences", prefs.request, this, this));
        prefs.submit();
    }

    private void commitAndExit() {
        // Runs only after parseResult reported success. The edited entries are committed through
        // processResult, and the update ends as successful.
        prefs.processResult(false, null);
        ((ODConfigApp) WeatherMidlet.instance).finishUpdate(true);
    }

    /**
     * Makes sure there is a default location: if no entry is flagged as
     * default, the first entry becomes the default.
     */
    private void ensureDefaultLocation() {
        if (prefs.entries.size() > 0) {
            // Find if we have a default
            boolean foundDefault = false;
            for (int i = 0; i < prefs.entries.size(); i++) {
                String[] entry = (String[]) prefs.entries.elementAt(i);
                if (entry[4].equals("true")) {
                    foundDefault = true;
                    break;
                }
            }

            if (!foundDefault) {
                // make the first one default.
                String[] entry = (String[]) prefs.entries.elementAt(0);
                entry[4] = "true";
            }
        }
    }

    /**
     * Removes the suffix refresh() adds to a default row, giving the bare location text for
     * dialogs. Null or unmarked text is returned as is.
     */
    private String stripDefaultMarker(String location) {
        String defaultName = " <Default>";
        if (location != null && location.endsWith(defaultName)) {
            int defaultIndex = location.indexOf(defaultName);
            return location.substring(0, defaultIndex);
        } else {
            return location;
        }
    }

    //
    // StatusProvider implementation
    //
    public String getStatusMessage() {
        ServiceRequest svcReq = prefs.request;
        try {
            // An error answer or an exception leaves saveSucceeded at 0, so the next refresh()
            // shows the list again; an exception also replaces the message with a generic error.
            if (svcReq.parseResult())
                saveSucceeded = 1;
        } catch (Exception ex) {
            // report a generic error instead of failing
            svcReq.errorMessage = "7000: Internal Server error. Please try again.";
        }
        return svcReq.errorMessage;
    }

    public void refresh() {
        // saveSucceeded is never reset in this class, so once a save succeeds every later
        // refresh() commits and finishes again.
        if (saveSucceeded == 1) {
            commitAndExit();
        } else {
            clearItems();

            int size = prefs.entries.size();
            if (size > 0) {
                // Runs before drawing so one row carries <Default> whenever the list has entries.
                ensureDefaultLocation();

                for (int i = 0; i < size; i++) {
                    String[] entry = (String[]) prefs.entries.elementAt(i); // get the next entry
                    String defaultFlag = "";
                    if (entry[4].equals("true")) {
                        defaultFlag = " <Default>";
                    }
                    // An empty state slot shows the country in its place. Example: {Paris, "",
                    // 75001, FR, true} is shown as "Paris, FR 75001 <Default>".
                    if (entry[1].length() == 0) // no state
                    {
                        addOption(entry[0] + ", " + entry[3] + " " + entry[2] + defaultFlag, null);
                    } else {
                        addOption(entry[0] + ", " + entry[1] + " " + entry[2] + defaultFlag, null);
                    }
                }
            }

            WeatherMidlet.showScreen(this);
        }
    }
}
