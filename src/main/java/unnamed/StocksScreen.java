/*
 * Keeps a user's stock portfolio as a sorted list of ticker and name pairs in a NewsCategoryStore,
 * and edits it through a chain of screens: the main list, an add menu, a search form, search
 * results and a quote confirmation. Every service call sets the store's page name and parameters,
 * shows a ProgressCanvas over the request and then submits it. The mode field ties the steps
 * together. It records which request is outstanding, getStatusMessage reads the reply according to
 * it and may move it on, and refresh shows the screen that matches it. The save path ends by
 * asking ODConfigApp to exit with a manual update of all preferences.
 */
package unnamed;

import com.handmark.odconfig.main.ODConfigApp;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Allows users to enter stocks.
 */
public class StocksScreen extends BaseScreen implements CommandListener, StatusProvider
{
  private Displayable parent;

  private NewsCategoryStore stockList;

  /**
   * 0 shows the list, 1 validates a ticker, 2 searches by name, 5 offers the quote that was just
   * validated, and 4 means a save was sent, so the next refresh exits. showSearchForm,
   * savePortfolio and getStatusMessage set it, and refresh sets it back to 0 on the list and exit
   * paths.
   */
  private int mode = 0;
  private TextField tickerField = null;
  /**
   * Holds the ticker and name from the last successful validation, but only until refresh has
   * formatted them into the quote form.
   */
  private String[] currentQuote;
  private MessageForm searchForm = null;

  private static final Command okCommand = new Command("OK", Command.OK, 1);
  private static final Command cancelCommand = new Command("Cancel", Command.BACK, 10);
  private static final Command addCommand = new Command("Add", Command.SCREEN, 3);
  private static final Command removeCommand = new Command("Remove", Command.SCREEN, 5);
  private static final Command removeAllCommand = new Command("Remove All", Command.SCREEN, 6);

  /**
   * Built again for each set of search results. Its rows follow searchResults order, which
   * handleResultsSelection relies on.
   */
  private BaseScreen selectForm = null;
  private Vector searchResults;
  private BaseScreen addMenu = null;
  private MessageForm quoteForm = null;
  private MessageForm confirmForm = null;
  /**
   * Set by whichever remove command opened confirmForm, so the OK answer knows whether to clear
   * the whole list or drop only the selected row.
   */
  private boolean removeAllPending = false;

  public StocksScreen(Displayable parent)
  {
    super("Manage Stocks");

    this.parent = parent;
    setCommandListener(this);
    addCommand(new Command("Done", Command.OK, 1));
    addCommand(cancelCommand);
    addCommand(addCommand);
    addCommand(removeCommand);
    addCommand(removeAllCommand);

    // Create a list to hold the stocks.
    stockList = new NewsCategoryStore(3);

    // With mode 0, refresh fills the rows from the store and shows this screen.
    refresh();
  }

