package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Form for searching theaters by ZIP code, by city or by device location.
 */
public class AddTheaterScreen extends MessageForm implements CommandListener,
    StatusProvider {

  /**
   * Used on the theater selection list, not on the search form.
   */
  private static final Command addTheaterCommand = new Command("Add",
      Command.OK, 1);
  private static final Command cancelCommand = new Command("Cancel",
      Command.BACK, 10);
  private static final Command stateLookupCommand = new Command("State Lookup",
      Command.SCREEN, 4);
  private TextField cityField = new TextField("City:", null,
      30, TextField.ANY);
  private TextField stateField = new TextField("State:", null, 3, TextField.ANY);
  private TextField theaterNameField = new TextField("Theater Name (Optional):", null,
      30, TextField.ANY);
  private TextField zipField = new TextField("ZIP Code:", null, 5, TextField.NUMERIC);
  private Displayable previousScreen, parentScreen;
  private NewsCategoryStore draft;
  private BaseScreen theaterSelectionList;
  // mode flags: 1 = theater list, 2 = ZIP search, 4 = city search,
  // 8 = location-based search, 0x10 = state list
  private int mode = 2;
  private Vector foundTheaters;
  private T9ListCanvas stateList;// list of state names
  private ServiceRequest stateRequest;
  private String[] stateCodes;// list of state codes
  private String[] stateNames;// list of state names
  
  public AddTheaterScreen(Displayable parentScreen, Displayable previousScreen,
      NewsCategoryStore draft, int mode) {
    super(parentScreen, "Add Theaters");
    this.parentScreen = parentScreen;
    this.previousScreen = previousScreen;
    this.mode = mode;
    this.draft = draft;

    this.setCommandListener(this);
    this.addCommand(new Command("Search", Command.OK, 1));
    this.addCommand(cancelCommand);
    if ((this.mode & 4) == 4) {
      // if a city search is specified then add the state lookup
      this.addCommand(stateLookupCommand);
    }

    // Unlike AddLocationScreen, a location search is not started here; the form shows only the
    // theater name field.
    refresh();
  }

  public void commandAction(Command c, Displayable d) {
    // Checked first, because selection-list commands share the OK and BACK types used by the form.
    if (d == theaterSelectionList) {
      handleSelection(c);
    } else if (d == stateList) {
      if (c.getCommandType() == Command.OK) {
        // assign state code to state field
        if ((mode & 0x10) == 16) {
          stateField.setString(stateCodes[stateList.selectedIndex]);
          WeatherMidlet.showScreen(this);
        }
      } else if (c.getCommandType() == Command.BACK) {
        WeatherMidlet.showScreen(this);
      }
      // Clearing the bit and the canvas lets refresh show the form again.
      mode &= ~0x10;
      stateList = null;
    } else if (c.getCommandType() == Command.OK) {
      submit();
    } else if (c.getCommandType() == Command.BACK) {
      WeatherMidlet.showScreen(previousScreen);
    } else if (c == stateLookupCommand) {
      mode |= 0x10;
      if (stateNames != null && stateCodes != null) {
        refresh();
      } else {
        stateRequest = new ServiceRequest("http://express.weather-service.example/proxy/static/states.txt");
        // show progress canvas while fetching state list
        WeatherMidlet.showScreen(new ProgressCanvas(
            "Retrieving states", stateRequest, this, this));
        // fetch and check
        String fetchText = stateRequest.fetch(" ");
        if (fetchText.length() > 0) {
          stateRequest.cancelled = true;// don't try to fetch result again
          WeatherMidlet.instance.showError(fetchText);
        }
      }
    }
  }

  public void showTheaterList()
  {
      int count = foundTheaters.size();
      // Every match was already saved, or the search returned none; the alert returns to the form.
      if (count == 0)
      {
          MessageForm.showAlert(this, AlertType.INFO, Alert.FOREVER, "Manage Theaters",
                  "All theaters found matching the search criteria are already in your theater list.");
          return;
      }

      // build the multiple-choice selection list
      theaterSelectionList = new BaseScreen("Select Theaters",List.MULTIPLE);
      theaterSelectionList.setCommandListener(this);
      for (int i = 0; i < count; ++i)
      {
          // add the description
          String[] theater = (String[])foundTheaters.elementAt(i);
          if ((mode & 8) == 8)
          {
              // Location searches show the distance, for example "Main Street Cinema (2.3 mi)".
              theaterSelectionList.addItem(theater[1]+" ("+theater[7]+" mi)", null);
          }
          else
          {
              theaterSelectionList.addItem(theater[1], null);
          }
      }

      theaterSelectionList.addCommand(addTheaterCommand);
      theaterSelectionList.addCommand(cancelCommand);
      // display the theater selection list
      WeatherMidlet.showScreen(theaterSelectionList);
  }

  // callback method for the theater selection list
  public void handleSelection(Command c) {
    // remove the theater list flag
    mode &= ~1;
    // go back to the form if command is canceling
    if (c.getCommandType() == Command.BACK) {
      WeatherMidlet.showScreen(this);
    } else {
      // add the selected items to the entries list
      boolean[] selected = new boolean[theaterSelectionList.itemCount()];
      // List positions match foundTheaters order, so index i selects foundTheaters[i].
      theaterSelectionList.fillSelection(selected);
      for (int i = 0; i < foundTheaters.size(); ++i) {
        if (selected[i]) {
          // add the corresponding theater to the set of selected items
         draft.entries.addElement(foundTheaters.elementAt(i));
            }
      }
      ((StatusProvider) parentScreen).refresh();
    }
  }

  private boolean isTheaterAlreadyAdded(String theaterId) {
    for (int i = 0; i < draft.entries.size(); ++i) {
      String[] curEntry = (String[]) draft.entries.elementAt(i);
      // Saved theaters are matched by ID alone, ignoring case.
      if (theaterId.equalsIgnoreCase(curEntry[0]))
        return true;
    }
    return false;
  }

  private void submit() {
    // get city, state and zip
    String city = cityField.getString();
    String state = stateField.getString();
    String zip = zipField.getString();
    String theaterName = theaterNameField.getString();
    draft.clearParams();

    if ((mode & 2) == 2) {
      // validate the fields
      if (zip.length() == 0) {
        // validate the fields
        MessageForm.showAlert(this, AlertType.ERROR, Alert.FOREVER,
            "Add Theaters", "ZIP Code cannot be empty");
        return;
      }

      // Set the lookup parameters we'll use to search by zipcode
      draft.addParam("zip");
      draft.addEncodedParam(zip);
      draft.addParam("theatername");
      draft.addEncodedParam(theaterName);
    } else if ((mode & 4) == 4) {
      // validate the fields
      if (city.length() == 0 || state.length() == 0) {
        // validate the fields
        MessageForm.showAlert(this, AlertType.ERROR, Alert.FOREVER,
            "Add Theaters", "City and State field cannot be empty");
        return;
      }

      // Set the lookup parameters we'll use to search by city
      draft.addParam("city");
      draft.addEncodedParam(city);
      draft.addParam("state");
      draft.addEncodedParam(state);
      draft.addParam("theatername");
      draft.addEncodedParam(theaterName);
    } else if ((mode & 8) == 8) {
      // Set the lookup parameters we'll use to search by gps position
      draft.request.locationRequest = true;
      draft.request.qosLevel = 1;
      draft.addParam("lbs");
      draft.addParam("theatername");
      draft.addEncodedParam(theaterName);
    }

    // Now that the lookup parameters have been set, we can perform
    // the search for the theater
    draft.pageName = "theaterSearch";
    // show the wait screen while theaters are requested
    WeatherMidlet.showScreen(new ProgressCanvas("Validating Theater Location",
        draft.request, this, this));
    // Returns to this form, where refresh shows the theater list if results arrived.
    draft.submit();
  }

  // handles the response of the state list or the theater search
  public String getStatusMessage() {
    ServiceRequest request = draft.request;
    try {
      // check if checking for state list
      if ((mode & 0x10) == 16) {
        try {
          if (this.stateRequest.isValidResponse()) {
            // read the record count
            int size = Integer.parseInt(this.stateRequest.readToken());
            String[] nameList = new String[size];// list of state names
            String[] codeList = new String[size];// list of state codes
            // get each record
            for (int i = 0; (i < size) && !this.stateRequest.finished; ++i) {
              // store the state code, then the name
              codeList[i] = this.stateRequest.readToken();
              nameList[i] = this.stateRequest.readToken();
            }
            if ((mode & 0x10) == 16) {
              this.stateNames = nameList;
              this.stateCodes = codeList;
            }
          }
        } catch (Exception e) {
          this.stateRequest.errorMessage = "7000: Internal Server error. Please try again.";
        }
        return this.stateRequest.errorMessage;
      }

      // parse the theater search result
      if (request.parseResult()) {
        String[] pair = request.readPair();

        int theaterCount = 0;
        // The first pair must be the theater count; otherwise the count stays 0 and no theaters
        // are read.
        if (pair[0].equals("theatercount")) {
          theaterCount = request.parseIntSafe(pair[1]);
        }
        foundTheaters = new Vector(theaterCount);

        pair = request.readPair();
        for (int i = 0; i < theaterCount && pair != null; i++) {// get each
                                                                // theater
          // get attributes from pair
          String[] theaterData = new String[8];
          int j = 0;
          // Each theater takes up to eight pairs whatever their keys, so the server must send them
          // grouped in order. Keys match by prefix.
          while (j < theaterData.length && pair != null) {
            if (pair[0].startsWith("theaterid"))
              theaterData[0] = pair[1];
            else if (pair[0].startsWith("theatername"))
              theaterData[1] = pair[1];
            else if (pair[0].startsWith("theaterphone"))
              theaterData[6] = pair[1];
            else if (pair[0].startsWith("theateraddress"))
              theaterData[2] = pair[1];
            else if (pair[0].startsWith("theatercity"))
              theaterData[3] = pair[1];
            else if (pair[0].startsWith("theaterstate"))
              theaterData[4] = pair[1];
            else if (pair[0].startsWith("theaterzip"))
              theaterData[5] = pair[1];
            else if (pair[0].startsWith("theaterphone"))
              theaterData[6] = pair[1];
            else if (pair[0].startsWith("proximity")) {
              String distString = pair[1];
              // format distance to one decimal place
              if (distString.length() > 0) {
                int index = distString.indexOf('.');
                if (index != -1) {
                  // Cuts to one decimal without rounding: "2.39" becomes "2.3"; "12" has no point
                  // and stays "12".
                  distString = distString.substring(0, index + 2);
                }
              }
              theaterData[7] = distString;
            }
            // go to next pair
            pair = request.readPair();
            ++j;
          }
          // go to next theater
          if (!isTheaterAlreadyAdded(theaterData[0])) {
              foundTheaters.addElement(theaterData);
          }
        }
                // Set even when nothing was found; showTheaterList then shows the empty-result
                // alert.
                mode |= 1;
      } else {
        MessageForm.showAlert(this, AlertType.ERROR, Alert.FOREVER,
            "Manage Theaters", request.errorMessage);
      }
    } catch (Exception e) {
      // Let's treat all exceptions as internal server errors. This includes
      // to make sure we cover null pointer exceptions and other messy ones
      request.errorMessage = "7000: Internal Server error. Please try again.";
    }
    return request.errorMessage;
  }

  // activates and sets the form data and then refreshes the screen
  public void refresh() {
      // State list, then theater list, then the search forms; the overlay bits must win over the
      // search bits.
      if ((mode & 0x10) == 16)
      {
          if (stateList == null)
              stateList = new T9ListCanvas(stateNames, false, this);
          WeatherMidlet.showScreen(stateList);
      }
      else if ((mode & 1) == 1)
      {
          showTheaterList();
      }
      else if ((mode & 8) == 8)
	   {
	      deleteAll();
              append(theaterNameField);
              WeatherMidlet.showScreen(this);
	   }
		else if ((mode & 2) == 2)
		{
			deleteAll();
			append(zipField);
                        append(theaterNameField);
			WeatherMidlet.showScreen(this);
		}
      else if ((mode & 4) == 4)
      {
          deleteAll();
          append(cityField);
          append(stateField);
          append(theaterNameField);
          WeatherMidlet.showScreen(this);
      }
      else
      {
          ((StatusProvider) parentScreen).refresh();
      }
  }
}
