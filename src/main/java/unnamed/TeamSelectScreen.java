/*
 * Lets the user pick teams and conferences or divisions for one league on a list screen, then
 * sends the picks to a server. show chooses a mode and calls fetchData, which either reuses the
 * team and conference lists already held in the LeagueSettingsStore or requests them while in mode
 * 5. getStatusMessage parses the reply, or marks a finished save by moving to mode 6, and refresh
 * fills the list from the cached rows and checks the selected IDs. commandAction turns the checks
 * back into the session's selection tables, and saveSelections sends them. College leagues chain
 * screens through parentScreen: manager, then conference picker, then team list.
 */
package unnamed;

import com.handmark.odconfig.main.ODConfigApp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class TeamSelectScreen implements CommandListener, StatusProvider {

    /**
     * Screen that opened this one; null on the top-level screen, where Back ends the update
     * without saving.
     */
    private TeamSelectScreen parentScreen;
    private LeagueSettingsStore session;
    /**
     * The list that is shown and read; after OK, a college team list replaces it with its
     * grandparent's list.
     */
    private BaseScreen commandList;

    private static final Command CANCEL_COMMAND = new Command("Cancel", Command.BACK, 10);
    private static final Command CLEAR_COMMAND = new Command("Clear All", Command.SCREEN, 3);
    private static final Command ADD_COMMAND = new Command("Add", Command.SCREEN, 4);
    private static final Command REMOVE_COMMAND = new Command("Remove", Command.SCREEN, 5);
    private static final Command REMOVE_ALL_COMMAND = new Command("Remove All", Command.SCREEN, 6);

    // Modes: 1 team list, 2 conference/division scores, 3 conference picker,
    // 4 team manager, 5 loading lists from server, 6 save finished
    private int requestedMode;
    /**
     * Mode that drives rendering and OK handling; set to 5 during a list download and restored to
     * requestedMode once the reply is handled.
     */
    private int currentMode;
    /**
     * Conference ID whose teams a college team list shows; set by the picker before refresh.
     */
    private String conferenceId;

    /**
     * Rows last rendered, kept so commandAction can map list indexes back to IDs; conference rows
     * are {ID, name} and team rows are {ID, name, conference ID}.
     */
    private Vector conferenceRows;
    private Vector teamRows;

    /**
     * Prompt whose answers are routed by pendingAction: 1 removes the highlighted team, 2 removes
     * all teams, 3 retries the list download.
     */
    private MessageForm confirmAlert = null;
    private int pendingAction = 0;
 
    public TeamSelectScreen(TeamSelectScreen parent, LeagueSettingsStore session, int mode) {
        this.parentScreen = parent;
        this.session = session;

        this.requestedMode = mode;
        this.currentMode = mode;

        String header = "";
        String doneLabel = "Done";
        int listType;

        // Any mode without its own case gets the team list setup.
        switch (currentMode) {
            case 1:
            default:
                listType = List.MULTIPLE;
                if (this.session.isCollegeLeague(this.session.leagueIndex)) {
                    header = "Add Teams";
                    doneLabel = "Add";
                } else {
                    header = "Manage Teams";
                }
                break;
            case 2:
                listType = List.MULTIPLE;
                header = "Manage Scores";
                break;
            case 3:
                listType = List.IMPLICIT;
                header = "Select Conference";
                doneLabel = "OK";
                break;
            case 4:
                listType = List.IMPLICIT;
                header = "Manage Teams";
                break;
        }

        this.commandList = new BaseScreen(header, listType);
        // Multi-select lists get Clear All and the team manager gets Add, Remove and Remove All;
        // every screen gets Cancel as BACK and an OK-type command labelled Done, Add or OK.
        if (listType == List.MULTIPLE) {
            this.commandList.addCommand(CLEAR_COMMAND);
        } else if (currentMode == 4) {
            this.commandList.addCommand(ADD_COMMAND);
            this.commandList.addCommand(REMOVE_COMMAND);
            this.commandList.addCommand(REMOVE_ALL_COMMAND);
        }

        this.commandList.setCommandListener(this);
        this.commandList.addCommand(CANCEL_COMMAND);
        this.commandList.addCommand(new Command(doneLabel, Command.OK, 1));
    }

    public static void show(Displayable parent, int leagueIndex, String flow) {
        LeagueSettingsStore store = new LeagueSettingsStore(leagueIndex);
        int mode;

        // "teams" opens the team manager for college leagues and the team list otherwise. Any
        // other flow, or none, opens scores.
        if (store.isCollegeLeague(leagueIndex)) {
            mode = "teams".equalsIgnoreCase(flow) ? 4 : 2;
        } else {
            mode = "teams".equalsIgnoreCase(flow) ? 1 : 2;
        }

        // With no parent, Back ends the update instead of returning to another list.
        TeamSelectScreen screen = new TeamSelectScreen(null, store, mode);
        screen.fetchData();
    }

    public void fetchData() {
        // pendingAction 3 makes OK on this prompt call fetchData again, and the other answer ends
        // the update without saving.
        pendingAction = 3;
        confirmAlert = MessageForm.createConfirm(commandList, this, "Conference and Team list needed from server.\n\nGet Conference and Team List?");

        // Both cached lists must be non-empty to skip the server.
        if (session.teams != null && !session.teams.isEmpty()
                && session.conferences != null && !session.conferences.isEmpty()) {
            refresh();
            return;
        }

        session.pageName = "sportTeamList";
        session.addParam("league");
        session.addEncodedParam(LeagueSettingsStore.leagueCodes[session.leagueIndex]);
        // Mode 5 tells getStatusMessage that the reply carries lists rather than a save result.
        currentMode = 5;
        WeatherMidlet.showScreen(new ProgressCanvas("Retrieving Teams & Conferences", session.request, this, confirmAlert));
        session.submit();
    }

    public void commandAction(Command cmd, Displayable current) {
        // Answers to the confirm prompt, routed by pendingAction.
        if (current == confirmAlert) {
            if (cmd.getCommandType() == Command.OK) {
                if (pendingAction == 2) {
                    session.selectedTeams.clear();
                    refresh();
                } else if (pendingAction == 1) {
                    // The team to remove is found by the highlighted display name among the
                    // selected teams, taking the first match, and is then removed by its ID.
                    String[] pair = findTeam(session.selectedTeams.elements(), commandList.getItemText(commandList.getSelectedIndex()));
                    session.selectedTeams.remove(pair[0]);
                    refresh();
                } else if (pendingAction == 3) {
                    fetchData();
                }
            } else {
                // Declining the download ends the update without saving; declining a removal
                // returns to the list.
                if (pendingAction == 3) {
                    ((ODConfigApp) WeatherMidlet.instance).finishUpdate(false);
                } else {
                    WeatherMidlet.showScreen(commandList);
                }
            }
        } else if (cmd.getCommandType() == Command.BACK) {
            // BACK returns to the opening screen's list, or ends the update on the top-level
            // screen.
            if (parentScreen == null) {
                ((ODConfigApp) WeatherMidlet.instance).finishUpdate(false);
            } else {
                WeatherMidlet.showScreen(parentScreen.commandList);
            }
        } else if (cmd.getCommandType() == Command.OK) {
            int size = commandList.itemCount();
            if (currentMode == 2) {
                boolean[] flags = new boolean[size];
                commandList.getChecked(flags);
                // In scores mode, list items sit one place after conferenceRows (offset 1 in
                // refresh). Item 0 is skipped and item i maps to row i-1.
                for (int i = 1; i < size; i++) {
                    String[] entry = (String[]) conferenceRows.elementAt(i - 1);
                    if (flags[i]) {
                        // Checked rows are added or replaced by ID; unchecked rows are removed
                        // only when present.
                        session.selectedConferences.put(entry[0], entry);
                    } else if (session.selectedConferences.containsKey(entry[0])) {
                        session.selectedConferences.remove(entry[0]);
                    }
                }
                saveSelections(size);
            } else if (currentMode == 1) {
                boolean[] flags = new boolean[size];
                commandList.getChecked(flags);
                // Team list items map one to one onto teamRows, with no offset.
                for (int i = 0; i < size; i++) {
                    String[] entry = (String[]) teamRows.elementAt(i);
                    if (flags[i]) {
                        session.selectedTeams.put(entry[0], entry);
                    } else if (session.selectedTeams.containsKey(entry[0])) {
                        session.selectedTeams.remove(entry[0]);
                    }
                }

                // Other leagues save straight away; college leagues return to the manager first.
                if (!session.isCollegeLeague(session.leagueIndex)) {
                    saveSelections(size);
                } else {
                    // College leagues reach mode 1 via the manager (4), then the conference
                    // picker (3), then the team list. So the grandparent is the manager, and this
                    // screen takes over its list as mode 4 instead of saving.
                    commandList = parentScreen.parentScreen.commandList;
                    // refresh in mode 4 refills the manager's list with the sorted selected names;
                    // commands on that list still reach the manager, which registered itself as
                    // its listener.
                    currentMode = 4;
                    refresh();
                }
            } else if (currentMode == 3) {
                // OK in the picker acts like selecting the highlighted conference.
                commandAction(List.SELECT_COMMAND, commandList);
            } else if (currentMode == 4) {
                saveSelections(size);
            } else {
                // Any other mode returns to the opening screen's list.
                WeatherMidlet.showScreen(parentScreen.commandList);
            }
        } else if (cmd == CLEAR_COMMAND) {
            int start = 0;
            // Item 0 is left unchanged in scores mode, matching the offset of 1 used there.
            if (currentMode == 2) {
                start = 1;
            }
            for (int i = start; i < commandList.itemCount(); i++) {
                commandList.setChecked(i, false);
            }
        } else if (cmd == ADD_COMMAND) {
            // Add opens the conference picker as a child of the manager, so a team list chosen
            // from it has the manager as its grandparent.
            new TeamSelectScreen(this, session, 3).refresh();
        } else if (cmd == REMOVE_COMMAND) {
            // Remove and Remove All do nothing when no team is selected; otherwise they ask first
            // and act in the prompt branch above.
            if (session.selectedTeams.size() > 0) {
                pendingAction = 1;
                String name = commandList.getItemText(commandList.getSelectedIndex());
                confirmAlert = MessageForm.createConfirm(commandList, this, "Are you sure you want to remove the '" + name + "' from your list?");
                confirmAlert.setTitle("Remove Team");
                WeatherMidlet.showScreen(confirmAlert);
            }
        } else if (cmd == REMOVE_ALL_COMMAND) {
            if (session.selectedTeams.size() > 0) {
                pendingAction = 2;
                confirmAlert = MessageForm.createConfirm(commandList, this, "Are you sure you want to remove all teams from your list?");
                confirmAlert.setTitle("Remove Team");
                WeatherMidlet.showScreen(confirmAlert);
            }
        } else if (cmd == List.SELECT_COMMAND && currentMode == 3) {
            // The child lists the teams whose conference ID matches the selected row.
            String[] entry = (String[]) conferenceRows.elementAt(commandList.getSelectedIndex());
            // The child is a team list whose parent is this picker.
            TeamSelectScreen child = new TeamSelectScreen(this, session, 1);
            child.conferenceId = entry[0];
            child.refresh();
        }
    }

    /**
     * Matches saved selections against newly downloaded rows by ID. A selection whose ID is still
     * listed is replaced by the new row, so names and conference IDs follow the server, and one
     * whose ID is gone is dropped. Example: selections {A, B} with rows {A, C} end as {A} holding
     * its new row.
     */
    private void mergeSelections(Vector rows, Hashtable selections) {
        Hashtable index = new Hashtable();
        Enumeration rowIter = rows.elements();
        while (rowIter.hasMoreElements()) {
            String[] row = (String[]) rowIter.nextElement();
            index.put(row[0], row);
        }

        Enumeration selectionIter = selections.elements();
        while (selectionIter.hasMoreElements()) {
            String[] row = (String[]) selectionIter.nextElement();
            if (index.containsKey(row[0])) {
                selections.put(row[0], index.get(row[0]));
            } else {
                selections.remove(row[0]);
            }
        }
    }

    /**
     * Returns a new Vector of team rows whose third field equals the code; session.teams is not
     * changed, and the code must not be null because equals is called on it.
     */
    private Vector filterByConference(String conferenceCode) {
        Vector subset = new Vector();
        Enumeration iter = session.teams.elements();
        while (iter.hasMoreElements()) {
            String[] row = (String[]) iter.nextElement();
            if (conferenceCode.equals(row[2])) {
                subset.addElement(row);
            }
        }
        return subset;
    }

    /**
     * Returns the first row whose name equals the given text, or null when none does.
     */
    private String[] findTeam(Enumeration iter, String name) {
        String[] match = null;
        while (iter.hasMoreElements()) {
            String[] row = (String[]) iter.nextElement();
            if (row[1].equals(name)) {
                match = row;
                break;
            }
        }
        return match;
    }

    /**
     * Builds a saveSport request: the league code, numTeams and teamID1..teamIDn, then numConfs
     * and confID1..confIDm, numbered in the tables' enumeration order, which Hashtable does not
     * fix. When getStatusMessage later sees a successful reply outside mode 5, it sets mode 6, and
     * refresh then ends the update.
     */
    private void saveSelections(int size) {
        session.pageName = "saveSport";
        session.addParam("league");
        session.addEncodedParam(LeagueSettingsStore.leagueCodes[session.leagueIndex]);
        session.addParam("numTeams");
        session.addEncodedParam(String.valueOf(session.selectedTeams.size()));

        Enumeration teams = session.selectedTeams.elements();
        int idx = 1;
        while (teams.hasMoreElements()) {
            session.addParam("teamID" + idx++);
            String[] row = (String[]) teams.nextElement();
            session.addEncodedParam(row[0]);
        }

        session.addParam("numConfs");
        session.addEncodedParam(String.valueOf(session.selectedConferences.size()));
        Enumeration confs = session.selectedConferences.elements();
        idx = 1;
        while (confs.hasMoreElements()) {
            session.addParam("confID" + idx++);
            String[] row = (String[]) confs.nextElement();
            session.addEncodedParam(row[0]);
        }

        WeatherMidlet.showScreen(new ProgressCanvas("Saving Preferences", session.request, this, commandList));
        session.submit();
    }

    /**
     * Parses the current request's reply and returns request.errorMessage. A good reply in mode 5
     * loads the lists, and a good reply in any other mode is a finished save, which sets mode 6. A
     * failed download restores the requested mode, so a later refresh shows the lists or fetches
     * them again.
     */
    public String getStatusMessage() {
        ServiceRequest request = session.request;
        String[] pair;

        try {
            if (request.parseResult()) {
                if (currentMode == 5) {
                    currentMode = requestedMode;
                    for (pair = request.readPair(); pair != null; pair = request.readPair()) {
                        String name = pair[0];
                        // A missing or non-numeric date stores 0.
                        if (name.equals("next_season_trigger_date")) {
                            try {
                                session.expiry = Long.parseLong(pair[1]);
                            } catch (Exception e) {
                                session.expiry = 0L;
                            }
                        } else if (name.equals("teamcount")) {
                            // Each of the count teams takes the next three pairs, sorted into ID,
                            // name and conference ID by key prefix; a pair with another prefix
                            // leaves its slot null. Example: teamcount 2 consumes six pairs and
                            // yields two rows.
                            int count = request.parseIntSafe(pair[1]);
                            session.teams = new Vector(count);
                            for (int i = 0; i < count; i++) {
                                pair = new String[3];
                                for (int j = 0; j < pair.length; j++) {
                                    String[] row = request.readPair();
                                    if (row[0].startsWith("teamid")) {
                                        pair[0] = row[1];
                                    } else if (row[0].startsWith("teamname")) {
                                        pair[1] = row[1];
                                    } else if (row[0].startsWith("teamconfid")) {
                                        pair[2] = row[1];
                                    }
                                }
                                session.teams.addElement(pair);
                            }
                            mergeSelections(session.teams, session.selectedTeams);
                        } else if (name.equals("conferencecount")) {
                            // Each conference takes the next two pairs, keyed by the confid and
                            // confname prefixes.
                            int count = request.parseIntSafe(pair[1]);
                            session.conferences = new Vector(count);
                            for (int i = 0; i < count; i++) {
                                pair = new String[2];
                                for (int j = 0; j < pair.length; j++) {
                                    String[] row = request.readPair();
                                    if (row[0].startsWith("confid")) {
                                        pair[0] = row[1];
                                    } else if (row[0].startsWith("confname")) {
                                        pair[1] = row[1];
                                    }
                                }
                                session.conferences.addElement(pair);
                            }
                            mergeSelections(session.conferences, session.selectedConferences);
                        }
                    }
                    session.processResult(true, null);
                    session.processResult(false, null);
                } else {
                    // A successful reply outside a download means the save finished.
                    currentMode = 6;
                }
            } else if (currentMode == 5) {
                currentMode = requestedMode;
            }
        } catch (Exception e) {
            // Any exception replaces the error message with a fixed text and, during a download,
            // restores the requested mode.
            request.errorMessage = "7000: Internal Server error. Please try again.";
            if (currentMode == 5) {
                currentMode = requestedMode;
            }
        }

        return request.errorMessage;
    }

    /**
     * Redraws the list for the current mode, or leaves the screen instead: mode 6 ends the update
     * with success, and missing lists start a download.
     */
    public void refresh() {
        int offset = 0;
        if (currentMode == 6) {
            session.processResult(false, null);
            ((ODConfigApp) WeatherMidlet.instance).finishUpdate(true);
            return;
        } else if (session.teams == null || session.teams.isEmpty()
                || session.conferences == null || session.conferences.isEmpty()) {
            fetchData();
            return;
        }

        commandList.clearItems();
        Vector rows = null;
        Hashtable selections = null;

        if (currentMode == 3 ||
                currentMode == 2) {
            rows = conferenceRows = session.conferences;
            selections = session.selectedConferences;
            // Scores mode checks item i+1 for row i, and its header names conferences for college
            // leagues and divisions otherwise.
            if (currentMode == 2) {
                offset = 1;
                String league = LeagueSettingsStore.leagueCodes[session.leagueIndex].toUpperCase();
                commandList.setHeader(league + (session.isCollegeLeague(session.leagueIndex)
                        ? ": Add Conferences" : ": Add Divisions"));
            } else if (session.isCollegeLeague(session.leagueIndex)) {
                // Removes the first "Top 25" entry from session.conferences itself, since rows is
                // the same Vector, not a copy.
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    String[] row = (String[]) rows.elementAt(i);
                    if (row[0].equalsIgnoreCase("Top 25")) {
                        rows.removeElementAt(i);
                        break;
                    }
                }
            }
        } else if (currentMode == 1) {
            // College team lists show only the chosen conference's teams.
            if (session.isCollegeLeague(session.leagueIndex)) {
                rows = teamRows = filterByConference(conferenceId);
            } else {
                rows = teamRows = session.teams;
            }
            selections = session.selectedTeams;
        } else if (currentMode == 4) {
            // The manager shows the selected team names in sorted order with no checks; rows stays
            // null, so the shared loop below adds nothing.
            Enumeration selEnum = session.selectedTeams.elements();
            Vector teamNames = new Vector(session.selectedTeams.size());
            while (selEnum.hasMoreElements()) {
                String[] row = (String[]) selEnum.nextElement();
                insertSorted(row[1], teamNames);
            }
            for (int i = 0; i < teamNames.size(); i++) {
                commandList.appendItem((String) teamNames.elementAt(i), null);
            }
        }

        for (int i = 0; rows != null && i < rows.size(); i++) {
            String[] row = (String[]) rows.elementAt(i);
            commandList.appendItem(row[1], null);
            // A row is checked when its ID is in the selection table, at list index i plus offset.
            if (selections.containsKey(row[0])) {
                commandList.setChecked(i + offset, true);
            }
        }

        WeatherMidlet.showScreen(commandList);
        // The picker then marks its first item.
        if (currentMode == 3) {
            commandList.setChecked(0, true);
        }
    }

    /**
     * Inserts into an already sorted Vector using String.compareTo, which is case-sensitive; a
     * value equal to an existing one goes after it. Example: [Bears, Lions] plus Colts puts Colts
     * at index 1.
     */
    private void insertSorted(String value, Vector sorted) {
        boolean inserted = false;
        for (int i = 0; i < sorted.size(); i++) {
            if (((String) sorted.elementAt(i)).compareTo(value) > 0) {
                sorted.insertElementAt(value, i);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            sorted.addElement(value);
        }
    }
}
