/*
 * Contract for a progress display used while seeking hardware smart-card readers. Implementers
 * advance or pause the bar, switch which end action is enabled, change visibility and expose their
 * owning applet.
 */
package it.sellatec.applet;

public interface TokenHWBar{                                                  // interface to implement
                                                                              // HW smart-cards reader progress bar
  public abstract void incrementProgressBar();
  public abstract void playProgressBar(String ssm);

  public abstract void pauseProgressBar();
  public abstract void enableCancelOperation();
  public abstract void enableDoneOperation(boolean found, String mess);
  public abstract void setVisible(boolean mode);
  public abstract ActApplet parentApplet();
}
