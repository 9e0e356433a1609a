package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Form for adding a weather location by ZIP code, by city or by device location.
 */
public class AddLocationScreen extends MessageForm implements CommandListener, StatusProvider {

  /**
   * Back-type command, so the generic BACK branch in commandAction handles it and returns to
   * returnScreen.
   */
  private static final Command cancelCommand = new Command("Cancel",
      Command.BACK, 10);
  private static final Command addAnotherCommand = new Command("Add Another",
      Command.SCREEN, 3);
  private static final Command stateLookupCommand = new Command(
      "State Lookup", Command.SCREEN, 4);
  private static final Command countryLookupCommand = new Command(
      "Country Lookup", Command.SCREEN, 5);

  private TextField cityField = new TextField("City:", null, 30, TextField.ANY);
  private TextField stateField = new TextField("State:", null, 3, TextField.ANY);
  private TextField countryField = new TextField("Country:", null, 3, TextField.ANY);
  private TextField zipField = new TextField("ZIP Code:", null, 5, TextField.NUMERIC);
  private Displayable returnScreen, parentScreen;
  /**
   * Holds the saved entries, the lookup parameters and the request used to validate a location.
   */
  private NewsCategoryStore draft;
  // mode flags: 1 = ZIP search, 2 = city search, 4 = location-based search,
  // 8 = state list, 0x10 = country list, 0x20 = add another
  private int mode = 1;
  /**
   * Shared by the state and country lookups, so it must be dropped after each use or the other
   * lookup would show the wrong list.
   */
  private T9ListCanvas choiceList;
  /**
   * Used only for the state and country list downloads, separate from draft.request.
   */
  private ServiceRequest request;
  private String[] stateCodes;// list of state codes
  private String[] stateNames;// list of state names
  private String[] countryNames;// list of country names
  private String[] countryCodes;// list of country codes

  public AddLocationScreen(Displayable parentScreen, Displayable returnScreen,
      NewsCategoryStore draft, int mode) {
    super(parentScreen, "Add Location");
    this.parentScreen = parentScreen;
    this.returnScreen = returnScreen;
    this.mode = mode;
    this.draft = draft;

    this.setCommandListener(this);
    this.addCommand(new Command("OK", Command.OK, 1));
    this.addCommand(cancelCommand);
    this.addCommand(addAnotherCommand);
    if ((this.mode & 2) == 2) {
      // if a city search is specified then add state and country lookups
      this.addCommand(stateLookupCommand);
      this.addCommand(countryLookupCommand);
    }
    // A location search needs no typed fields, so it starts at once and the form is never filled.
    if ((this.mode & 4) == 4) {
      // Lets attempt to submit
      // AutoGPS
      submit();
    } else {
      refresh();
    }
  }

  public void commandAction(Command c, Displayable d) {
    // The form's own commands come only while no list is showing, so a list download that failed
    // or was cancelled must not leave its bit for the next validation or lookup.
    if (d == this) {
      mode &= ~0x18;
    }
    if (d == choiceList) {
      if (c.getCommandType() == Command.OK) {
        // assign state or country code to its field
        if ((mode & 8) == 8) {
          stateField.setString(stateCodes[choiceList.selectedIndex]);
          WeatherMidlet.showScreen(this);
        } else if ((mode & 0x10) == 16) {
          countryField.setString(countryCodes[choiceList.selectedIndex]);
          WeatherMidlet.showScreen(this);
        }
      } else if (c.getCommandType() == Command.BACK) {
        WeatherMidlet.showScreen(this);
      }
      // Clearing both list bits and the canvas lets the next lookup rebuild its list and lets
      // refresh fall back to the form.
      mode &= ~0x10;
      mode &= ~8;
      choiceList = null;
    } else if (c.getCommandType() == Command.OK) {
      // A plain OK must not keep the add-another bit, or a successful add would stay on this form.
      mode &= ~0x20;
      submit();
    } else if (c.getCommandType() == Command.BACK) {
      WeatherMidlet.showScreen(returnScreen);
    } else if (c == addAnotherCommand) {
      // Kept through validation so that on success mode is not reset and refresh clears the fields
      // for the next entry.
      mode |= 0x20;
      submit();
    } else if (c == stateLookupCommand) {
      mode |= 8;
      // Lists already downloaded are reused without another request.
      if (stateNames != null && stateCodes != null) {
        refresh();
      } else {
        request = new ServiceRequest("http://express.weather-service.example/proxy/static/states.txt");
        // show progress canvas while fetching state list
        WeatherMidlet.showScreen(new ProgressCanvas(
            "Retrieving states", request, this, this));
        // fetch and check
        String fetchText = request.fetch(" ");
        // A non-empty result is treated as an error message.
        if (fetchText.length() > 0) {
          request.cancelled = true;// don't try to fetch result again
                        WeatherMidlet.instance.showError(fetchText);
        }
      }
    } else if (c == countryLookupCommand) {
      mode |= 0x10;
      if (countryNames != null && countryCodes != null) {
        refresh();
      } else {
        request = new ServiceRequest("http://express.weather-service.example/proxy/static/countries.txt");
        // show progress canvas while fetching country list
        WeatherMidlet.showScreen(new ProgressCanvas("Retrieving countries",
            request, this, this));
        // fetch and check
        String fetchText = request.fetch(" ");
        if (fetchText.length() > 0) {
          request.cancelled = true;// don't try to fetch result again
                        WeatherMidlet.instance.showError(fetchText);
        }
      }
    }
  }

