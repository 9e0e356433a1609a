/*
 * Stand-in for the MIDlet's server: the od2 configuration pages and the static state and country
 * lists. A small HTTP server (com.sun.net.httpserver) with its own small data tables; it keeps each
 * subscriber's preferences in memory and computes every answer from the request.
 *
 * Run: java standin.ConfigServer [port]   (0 or none takes a free port; it prints the one it took)
 * Settings (JVM system properties, read on each request):
 *   standin.upgrade.version   a version newer than the client's v= makes getUpgrade offer an upgrade
 *   standin.upgrade.location  where that upgrade is (default ondemand:Upgrade?app=config)
 *   standin.redirect          a Location getUpgrade redirects to without offering an upgrade
 *   standin.delay.ms          a pause before each answer, as a slow network would make
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigServer
{
  static final String[] LEAGUES = {"nfl", "mlb", "nba", "nhl", "ncaaf", "ncaab"};

  /** city, state, zip, country, latitude, longitude */
  static final String[][] PLACES = {
    {"Kansas City", "MO", "64105", "US", "39.0997", "-94.5786"},
    {"Overland Park", "KS", "66210", "US", "38.9822", "-94.6708"},
    {"New York", "NY", "10001", "US", "40.7506", "-73.9972"},
    {"Chicago", "IL", "60601", "US", "41.8857", "-87.6229"},
    {"Springfield", "IL", "62701", "US", "39.8017", "-89.6437"},
    {"Seattle", "WA", "98101", "US", "47.6101", "-122.3344"},
    {"Toronto", "", "M5V", "CA", "43.6426", "-79.3871"},
    {"Paris", "", "75001", "FR", "48.8606", "2.3376"},
  };

  /** symbol, name */
  static final String[][] STOCKS = {
    {"AAPL", "Apple Inc."}, {"MSFT", "Microsoft Corporation"},
    {"IBM", "International Business Machines"}, {"F", "Ford Motor Company"},
    {"GM", "General Motors Company"}, {"GE", "General Electric Company"},
    {"VFINX", "Vanguard 500 Index Fund"}, {"FCNTX", "Fidelity Contrafund"},
  };

  /** id, name, address, city, state, zip, phone, latitude, longitude */
  static final String[][] THEATERS = {
    {"t101", "Power Plaza 12", "1 Main Street", "Kansas City", "MO", "64105", "816-555-0101", "39.1000", "-94.5800"},
    {"t102", "Crown Cinema 6", "40 Grand Boulevard", "Kansas City", "MO", "64108", "816-555-0102", "39.0830", "-94.5830"},
    {"t103", "Oak Park Stadium 16", "9500 Metcalf Avenue", "Overland Park", "KS", "66212", "913-555-0103", "38.9550", "-94.6700"},
    {"t201", "Chelsea Screens", "260 West 23rd Street", "New York", "NY", "10011", "212-555-0201", "40.7440", "-73.9960"},
    {"t202", "Times Square 25", "234 West 42nd Street", "New York", "NY", "10036", "212-555-0202", "40.7570", "-73.9880"},
    {"t301", "Loop Theater 8", "100 State Street", "Chicago", "IL", "60601", "312-555-0301", "41.8840", "-87.6280"},
  };

  /** league, conference id, conference name, then team id and name pairs */
  static final String[][] CONFERENCES = {
    {"nfl", "afcw", "AFC West", "kc", "Kansas City Chiefs", "den", "Denver Broncos"},
    {"nfl", "nfce", "NFC East", "dal", "Dallas Cowboys", "nyg", "New York Giants"},
    {"mlb", "alc", "AL Central", "kcr", "Kansas City Royals", "cws", "Chicago White Sox"},
    {"mlb", "nlc", "NL Central", "stl", "St. Louis Cardinals", "chc", "Chicago Cubs"},
    {"nba", "east", "Eastern Conference", "nyk", "New York Knicks", "chi", "Chicago Bulls"},
    {"nba", "west", "Western Conference", "lal", "Los Angeles Lakers", "sas", "San Antonio Spurs"},
    {"nhl", "atl", "Atlantic Division", "tor", "Toronto Maple Leafs", "bos", "Boston Bruins"},
    {"nhl", "cen", "Central Division", "chb", "Chicago Blackhawks", "stlb", "St. Louis Blues"},
    {"ncaaf", "Top 25", "Top 25"},
    {"ncaaf", "b12", "Big 12", "ku", "Kansas Jayhawks", "ksu", "Kansas State Wildcats"},
    {"ncaaf", "sec", "SEC", "miz", "Missouri Tigers", "ala", "Alabama Crimson Tide"},
    {"ncaab", "Top 25", "Top 25"},
    {"ncaab", "b12b", "Big 12", "kub", "Kansas Jayhawks", "bay", "Baylor Bears"},
    {"ncaab", "acc", "ACC", "duke", "Duke Blue Devils", "unc", "North Carolina Tar Heels"},
  };

  static final String STATES = "AL~Alabama~AK~Alaska~AZ~Arizona~AR~Arkansas~CA~California~CO~Colorado"
    + "~CT~Connecticut~DE~Delaware~DC~District of Columbia~FL~Florida~GA~Georgia~HI~Hawaii~ID~Idaho"
    + "~IL~Illinois~IN~Indiana~IA~Iowa~KS~Kansas~KY~Kentucky~LA~Louisiana~ME~Maine~MD~Maryland"
    + "~MA~Massachusetts~MI~Michigan~MN~Minnesota~MS~Mississippi~MO~Missouri~MT~Montana~NE~Nebraska"
    + "~NV~Nevada~NH~New Hampshire~NJ~New Jersey~NM~New Mexico~NY~New York~NC~North Carolina"
    + "~ND~North Dakota~OH~Ohio~OK~Oklahoma~OR~Oregon~PA~Pennsylvania~RI~Rhode Island"
    + "~SC~South Carolina~SD~South Dakota~TN~Tennessee~TX~Texas~UT~Utah~VT~Vermont~VA~Virginia"
    + "~WA~Washington~WV~West Virginia~WI~Wisconsin~WY~Wyoming";

  static final String COUNTRIES = "AU~Australia~BR~Brazil~CA~Canada~FR~France~DE~Germany~IN~India"
    + "~IT~Italy~JP~Japan~MX~Mexico~ES~Spain~GB~United Kingdom~US~United States";

  /** What the saves stored for one subscriber, as getPrefs gives it back. */
  public static class Subscriber
  {
    public String token;
    public String autoUpdateOn = "false";
    public String symbols = "";
    public String catcodes = "";
    /** city, state, zip, country, default flag */
    public List<String[]> locations = new ArrayList<String[]>();
    public String theaters = "";
    /** league + "teams" or "confs" to the ids, a,b */
    public Map<String, String> sports = new HashMap<String, String>();
  }

  public final Map<String, Subscriber> subscribers = Collections.synchronizedMap(new HashMap<String, Subscriber>());
  /** Every request received, oldest first: its form fields, with "page" added. */
  public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
  private final HttpServer server;
  private int tokens = 0;

  public ConfigServer(int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException
  {
    ConfigServer server = new ConfigServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("stand-in server on port " + server.port());
  }

  public int port()
  {
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }

  /** The last request made to this page, or null. */
  public Map<String, String> last(String page)
  {
    synchronized (requests)
    {
      for (int i = requests.size() - 1; i >= 0; i--)
        if (page.equals(requests.get(i).get("page")))
          return requests.get(i);
    }
    return null;
  }

  public Subscriber subscriber(String subid)
  {
    synchronized (subscribers)
    {
      Subscriber s = subscribers.get(subid);
      if (s == null)
      {
        s = new Subscriber();
        subscribers.put(subid, s);
      }
      return s;
    }
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
    String page = path.substring(path.lastIndexOf('/') + 1);
    form.put("page", page);
    requests.add(form);
    try
    {
      Thread.sleep(Long.getLong("standin.delay.ms", 0L).longValue());
      if (path.equals("/proxy/static/states.txt"))
        reply(exchange, 200, list(STATES));
      else if (path.equals("/proxy/static/countries.txt"))
        reply(exchange, 200, list(COUNTRIES));
      else if (path.startsWith("/od2/") && page.equals("getUpgrade"))
        upgrade(exchange, form);
      else if (path.startsWith("/od2/"))
        reply(exchange, 200, answer(page, form));
      else
        reply(exchange, 404, null);
    } catch (RuntimeException | InterruptedException e)
    {
      reply(exchange, 500, null);
    }
  }

  private static String list(String pairs)
  {
    return (pairs.split("~").length / 2) + "~" + pairs;
  }

  private void upgrade(HttpExchange exchange, Map<String, String> form) throws IOException
  {
    String offered = System.getProperty("standin.upgrade.version");
    String redirect = System.getProperty("standin.redirect");
    if (offered != null && newer(offered, form.get("v")))
    {
      exchange.getResponseHeaders().add("Location",
          System.getProperty("standin.upgrade.location", "ondemand:Upgrade?app=config"));
      exchange.getResponseHeaders().add("x-handmark-upgrade", offered);
      reply(exchange, 302, null);
    } else if (redirect != null)
    {
      exchange.getResponseHeaders().add("Location", redirect);
      reply(exchange, 302, null);
    } else
      reply(exchange, 200, "start~result:=success");
  }

  /** Compares dotted version numbers; a missing version is older than any. */
  static boolean newer(String offered, String current)
  {
    if (current == null)
      return true;
    String[] a = offered.split("\\."), b = current.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++)
    {
      int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
      int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
      if (x != y)
        return x > y;
    }
    return false;
  }

  private String answer(String page, Map<String, String> form)
  {
    String subid = form.containsKey("x-pcs-subid") ? form.get("x-pcs-subid") : "";
    Subscriber s = subscriber(subid);
    StringBuilder out = new StringBuilder("start~result:=success");
    synchronized (s)
    {
      if (page.startsWith("save") && (s.token == null || !s.token.equals(form.get("token"))))
        return error("%%RESET_PREFS%%");
      switch (page)
      {
        case "getPrefs":
          return prefs(s, out);
        case "saveConfigPrefs":
          s.autoUpdateOn = form.get("autoUpdateOn");
          break;
        case "saveStocks":
          s.symbols = value(form, "symbols");
          break;
        case "saveNews":
          s.catcodes = value(form, "categories");
          break;
        case "saveTheaters":
          s.theaters = value(form, "theaters");
          break;
        case "saveWeather":
          s.locations.clear();
          for (int i = 1; i <= Integer.parseInt(form.get("numlocations")); i++)
            s.locations.add(new String[] {value(form, "city" + i), value(form, "state" + i),
                value(form, "zip" + i), value(form, "country" + i), value(form, "default" + i)});
          break;
        case "saveSport":
          String league = form.get("league");
          s.sports.put(league + "teams", ids(form, "numTeams", "teamID"));
          s.sports.put(league + "confs", ids(form, "numConfs", "confID"));
          break;
        case "validateStock":
          return validateStock(value(form, "symbol"), out);
        case "lookupStocks":
          return lookupStocks(value(form, "search"), out);
        case "validateWeather":
          return validateWeather(form, out);
        case "theaterSearch":
          return theaterSearch(form, out);
        case "sportTeamList":
          return teamList(form.get("league"), out);
        default:
          return error("Unknown page " + page);
      }
    }
    return out.toString();
  }

  private static String error(String message)
  {
    return "start~result:=error~message:=" + message;
  }

  private static String value(Map<String, String> form, String name)
  {
    String v = form.get(name);
    return v == null ? "" : v;
  }

  private static String ids(Map<String, String> form, String count, String prefix)
  {
    StringBuilder ids = new StringBuilder();
    for (int i = 1; i <= Integer.parseInt(form.get(count)); i++)
      ids.append(i > 1 ? "," : "").append(form.get(prefix + i));
    return ids.toString();
  }

  private String prefs(Subscriber s, StringBuilder out)
  {
    if (s.token == null)
      s.token = "tok" + (++tokens) + "-" + Long.toHexString(System.nanoTime());
    pair(out, "token", s.token);
    out.append("~startGeneralPrefs");
    pair(out, "autoUpdateOn", s.autoUpdateOn);
    out.append("~startStockPrefs");
    pair(out, "numSymbols", String.valueOf(s.symbols.isEmpty() ? 0 : s.symbols.split(",").length));
    pair(out, "symbols", s.symbols);
    out.append("~startWeatherPrefs");
    pair(out, "numweather", String.valueOf(s.locations.size()));
    String[] keys = {"city", "state", "zip", "country", "defaultflag"};
    for (int i = 0; i < s.locations.size(); i++)
      for (int k = 0; k < keys.length; k++)
        pair(out, keys[k] + (i + 1), s.locations.get(i)[k]);
    out.append("~startNewsPrefs");
    pair(out, "catcodes", s.catcodes);
    out.append("~startMoviePrefs");
    List<String[]> held = new ArrayList<String[]>();
    for (String id : s.theaters.split(","))
      for (String[] t : THEATERS)
        if (t[0].equals(id))
          held.add(t);
    pair(out, "numtheaters", String.valueOf(held.size()));
    String[] theaterKeys = {"theaterID", "theaterName", "theateraddress", "theatercity",
        "theaterstate", "theaterzip", "theaterphone"};
    for (int i = 0; i < held.size(); i++)
      for (int k = 0; k < theaterKeys.length; k++)
        pair(out, theaterKeys[k] + (i + 1), held.get(i)[k]);
    out.append("~startSportPrefs");
    for (String league : LEAGUES)
    {
      pair(out, league + "teams", s.sports.containsKey(league + "teams") ? s.sports.get(league + "teams") : "");
      pair(out, league + "confs", s.sports.containsKey(league + "confs") ? s.sports.get(league + "confs") : "");
    }
    return out.toString();
  }

  private static void pair(StringBuilder out, String name, String value)
  {
    out.append('~').append(name).append(":=").append(value == null ? "" : value);
  }

  private static String validateStock(String symbol, StringBuilder out)
  {
    for (String[] stock : STOCKS)
      if (stock[0].equalsIgnoreCase(symbol))
      {
        pair(out, "ticker", stock[0]);
        pair(out, "fullname", stock[1]);
        return out.toString();
      }
    return error("Invalid symbol: " + symbol);
  }

  private static String lookupStocks(String search, StringBuilder out)
  {
    List<String[]> found = new ArrayList<String[]>();
    for (String[] stock : STOCKS)
      if (stock[1].toLowerCase().contains(search.toLowerCase()))
        found.add(stock);
    if (found.isEmpty())
      return error("Error: No results found for " + search);
    pair(out, "numStocks", String.valueOf(found.size()));
    for (int i = 0; i < found.size(); i++)
    {
      pair(out, "symbol" + (i + 1), found.get(i)[0]);
      pair(out, "name" + (i + 1), found.get(i)[1]);
    }
    return out.toString();
  }

  /** The place a request names by lbs, zip or city/state, or null. */
  private static double[] point(Map<String, String> form)
  {
    String lbs = form.get("lbs");
    if (lbs != null && lbs.indexOf(',') > 0)
    {
      String[] ll = lbs.split(",");
      return new double[] {Integer.parseInt(ll[0].trim()) / 1e6, Integer.parseInt(ll[1].trim()) / 1e6};
    }
    for (String[] p : PLACES)
      if (form.containsKey("zip") ? p[2].equals(form.get("zip"))
          : p[0].equalsIgnoreCase(value(form, "city")) && p[1].equalsIgnoreCase(value(form, "state"))
            && (!form.containsKey("country") || p[3].equalsIgnoreCase(form.get("country"))))
        return new double[] {Double.parseDouble(p[4]), Double.parseDouble(p[5])};
    return null;
  }

  /** Great-circle distance in miles. */
  static double miles(double[] a, double lat, double lon)
  {
    double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(lat);
    double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
        + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon - a[1]) / 2), 2);
    return 3958.8 * 2 * Math.asin(Math.sqrt(h));
  }

  private static String validateWeather(Map<String, String> form, StringBuilder out)
  {
    double[] at = point(form);
    if (at == null)
      return error("Location not found. Please check the location and try again.");
    String[] nearest = null;
    for (String[] p : PLACES)
      if (nearest == null || miles(at, Double.parseDouble(p[4]), Double.parseDouble(p[5]))
          < miles(at, Double.parseDouble(nearest[4]), Double.parseDouble(nearest[5])))
        nearest = p;
    pair(out, "city", nearest[0]);
    pair(out, "state", nearest[1]);
    pair(out, "zip", nearest[2]);
    pair(out, "country", nearest[3]);
    return out.toString();
  }

  private static String theaterSearch(Map<String, String> form, StringBuilder out)
  {
    double[] at = point(form);
    if (at == null)
      return error("Location not found. Please check the location and try again.");
    String name = value(form, "theatername").toLowerCase();
    List<String[]> found = new ArrayList<String[]>();
    for (String[] t : THEATERS)
      if (t[1].toLowerCase().contains(name)
          && miles(at, Double.parseDouble(t[7]), Double.parseDouble(t[8])) <= 30)
        found.add(t);
    if (found.isEmpty())
      return error("Error: No results found");
    pair(out, "theatercount", String.valueOf(found.size()));
    String[] keys = {"theaterid", "theatername", "theateraddress", "theatercity", "theaterstate",
        "theaterzip", "theaterphone"};
    for (int i = 0; i < found.size(); i++)
    {
      String[] t = found.get(i);
      for (int k = 0; k < keys.length; k++)
        pair(out, keys[k] + (i + 1), t[k]);
      pair(out, "proximity" + (i + 1),
          String.valueOf(Math.round(miles(at, Double.parseDouble(t[7]), Double.parseDouble(t[8])) * 100) / 100.0));
    }
    return out.toString();
  }

  private static String teamList(String league, StringBuilder out)
  {
    List<String[]> confs = new ArrayList<String[]>();
    List<String[]> teams = new ArrayList<String[]>();
    for (String[] c : CONFERENCES)
      if (c[0].equals(league))
      {
        confs.add(new String[] {c[1], c[2]});
        for (int i = 3; i < c.length; i += 2)
          teams.add(new String[] {c[i], c[i + 1], c[1]});
      }
    if (confs.isEmpty())
      return error("Unknown league " + league);
    pair(out, "next_season_trigger_date", String.valueOf(System.currentTimeMillis() + 180L * 24 * 3600 * 1000));
    pair(out, "teamcount", String.valueOf(teams.size()));
    for (int i = 0; i < teams.size(); i++)
    {
      pair(out, "teamid" + (i + 1), teams.get(i)[0]);
      pair(out, "teamname" + (i + 1), teams.get(i)[1]);
      pair(out, "teamconfid" + (i + 1), teams.get(i)[2]);
    }
    pair(out, "conferencecount", String.valueOf(confs.size()));
    for (int i = 0; i < confs.size(); i++)
    {
      pair(out, "confid" + (i + 1), confs.get(i)[0]);
      pair(out, "confname" + (i + 1), confs.get(i)[1]);
    }
    return out.toString();
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    for (int n; (n = in.read(chunk)) > 0; )
      buffer.write(chunk, 0, n);
    return buffer.toByteArray();
  }

  /** Form fields: '+' is a space and %XX a byte; empty segments are skipped. */
  static Map<String, String> parseForm(byte[] body) throws IOException
  {
    Map<String, String> form = new LinkedHashMap<String, String>();
    for (String segment : new String(body, "ISO-8859-1").split("&"))
    {
      int eq = segment.indexOf('=');
      if (eq > 0)
        form.put(segment.substring(0, eq), java.net.URLDecoder.decode(segment.substring(eq + 1), "ISO-8859-1"));
    }
    return form;
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException
  {
    byte[] bytes = body == null ? new byte[0] : body.getBytes("ISO-8859-1");
    exchange.getResponseHeaders().add("Content-Type", body == null ? "text/html" : "text/plain");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
