/*
 * Asks whether data should update automatically, posts the answer to a server, and can also unpack
 * a server reply carrying a token and saved preferences for auto-update, stocks, weather, news,
 * movies and sports into their stores. The state field drives everything. refresh() in state 0
 * builds the Yes/No choice and shows the form. Done runs saveAutoUpdate, which moves to state 2,
 * queues the request, shows a ProgressCanvas bound to the request and to this object, and submits.
 * getStatusMessage unpacks preference sections only in state 1. When refresh() later runs in state
 * 2, it commits prefs and either shows the Net Guard reminder or exits with the chosen setting.
 */
package unnamed;

import com.handmark.odconfig.main.ODConfigApp;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ConfigScreen extends MessageForm implements CommandListener, StatusProvider {
    public NewsCategoryStore prefs;
    public ChoiceGroup autoUpdateChoice;
    private Displayable parentScreen;
    // what state we are in: 0 = show auto-update choice, 1 = load preferences from the server,
    // 2 = save values, 3 = show version
    private int state;
    // dialog reminding the user to turn off Net Guard
    private MessageForm netGuardDialog;

    /**
     * Stores only the parent and the starting state and wires the Done (OK) and Cancel (BACK)
     * commands; nothing is drawn until refresh() runs. prefs is the store numbered 0, whose first
     * entry's slot 0 holds the auto-update flag as text.
     */
    public ConfigScreen(Displayable parent, int initialState) {
        super("Configure");

        parentScreen = parent;
        state = initialState;
        addCommand(new Command("Done", Command.OK, 1));
        addCommand(new Command("Cancel", Command.BACK, 2));
        setCommandListener(this);

        // auto-update store
        prefs = new NewsCategoryStore(0);
    }

    /**
     * Commands on this form are told apart by type, not identity: OK saves, and BACK ends the
     * update unsaved. Any other source takes the exit path. That includes the Net Guard dialog,
     * whose listener is this form, and refresh()'s direct call with two nulls.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == this) {
            if (command.getCommandType() == Command.OK) {
                saveAutoUpdate();
            } else if (command.getCommandType() == Command.BACK) {
                ((ODConfigApp) WeatherMidlet.instance).finishUpdate(false);
            }
        }
        else {
            // The exit path never reads command, so the null call from refresh() works here. The
            // stored flag is compared without case, so "TRUE" also enables; it is handed to the
            // platform as an exit URI before the MIDlet quits.
            if (((String[]) prefs.entries.elementAt(0))[0].equalsIgnoreCase("true")) {
                com.sprintpcs.util.System.setExitURI("ondemand:AutoUpdate?enable=true");
            } else {
                com.sprintpcs.util.System.setExitURI("ondemand:AutoUpdate?enable=false");
            }
            WeatherMidlet.exitApp();
        }
    }

    /**
     * Index 0 is Yes, so it is stored as "true" and No as "false". Moving to state 2 here means
     * getStatusMessage will not unpack the reply as preferences, and refresh() will take the
     * commit path.
     */
    private void saveAutoUpdate() {
        String[] values = (String[]) prefs.entries.elementAt(0);
        values[0] = (autoUpdateChoice.getSelectedIndex() == 0) ? "true" : "false";
        state = 2;
        // Each request value is added as a name parameter followed by its encoded value, on the
        // saveConfigPrefs page.
        prefs.pageName = "saveConfigPrefs";
        prefs.addParam("autoUpdateOn");
        prefs.addEncodedParam(values[0]);
        // The progress screen is put up before submit() and receives this object, which supplies
        // getStatusMessage for the reply.
        WeatherMidlet.showScreen(new ProgressCanvas("Saving Preferences", prefs.request, this, this));
        prefs.submit();
    }

    //
    // StatusProvider implementation
    //
    public String getStatusMessage() {
        // Returns the request's error text, which is whatever parseResult left in it unless the
        // catch replaces it. Only a successful parse in state 1 walks the reply. The loop reads
        // key/value pairs until readPair returns null, and each section key below reads a fixed
        // number of further pairs itself. That count must match the reply's layout, or later keys
        // are read as the wrong ones.
        ServiceRequest svcReq = prefs.request;
        try {
            if (svcReq.parseResult() && state == 1) {
                String[] response = svcReq.readPair();
                while (response != null) {
                    if (response[0].equals("token")) {
                        // A token pair is kept on the MIDlet and persisted straight away.
                        WeatherMidlet.instance.serverToken = response[1];
                        WeatherMidlet.instance.savePreferences();
                    } else if (response[0].equals("startGeneralPrefs")) {
                        // there should only be one entry here...
                        response = svcReq.readPair();
                        // A lone autoUpdateOn pair fills a fresh store numbered 0, separate from
                        // prefs, and commits it. Any other key in this position is dropped, and
                        // the outer loop never sees it.
                        if (response[0].equals("autoUpdateOn")) {
                            NewsCategoryStore autoUpdate = new NewsCategoryStore(0);
                            String[] values = (String[]) autoUpdate.entries.elementAt(0);
                            values[0] = response[1];
                            autoUpdate.processResult(false, null);
                        }
                    } else if (response[0].equals("startStockPrefs")) {
                        // the server gives us the number of stocks first,
                        // then a CSV line of symbols
                        int numSymbols = 0;
                        // Exactly two pairs are read, and numSymbols must come first. If symbols
                        // arrives while the count is still 0, break ends the section and the next
                        // pair falls to the outer loop. Example: numSymbols=3 then symbols=A,B,C
                        // would append three two-slot entries, with slot 1 null, if splitFields
                        // returns three fields.
                        for (int i=0;i<2;i++) {
                            response = svcReq.readPair();
                            if (response[0].equals("numSymbols")) {
                                // server gave us the number of symbols we need to parse out...
                                numSymbols = svcReq.parseIntSafe(response[1]);
                            } else if (response[0].equals("symbols")) {
                                // parse the CSV line
                                if (numSymbols == 0)
                                    break;
                                String[] symbols = svcReq.splitFields(response[1],numSymbols);
                                // lets load up the stock prefs store with the response
                                NewsCategoryStore stockStore = new NewsCategoryStore(3);
                                for (int j=0;j<symbols.length;j++) {
                                    String[] stock = new String[2];
                                    stock[0] = symbols[j];
                                    stockStore.entries.addElement(stock);
                                }
                                // New entries are appended after whatever the freshly built store
                                // already holds, then the store is committed.
                                stockStore.processResult(false, null);
                            }
                        }

                    } else if (response[0].equals("startWeatherPrefs")) {
                        // there should only be one entry here...
                        response = svcReq.readPair();
                        // numweather=N is followed by N groups of five pairs, each key matched by
                        // prefix, so city1 and city2 both land in slot 0 and order within a group
                        // is free. Example: numweather=2 reads ten pairs into two 5-slot entries
                        // of city, state, zip, country and default flag. A key matching no prefix
                        // still uses one of the five reads and leaves its slot null.
                        if (response[0].equals("numweather")) {
                            String numWeatherStr = response[1];
                            int numWeather = svcReq.parseIntSafe(numWeatherStr);

                            NewsCategoryStore weatherStore = new NewsCategoryStore(2);
                            for (int i=0; i< numWeather; i++) {
                                // read the next 5 pairs for this location
                                String[] weather = new String[5];
                                for (int j=0; j< weather.length; j++) {
                                    String[] locationKeyValue = svcReq.readPair();
                                    if (locationKeyValue[0].startsWith("city")) {
                                        weather[0] = locationKeyValue[1];
                                    } else if (locationKeyValue[0].startsWith("state")) {
                                        weather[1] = locationKeyValue[1];
                                    } else if (locationKeyValue[0].startsWith("zip")) {
                                        weather[2] = locationKeyValue[1];
                                    } else if (locationKeyValue[0].startsWith("country")) {
                                        weather[3] = locationKeyValue[1];
                                    } else if (locationKeyValue[0].startsWith("defaultflag")) {
                                        weather[4] = locationKeyValue[1];
                                    }
                                }
                                weatherStore.entries.addElement(weather);
                            }
                            // The weather store is committed even when the loop appended nothing.
                            weatherStore.processResult(false, null);
                        }
                    } else if (response[0].equals("startNewsPrefs")) {
                        // there should only be one entry here...
                        response = svcReq.readPair();
                        if (response[0].equals("catcodes")) {
                            // The code line is split with a count of -1, as loadTeamSelection does
                            // for team lists. A null result leaves the news store unbuilt and
                            // uncommitted.
                            String[] newsCodes = svcReq.splitFields(response[1],-1);
                            if (newsCodes != null) {
                                NewsCategoryStore newsStore = new NewsCategoryStore(1);

                                // now lets compare the codes with what were pulled down, and mark the correct ones...
                                int entries = newsStore.entries.size();
                                // Codes sent by the server set slot 2 to "1" on the matching
                                // category. Categories not listed are cleared to "0", and codes
                                // with no match are ignored.
                                for (int j=0;j< entries;j++) {
                                    ((String[]) newsStore.entries.elementAt(j))[2] = "0";
                                }
                                for (int i=0;i<newsCodes.length;i++) {
                                    for (int j=0;j< entries;j++) {
                                        String[] newsEntry = (String[]) newsStore.entries.elementAt(j);
                                        // compareTo equal to 0 is an exact match on slot 1. break
                                        // stops at the first match, so if two entries share a
                                        // code, only the first is flagged.
                                        if (newsEntry[1].compareTo(newsCodes[i]) == 0) {
                                            newsEntry[2] = "1";
                                            break;
                                        }
                                    }
                                }
                                newsStore.processResult(false, null);
                            }
                        }
                    } else if (response[0].equalsIgnoreCase("startMoviePrefs")) {
                        // there should only be one entry here...
                        response = svcReq.readPair();
                        // The section key above is matched ignoring case, unlike the others. Each
                        // theater reads seven prefix-matched pairs into an eight-slot array, so
                        // slot 7 is always null. Example: numtheaters=3 reads 21 pairs.
                        if (response[0].equals("numtheaters")) {
                            String numTheaterStr = response[1];
                            int numTheaters = svcReq.parseIntSafe(numTheaterStr);

                            NewsCategoryStore theaterStore = new NewsCategoryStore(4);
                            for (int i=0; i< numTheaters; i++) {
                                // read the next 7 pairs for this theater
                                String[] theater = new String[8];
                                for (int j=0; j<7; j++) {

                                    String[] locationKeyValue = svcReq.readPair();
                                    if (locationKeyValue[0].startsWith("theaterID")) {
                                        theater[0] = locationKeyValue[1];
                                    } else if (locationKeyValue[0].startsWith("theaterName")) {
                                        theater[1] = locationKeyValue[1];
                                    } else if (locationKeyValue[0].startsWith("theateraddress")) {
                                        theater[2] = locationKeyValue[1];
                                    } else if (locationKeyValue[0].startsWith("theatercity")) {
                                        theater[3] = locationKeyValue[1];
                                    } else if (locationKeyValue[0].startsWith("theaterstate")) {
                                        theater[4] = locationKeyValue[1];
                                    } else if (locationKeyValue[0].startsWith("theaterzip")) {
                                        theater[5] = locationKeyValue[1];
                                    } else if (locationKeyValue[0].startsWith("theaterphone")) {
                                        theater[6] = locationKeyValue[1];
                                    }
                                }
                                theaterStore.entries.addElement(theater);
                            }
                            theaterStore.processResult(false, null);
                        }
                    } else if (response[0].equals("startSportPrefs")) {
                        // Exactly twelve pairs follow: a team list and a conference list for each
                        // of six leagues. Each key maps to a fixed league number: nhl 0, mlb 1,
                        // nba 2, nfl 3, ncaaf 4, ncaab 5. An unknown key still uses up one of the
                        // twelve reads.
                        for (int i=0; i< 12;i++) {
                            response = svcReq.readPair();
                            if (response[0].equals("nflteams")) {
                                loadTeamSelection(3, response[1], true);
                            } else if (response[0].equals("mlbteams")) {
                                loadTeamSelection(1, response[1], true);
                            } else if (response[0].equals("nhlteams")) {
                                loadTeamSelection(0, response[1], true);
                            } else if (response[0].equals("nbateams")) {
                                loadTeamSelection(2, response[1], true);
                            } else if (response[0].equals("ncaabteams")) {
                                loadTeamSelection(5, response[1], true);
                            } else if (response[0].equals("ncaafteams")) {
                                loadTeamSelection(4, response[1], true);
                            } else if (response[0].equals("nflconfs")) {
                                loadTeamSelection(3, response[1], false);
                            } else if (response[0].equals("mlbconfs")) {
                                loadTeamSelection(1, response[1], false);
                            } else if (response[0].equals("nhlconfs")) {
                                loadTeamSelection(0, response[1], false);
                            } else if (response[0].equals("nbaconfs")) {
                                loadTeamSelection(2, response[1], false);
                            } else if (response[0].equals("ncaabconfs")) {
                                loadTeamSelection(5, response[1], false);
                            } else if (response[0].equals("ncaafconfs")) {
                                loadTeamSelection(4, response[1], false);
                            }

                        }

                    }
                    // Advances after every branch, so keys no branch knows are skipped.
                    response = svcReq.readPair();
                }

            }

        } catch (Exception ex) {
            // report a generic error instead of failing
            svcReq.errorMessage = "7000: Internal Server error. Please try again.";
        }

        // Any exception during the walk, such as indexing a pair after the reply ran out, replaces
        // the message with the generic error. Sections handled before the exception have already
        // been passed to processResult.
        return svcReq.errorMessage;
    }

    /**
     * Writes one league's list into its store. Teams go to selectedTeams as 3-slot arrays and
     * conferences to selectedConferences as 2-slot arrays, keyed by name, so a repeated name keeps
     * one entry. Slot 1 is "", and slot 2 of a team stays null. Nothing is saved when the split
     * returns null.
     */
    private void loadTeamSelection(int leagueType, String teamStr, boolean isTeam) {
        // A fresh LeagueSettingsStore is built for the league type on each call, and its request
        // is only used to split the list. A teams call and a conferences call for the same league
        // therefore commit separate stores.
        LeagueSettingsStore leagueStore = new LeagueSettingsStore(leagueType);
        String[] teamArray = leagueStore.request.splitFields(teamStr, -1);
        if (teamArray != null) {
            for (int i=0; i< teamArray.length;i++) {
                String[] team;
                if (isTeam) {
                    team = new String[3];
                } else {
                    team = new String[2];
                }
                team[0] = teamArray[i];
                team[1] = "";

                if (isTeam) {
                    leagueStore.selectedTeams.put(teamArray[i],team);
                } else {
                    leagueStore.selectedConferences.put(teamArray[i],team);
                }
            }
            leagueStore.processResult(false,null);
        }
    }

    /**
     * Acts on state: 0 builds and shows the Yes/No form, and 2 commits the sent value and then
     * reminds or exits. 3 shows the version. Any other value, including 1, asks the app to refresh
     * the subscriber.
     */
    public void refresh() {
        if (state == 0) {
            // need to wrap my message manually...
            autoUpdateChoice = new ChoiceGroup(wrapWithMargin("Would you like On Demand to automatically update your data?", 0), Choice.EXCLUSIVE);
            autoUpdateChoice.append("Yes", null);
            autoUpdateChoice.append("No", null);
            // The stored flag, compared without case, picks the preselected option; any value
            // other than true preselects No.
            if (((String[]) prefs.entries.elementAt(0))[0].equalsIgnoreCase("true")) {
                autoUpdateChoice.setSelectedIndex(0, true);
            } else {
                autoUpdateChoice.setSelectedIndex(1, true);
            }
            append(autoUpdateChoice);

            WeatherMidlet.showScreen(this);
        } else if (state == 2) {
            // Commits prefs, whose flag saveAutoUpdate already set, before reading it back to
            // choose the next screen.
            prefs.processResult(false, null);
            // and now send a message reminding people to turn off netguard...
            if (((String[]) prefs.entries.elementAt(0))[0].equalsIgnoreCase("true")) {
                // The reminder's only command is OK with this form as listener. Pressing it
                // reaches commandAction with the dialog as source, which takes the exit path.
                netGuardDialog = new MessageForm(this,"On Demand"); 
                netGuardDialog.commands = new Command[] { new Command("OK", Command.OK, 1) };
                netGuardDialog.listener = this;
                netGuardDialog.body = "To ensure the best experience with automatic updates, please set the Net Guard setting to [Off]. You can accomplish this by exiting On Demand, go to [Settings\\Power Vision\\Net Guard] and be sure the Net Guard setting is set to 'Off'.";
                netGuardDialog.layout();
                
                WeatherMidlet.showScreen(netGuardDialog);                                
            }
            else {
                // With updates off no reminder is shown and the exit path runs at once; the null
                // source is what sends commandAction there.
                this.commandAction(null,null);
            }
        } else if (state == 3) {
            // Display a version dialog.
            ((ODConfigApp) WeatherMidlet.instance).showMessage("Launch On Demand\nConfig Client v" + ((ODConfigApp) WeatherMidlet.instance).bannerVersion);
        } else {
            ((ODConfigApp) WeatherMidlet.instance).refreshSubscriber();
        }
    }
}