  /**
   * Case-insensitive match on city, state, ZIP and country (indexes 0 to 3); the selected flag at
   * index 4 is ignored.
   */
  private boolean isDuplicate(String[] entry) {
    for (int i = 0; i < draft.entries.size(); ++i) {
      String[] curEntry = (String[]) draft.entries.elementAt(i);
      if (entry[0].equalsIgnoreCase(curEntry[0])
          && entry[1].equalsIgnoreCase(curEntry[1])
          && entry[2].equalsIgnoreCase(curEntry[2])
          && entry[3].equalsIgnoreCase(curEntry[3]))
        return true;
    }
    return false;
  }

  private void submit() {
    // get city, state and zip
    String city = cityField.getString();
    String state = stateField.getString();
    String zip = zipField.getString();
    String country = countryField.getString();
    // The progress screen returns here unless this is a location search, which has no form to
    // return to.
    Displayable returnScreen = this;

    // Lets clear all params before starting with the submit
    draft.clearParams();

    if ((mode & 1) == 1) {
      if (zip.length() == 0) {
        // validate the fields
        MessageForm.showAlert(this, AlertType.ERROR, Alert.FOREVER,
            "Add Location", "ZIP Code cannot be empty");
        return;
      }

      // Set the lookup parameters we'll use to search by zipcode
      draft.addParam("zip");
      draft.addEncodedParam(zip);
      draft.addParam("country");
      draft.addEncodedParam("US"); // Currently, zip locations must be from US
    } else if ((mode & 2) == 2) {
      // State may be empty; only city and country are required.
      if (city.length() == 0 || country.length() == 0) {
        // validate the fields
        MessageForm.showAlert(this, AlertType.ERROR, Alert.FOREVER,
            "Add Location", "City and Country field cannot be empty");
        return;
      }

      // Set the lookup parameters we'll use to search by city
      draft.addParam("city");
      draft.addEncodedParam(city);
      draft.addParam("state");
      draft.addEncodedParam(state);
      draft.addParam("country");
      draft.addEncodedParam(country);
    } else if ((mode & 4) == 4) {
      // Set the lookup parameters we'll use to search by gps position
      draft.request.locationRequest = true;
      // Location searches use QoS level 0, while theater searches use level 1.
      draft.request.qosLevel = 0;
      draft.addParam("lbs");
      returnScreen = this.returnScreen;
    }

    // Now that the lookup parameters have been set, we can perform
    // the search for the location
    draft.pageName = "validateWeather";
    // show the wait screen while the location is validated
    WeatherMidlet.showScreen(new ProgressCanvas("Validating Weather Location",
        draft.request, this, returnScreen));
    // The page name and parameters must be set before this call.
    draft.submit();
  }