  /**
   * Routes each command by which displayable raised it. The sub-screens register this object as
   * their listener and are compared by identity, so a form that has been replaced no longer
   * matches.
   */
  public void commandAction(Command c, Displayable d)
  {
    if (d == this)
      handleMainCommand(c);

    else if (d == addMenu)
      handleAddMenu(c);

    else if (d == searchForm)
      handleSearchForm(c);

    else if (d == selectForm)
      handleResultsSelection(c);

    else if (d == quoteForm)
      handleAddQuote(c);

    else if (d == confirmForm)
    {
      if (c.getCommandType() == Command.OK)
      {
        if (removeAllPending)
        {
          stockList.entries.removeAllElements();

        }
        else
        {
          // refresh adds one row per store entry in order, so the selected row index is also the
          // index of the entry to remove.
          int index = getSelectedIndex();
          stockList.entries.removeElementAt(index);
        }
        // Rebuilds the rows from the edited store so the list and the store stay in step.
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
      // Done is the only OK-type command on this screen. Saving leads to the exit path in refresh
      // once the reply is in.
      savePortfolio();
    }
    // Changes associated with this screen have been canceled.
    else if (c.getCommandType() == Command.BACK)
    {
      ((ODConfigApp) (WeatherMidlet.instance)).finishUpdate(false);
    }
    else if (c == addCommand)
    {
      showAddMenu();
    }
    else if (c == removeCommand)
    {
      int size = stockList.entries.size();
      // With an empty list, Remove does nothing because there is no row to confirm.
      if (size > 0)
      {
        removeAllPending = false;
        int index = getSelectedIndex();
        String name = getItemText(index);

        // Ask for confirmation.
        confirmForm = MessageForm.createConfirm(this, this,
                                                "Are you sure you want to remove the symbol '" +
                                                name + "' from your list?");
        confirmForm.setTitle("Remove Stock");
        WeatherMidlet.showScreen(confirmForm);
      }
    }
    else if (c == removeAllCommand)
    {
      int size = stockList.entries.size();
      if (size > 0)
      {
        removeAllPending = true;

        // Ask for confirmation.
        confirmForm = MessageForm.createConfirm(this, this,
                                                "Are you sure you want to remove all symbols from your list?");
        confirmForm.setTitle("Remove Stock");
        WeatherMidlet.showScreen(confirmForm);
      }
    }
  }

  public void showAddMenu()
  {
    // Built again on each call. handleAddMenu reads its selected index to choose between a ticker
    // search and a name search.
    addMenu = new BaseScreen("Add Stocks");
    addMenu.setCommandListener(this);
    addMenu.setSelectable(true);
    addMenu.addGroup("Add By:", null);
    addMenu.addItem("Ticker Symbol", null);
    addMenu.addItem("Company/Fund Name", null);

    addMenu.setChoiceMode(List.EXCLUSIVE, true);
    addMenu.addCommand(okCommand);
    addMenu.addCommand(cancelCommand);
    WeatherMidlet.showScreen(addMenu);
  }

  public void handleAddMenu(Command c)
  {
    if (c.getCommandType() == Command.BACK)
    {
      mode = 0;
      refresh();
      WeatherMidlet.showScreen(this);

    }
    else
    {
      // Index 1 starts a ticker search (mode 1). Any other index, including the company/fund row,
      // starts a name search (mode 2).
      showSearchForm(addMenu.getSelectedIndex() == 1 ? 1 : 2);
    }
  }

  public void showSearchForm(int newMode)
  {
    searchForm = new MessageForm(this, "Add Stocks");
    searchForm.listener = this;
    String text = (newMode == 1 ? "Ticker Symbol:" : "Enter All or Part of Company or Fund Name:");

    tickerField = new TextField(text, null, 20, TextField.ANY);
    tickerField.setConstraints(TextField.NON_PREDICTIVE);
    searchForm.append(tickerField);

    Display.getDisplay(WeatherMidlet.instance).setCurrentItem(tickerField);
    Command newCommands[] = {new Command("Search", Command.OK, 1), cancelCommand};
    searchForm.commands = newCommands;
    // The mode set here decides how getStatusMessage reads the reply to the next request, so it
    // has to be set before either search is submitted.
    mode = newMode;

    searchForm.layout();
    WeatherMidlet.showScreen(searchForm);
  }

  public void handleSearchForm(Command c)
  {
    // Cancel goes back to the add menu. Otherwise the field text goes to validation or to name
    // search, depending on mode.
    if (c.getCommandType() == Command.BACK)
    {
      WeatherMidlet.showScreen(addMenu);
    }
    else if (mode == 1)
    {
      validateSymbol(tickerField.getString());
    }
    else
    {
      searchByName(tickerField.getString());
    }
  }

  /**
   * Show the results of a search by company/fund name.
   */
  public void showSearchResults()
  {
    int size = searchResults.size();

    // Size 0 covers both a search with no matches and one whose matches were all already in the
    // portfolio, because getStatusMessage drops those. Both cases give the same alert.
    if (size == 0)
    {
      MessageForm.showAlert(searchForm, AlertType.INFO, Alert.FOREVER, "Manage Stocks",
                            "All companies found matching the search criteria are already " +
                            "in your portfolio.");
    }
    else
    {
      selectForm = new BaseScreen("Select Stocks", List.MULTIPLE);
      selectForm.setSelectType(1);
      selectForm.setCommandListener(this);
      for (int i = 0; i < size; i++)
      {
        String[] item = (String[]) searchResults.elementAt(i);
        // Rows show the company or fund name from item[1]. The ticker in item[0] stays in
        // searchResults.
        selectForm.addItem(item[1], null);
      }
      selectForm.addCommand(addCommand);
      selectForm.addCommand(cancelCommand);
      WeatherMidlet.showScreen(selectForm);
    }
  }

  public void handleResultsSelection(Command c)
  {
    if (c.getCommandType() == Command.BACK)
    {
      WeatherMidlet.showScreen(searchForm);
    }
    else
    {
      // The flags array is sized from the screen rows, which were built one per searchResults
      // entry, so index i refers to the same stock in both.
      boolean[] selections = new boolean[selectForm.itemCount()];

      selectForm.getSelectedFlags(selections);
      for (int i = 0; i < searchResults.size(); i++)
      {
        if (selections[i])
        {
          addStock((String[]) searchResults.elementAt(i));
        }
      }
      mode = 0;
      refresh();
    }
  }

  /**
   * Offer the new quote for addition or to allow them to
   * search again.
   */
  private void showAddQuoteForm()
  {
    quoteForm = new MessageForm(this, "Add Stock");
    // getStatusMessage has already added this quote to the store, so this form only confirms it or
    // starts another search.
    String text = MessageTemplates.format(0, currentQuote);

    quoteForm.append(text);
    quoteForm.setCommandListener(this);
    quoteForm.addCommand(okCommand);
    quoteForm.addCommand(new Command("Add New", Command.BACK, 4));
    WeatherMidlet.showScreen(quoteForm);
  }

  public void handleAddQuote(Command c)
  {
    // Search again.
    if (c.getCommandType() == Command.BACK)
    {
      // "Add New" starts a fresh ticker search, and the stock just added stays in the list.
      showSearchForm(1);
    }
    // Just back up to the original screen.
    else
    {
      mode = 0;
      refresh();
    }
  }

  /**
   * Add the current quote to the list of stocks.
   */
  private void addStock(String[] entry)
  {
    // Keeps entries sorted by ticker with String.compareTo. The entry goes before the first
    // holding whose ticker is greater, otherwise at the end. For example, with AAPL and MSFT
    // stored, IBM is greater than AAPL and less than MSFT, so it is inserted at index 1. An equal
    // ticker lands after the existing one, because compareTo returns 0 rather than a negative
    // value. Duplicates are not rejected here: validateSymbol and the name-search reply filter
    // them out first.
    int size = stockList.entries.size();
    if (size >= 1)
    {
      String[] holding = null;
      boolean inserted = false;

      for (int i = 0; i < size; i++)
      {
        holding = (String[]) stockList.entries.elementAt(i);
        if (entry[0].compareTo(holding[0]) < 0)
        {
          stockList.entries.insertElementAt(entry, i);
          inserted = true;
          break;
        }
      }
      if (!inserted)
      {
        stockList.entries.addElement(entry);
      }

    }
    else
    {
      stockList.entries.addElement(entry);
    }
  }

  /**
   * Returns true if the specified symbol is already in the user's portfolio.
   */
  private boolean isInPortfolio(String symbol)
  {
    for (int i = 0; i < stockList.entries.size(); i++)
    {
      String[] holding = (String[]) stockList.entries.elementAt(i);
      // The comparison is case-sensitive. Stored tickers are upper case, and validateSymbol
      // upper-cases its input before calling this.
      if (symbol.compareTo(holding[0]) == 0)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Validate the symbol supplied by the user. This is done by a
   * web service request to the back-end servers.
   */
  private boolean validateSymbol(String symbol)
  {
    // Trimming and upper-casing first make input such as " ibm " match a stored IBM and send the
    // upper-case form to the service.
    symbol = symbol.trim().toUpperCase();

    if (symbol.length() == 0)
    {
      MessageForm.showAlert(searchForm, AlertType.ERROR, Alert.FOREVER, "Manage Stocks",
                            "Ticker Symbol cannot be empty.");
      return false;
    }
    if (isInPortfolio(symbol))
    {
      MessageForm.showAlert(searchForm, AlertType.INFO, Alert.FOREVER, "Manage Stocks",
                            "Ticker Symbol is already in your portfolio.");
      return false;
    }
    // The store's single request is reused for each call: the page name and parameters are set
    // just before submit, and the search form is the screen handed to the progress canvas
    // alongside this provider.
    stockList.pageName = "validateStock";
    stockList.addParam("symbol");
    stockList.addEncodedParam(symbol);
    ProgressCanvas canvas = new ProgressCanvas("Validating Symbol", stockList.request,
                                               this, searchForm);
    WeatherMidlet.showScreen(canvas);
    stockList.submit();
    return true;
  }

  /**
   * Look up company/fund names by using the web service at the
   * back-end.
   */
  private boolean searchByName(String symbol)
  {
    // Unlike validateSymbol, the name is not trimmed, so input made only of spaces passes this
    // check and is sent.
    if (symbol.length() == 0)
    {
      MessageForm.showAlert(searchForm, AlertType.ERROR, Alert.FOREVER, "Manage Stocks",
                            "Company Name cannot be empty.");
      return false;
    }
    stockList.pageName = "lookupStocks";
    stockList.addParam("search");
    stockList.addEncodedParam(symbol);
    ProgressCanvas canvas = new ProgressCanvas("Searching for Stock Symbols", stockList.request,
                                               this, searchForm);
    WeatherMidlet.showScreen(canvas);
    stockList.submit();
    return true;
  }

  /**
   * Save the user's stock portfolio back to the service.
   */
  private void savePortfolio()
  {
    // Mode 4 makes refresh take the exit path once the save reply has been handled.
    mode = 4;

    stockList.pageName = "saveStocks";
    stockList.addParam("symbols");
    // Tickers are joined with commas and the trailing comma is removed. IBM and MSFT give
    // "IBM,MSFT", and an empty portfolio sends an empty value.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < stockList.entries.size(); i++)
    {
      String[] item = (String[]) stockList.entries.elementAt(i);
      sb.append(item[0]).append(',');
    }
    if (sb.length() > 0)
    {
      sb.setLength(sb.length() - 1);
    }
    stockList.addEncodedParam(sb.toString());

    ProgressCanvas canvas = new ProgressCanvas("Saving Preferences", stockList.request, this, this);
    WeatherMidlet.showScreen(canvas);
    stockList.submit();
  }

  /**
   * With any changes being saved, notify the ODC application that
   * the customization is complete so it can exit the application.
   */
  private void exitWithSave()
  {
    // finishUpdate(true) sets the exit URI to a manual update of all preferences and then exits.
    stockList.processResult(false, null);
    ((ODConfigApp) (WeatherMidlet.instance)).finishUpdate(true);
  }

  /**
   * Process the results of the service request appropriately depending on the request.
   */
  public String getStatusMessage()
  {
    // Reads the reply according to mode and returns the request's error message. If parsing
    // throws, that message is replaced by a generic 7000 message.
    ServiceRequest request = stockList.request;

    try
    {
      // Symbol validation
      if (mode == 1)
      {
        // In mode 1 every name/value pair is read. ticker (upper-cased) and fullname fill the new
        // entry, other names are ignored, and a missing name leaves its slot null. On success the
        // stock is added at once and mode moves to 5, so refresh shows the quote form. On failure
        // an alert is shown and mode stays 1.
        if (request.parseResult())
        {
          String[] nvPair = request.readPair();
          String[] stock = new String[2];

          while (nvPair != null)
          {
            if (nvPair[0].equals("ticker"))
            {
              stock[0] = nvPair[1].toUpperCase();
            }
            else if (nvPair[0].equals("fullname"))
            {
              stock[1] = nvPair[1];
            }
            nvPair = request.readPair();
          }
          addStock(stock);
          currentQuote = stock;
          mode = 5;

        }
        else
        {
          MessageForm.showAlert(searchForm, AlertType.ERROR, Alert.FOREVER, "Manage Stocks", request.errorMessage);
        }

        // Search for stocks by name
      }
      else if (mode == 2)
      {
        // Check the output.
        if (request.parseResult())
        {
          String[] nvPair = request.readPair();
          int size = 0;

          // The mode 2 reply starts with a numStocks count, followed by two pairs per stock whose
          // names are matched by the prefixes symbol and name. Reading stops early when pairs run
          // out, so a count larger than the pairs gives fewer results. A missing first pair makes
          // nvPair null here, and the catch turns the resulting exception into the generic error.
          if (nvPair[0].equals("numStocks"))
          {
            size = request.parseIntSafe(nvPair[1]);
          }
          searchResults = new Vector(size);
          nvPair = request.readPair();
          for (int i = 0; (i < size) && (nvPair != null); i++)
          {
            String[] stock = new String[2];
            for (int j = 0; (j < 2) && (nvPair != null); j++, nvPair = request.readPair())
            {
              if (nvPair[0].startsWith("symbol"))
              {
                stock[0] = nvPair[1].toUpperCase();
              }
              else if (nvPair[0].startsWith("name"))
              {
                stock[1] = nvPair[1];
              }
            }

            // Ignore symbols already in the user's portfolio.
            if (!isInPortfolio(stock[0]))
            {
              searchResults.addElement(stock);
            }
          }
        }
        else
        {
          MessageForm.showAlert(searchForm, AlertType.ERROR, Alert.FOREVER, "Manage Stocks", request.errorMessage);
        }
      }
      else
      {
        // Any other mode, which here means the save, only parses the reply. Mode is left as it
        // was, so mode 4 reaches refresh.
        request.parseResult();
      }
    }
    catch (Exception e)
    {
      request.errorMessage = "7000: Internal Server error. Please try again.";
    }

    return request.errorMessage;
  }

  public void refresh()
  {
    // Shows the screen for the current mode: the results for 2, the quote form for 5, and the exit
    // for 4. Otherwise the list is rebuilt with one ticker per row in store order, which the
    // remove commands rely on, and mode is reset to 0.
    if (mode == 2)
    {
      showSearchResults();

    }
    else if (mode == 5)
    {
      showAddQuoteForm();

    }
    else if (mode == 4)
    {
      exitWithSave();
      mode = 0;

    }
    else
    {
      // clear and repopulate the choices
      clearChoices();
      int size = stockList.entries.size();

      if (size > 0)
      {
        for (int i = 0; i < size; i++)
          addItem(((String[]) (stockList.entries.elementAt(i)))[0], null);
      }
      WeatherMidlet.showScreen(this);
      mode = 0;
    }
    // currentQuote is cleared on every path, after showAddQuoteForm has already used it.
    currentQuote = null;
  }
}
