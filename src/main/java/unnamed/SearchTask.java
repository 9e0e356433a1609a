package unnamed;

/**
 * Search task <br>
 * 
 * 
 */
public abstract class SearchTask {

  public ServiceRequest request;
  public String fieldSeparator = "~";// byte value 126 or 7E in hexadecimal

  public SearchTask(String pageName) {
    this.request = new ServiceRequest(pageName);
    // Needs initAppProperties to have run, or the version is null.
    request.version = WeatherMidlet.instance.appVersion;
    request.postBody = "0";
  }

  // processes the result
  public abstract String processResult(boolean postCheck,
      ProgressCanvas progress);
}