  // handles the response of the state/country list or the location validation
  public String getStatusMessage() {
    // Validation uses draft.request; the state and country lists use the request field instead.
    ServiceRequest request = draft.request;
    try {
      // check for state list or country list
      if (((mode & 8) == 8)
          || ((mode & 0x10) == 16)) {
        try {
          // List format: a record count, then a code token and a name token per record. If the
          // request finishes early, the remaining slots stay null.
          if (this.request.isValidResponse()) {
            // read the record count
            int size = Integer.parseInt(this.request.readToken());
            String[] nameList = new String[size];// list of names
            String[] codeList = new String[size];// list of codes
            // get each record
            for (int i = 0; (i < size) && !this.request.finished; ++i) {
              // store the code, then the name
              codeList[i] = this.request.readToken();
              nameList[i] = this.request.readToken();
            }
            if ((mode & 8) == 8) {
              this.stateNames = nameList;
              this.stateCodes = codeList;
            } else if ((mode & 0x10) == 16) {
              this.countryNames = nameList;
              this.countryCodes = codeList;
            }
          }
        } catch (Exception e) {
          // Any parse failure, including a bad count, is reported as this fixed message.
          this.request.errorMessage = "7000: Internal Server error. Please try again.";
        }
        return this.request.errorMessage;
      }

      // check result and get the response pairs from the request result
      if (request.parseResult()) {
        String[] pair = request.readPair();
        // Layout: 0 city, 1 state, 2 ZIP, 3 country, 4 selected flag. Unknown keys are skipped,
        // and a repeated key keeps its last value.
        String[] entry = new String[5];
        while (pair != null) {
          if (pair[0].equals("city")) {
            entry[0] = pair[1];
          } else if (pair[0].equals("state")) {
            entry[1] = pair[1];
          } else if (pair[0].equals("zip")) {
            entry[2] = pair[1];
          } else if (pair[0].equals("country")) {
            entry[3] = pair[1];
          }
          pair = request.readPair();
        }

        if (isDuplicate(entry)) {
          Displayable returnScreen = this;
          if ((mode & 4) == 4) {
            returnScreen = this.returnScreen;
          }
          // With city "Springfield", state "IL" and ZIP "62701" this reads "Springfield, IL
          // 62701"; with no state, the country takes its place.
          String location = "";
          // without a state, show the country instead
          if (entry[1].length() == 0)
            location = entry[0] + ", " + entry[3] + " " + entry[2];
          else
          {
            location = entry[0] + ", " + entry[1] + " " + entry[2];
          }
          MessageForm.showAlert(returnScreen, AlertType.ERROR,
              Alert.FOREVER, "Manage Locations", "The Weather location '"
                  + location + "' is already in your list.");
          // The same text becomes the status result, so the progress screen reports the duplicate
          // too.
          request.errorMessage = "The Weather location '" + location
              + "' is already in your list.";
        } else {
          // not a duplicate, so mark it unselected
          entry[4] = "false";
          // add the entry to the list
          draft.entries.addElement(entry);
          // Without add-another, mode 0 makes refresh hand control back to the parent screen.
          if ((mode & 0x20) != 32) {
            // Service goes back to the add screen if we wanted to add
            // another or returns if not
            mode = 0;
          }
        }
      } else {
        // relay the error to the user
        Displayable returnScreen = this;
        if ((mode & 4) == 4) {
          returnScreen = this.returnScreen;
        }
        MessageForm.showAlert(returnScreen, AlertType.ERROR,
            Alert.FOREVER, "Manage Locations", request.errorMessage);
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
    // List modes are checked first because they are set on top of a search bit.
    if ((mode & 8) == 8) {
      if (choiceList == null) {
        choiceList = new T9ListCanvas(stateNames,
            false, this);
      }
      WeatherMidlet.showScreen(choiceList);
    } else if ((mode & 0x10) == 16) {
      if (choiceList == null) {
        choiceList = new T9ListCanvas(countryNames,
            false, this);
      }
      WeatherMidlet.showScreen(choiceList);
    } else if ((mode & 0x20) == 32) {
      // Now that this item has been added to the list, lets clear the field and
      // set focus to make it easier to add another entry
      if ((mode & 1) == 1) {
        // Only ZIP, city and state are cleared; the country is kept for the next entry.
        zipField.delete(0, zipField.size());
        Display.getDisplay(WeatherMidlet.instance).setCurrentItem(zipField);
      } else if ((mode & 2) == 2) {
        cityField.delete(0, cityField.size());
        stateField.delete(0, stateField.size());
        Display.getDisplay(WeatherMidlet.instance).setCurrentItem(cityField);
      }
      // setCurrentItem should bring the form back, but the emulator leaves it out.
      WeatherMidlet.showScreen(this);
    } else if ((mode & 1) == 1) {
      deleteAll();
      append(zipField);
      WeatherMidlet.showScreen(this);
    } else if ((mode & 2) == 2) {
      deleteAll();
      append(cityField);
      append(stateField);
      append(countryField);
      // Each time the city form is rebuilt, the country is reset to US.
      countryField.setString("US"); // Set to make US the default
      WeatherMidlet.showScreen(this);
    } else {
      ((StatusProvider) parentScreen).refresh();
    }
  }
}
