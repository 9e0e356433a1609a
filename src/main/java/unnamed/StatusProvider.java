/*
 * Implemented by screens that report a status message and refresh.
 */
package unnamed;

public interface StatusProvider
{
  public String getStatusMessage();
  public void refresh();
}
