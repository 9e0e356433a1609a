/*
 * Drives the stock manager in the money area through its add, search, remove and cancel paths. It
 * checks each screen's text, the server requests the client sends, the exit URI and the record the
 * client stores. Each test seeds one subscriber's symbols on the server before launching with that
 * subscriber's id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StocksTest
{
  /**
   * Opens the given Add By choice, waits until its form shows the field, then types the text and
   * searches.
   */
  private static void search(String by, String field, String text) throws Exception
  {
    Phone.addBy(by);
    Phone.waitFor(field);
    Phone.type(field, text);
    Phone.press("Search");
  }

  @Test
  public void addByTickerAndByNameRemoveAndSave() throws Exception
  {
    Phone.server().subscriber("5550401").symbols = "MSFT";
    Phone.launch("ondemand:Config?area=money&x-pcs-subid=5550401");
    Phone.waitFor("Manage Stocks MSFT");
    search("Ticker Symbol", "Ticker Symbol:", "ibm");
    Phone.waitFor("The following was added to your list: IBM - International Business Machines");
    // The client upper-cases the typed ticker before validating it, so ibm is sent as IBM.
    assertEquals("IBM", Phone.server().last("validateStock").get("symbol"));
    Phone.press("Add New");
    Phone.type("Ticker Symbol:", "AAPL");
    Phone.press("Search");
    Phone.waitFor("AAPL - Apple Inc.");
    Phone.press("OK");
    // Symbols are listed alphabetically, so AAPL, added last, comes first.
    Phone.waitFor("Manage Stocks AAPL IBM MSFT");

    search("Company/Fund Name", "Enter All or Part of Company or Fund Name:", "motor");
    Phone.waitFor("Select Stocks Ford Motor Company General Motors Company");
    Phone.highlight("General Motors Company");
    Phone.press("Add");
    Phone.waitFor("Manage Stocks AAPL GM IBM MSFT");

    Phone.highlight("IBM");
    Phone.press("Remove");
    Phone.waitFor("remove the symbol 'IBM'");
    Phone.press("No");
    // Answering No leaves IBM in place.
    Phone.waitFor("Manage Stocks AAPL GM IBM MSFT");
    Phone.press("Remove");
    Phone.press("Yes");
    Phone.waitFor("Manage Stocks AAPL GM MSFT");

    Phone.press("Done");
    assertEquals("ondemand:Update?mode=manual&id=all", Phone.waitForExit());
    assertEquals("AAPL,GM,MSFT", Phone.server().last("saveStocks").get("symbols"));
    String stored = Phone.record("odcstock", 1);
    // MSFT came from the preferences without a name, so it is stored with an empty name field.
    assertTrue(stored, stored.startsWith("Y|0|3|2|AAPL|Apple Inc.|2|GM|General Motors Company|2|MSFT||"));
  }

  @Test
  public void emptyHeldAndUnknownSymbolsAreRefused() throws Exception
  {
    Phone.server().subscriber("5550402").symbols = "IBM";
    Phone.launch("ondemand:Config?area=money&x-pcs-subid=5550402");
    Phone.waitFor("Manage Stocks IBM");
    // A blank ticker counts as empty. A held one is refused whatever its case, and an unknown one
    // is reported upper-cased.
    search("Ticker Symbol", "Ticker Symbol:", " ");
    Phone.waitFor("Ticker Symbol cannot be empty.");
    Phone.press("OK");
    Phone.type("Ticker Symbol:", "ibm");
    Phone.press("Search");
    Phone.waitFor("Ticker Symbol is already in your portfolio.");
    Phone.press("OK");
    Phone.type("Ticker Symbol:", "zzz");
    Phone.press("Search");
    Phone.waitFor("Invalid symbol: ZZZ");
    Phone.press("OK");
    Phone.press("Cancel");
    Phone.press("Cancel");
    search("Company/Fund Name", "Enter All or Part of Company or Fund Name:", "business");
    // "business" matches only IBM's name, which is already held, so the name search offers
    // nothing.
    Phone.waitFor("All companies found matching the search criteria are already in your portfolio.");
    Phone.press("OK");
    Phone.press("Cancel");
    Phone.press("Cancel");

    Phone.waitFor("Manage Stocks IBM");
    Phone.press("Remove All");
    Phone.waitFor("remove all symbols");
    Phone.press("No");
    Phone.waitFor("Manage Stocks IBM");
    Phone.press("Remove All");
    Phone.press("Yes");
    assertEquals(0, ((List) Phone.waitFor("Manage Stocks")).size());
    Phone.press("Cancel");
    // Cancel leaves with no exit URI and saves nothing, so the server still holds IBM after Remove
    // All.
    assertEquals(null, Phone.waitForExit());
    assertEquals("IBM", Phone.server().subscriber("5550402").symbols);
  }
}
