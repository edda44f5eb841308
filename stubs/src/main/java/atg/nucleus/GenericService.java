/*
 * Log lines here go straight to standard out or standard err, while the container's GenericService
 * hands them as log events to the log listeners configured on the component.
 */
package atg.nucleus;

import atg.nucleus.logging.ApplicationLogging;

import java.text.MessageFormat;

import javax.servlet.Servlet;

/**
 * Stand-in for the container's base component: the name, absolute name and container that the
 * start sets, logging flags (debug off; info, warning and error on), the log methods, the empty
 * start and stop hooks, and the admin servlet. Lines go to standard out (debug, info) or standard
 * err (warning, error) with the level and the component's name.
 */
public class GenericService implements ApplicationLogging {

  private String mName;
  private String mAbsoluteName;
  private Nucleus mNucleus;
  private boolean mLoggingDebug = false;
  private boolean mLoggingInfo = true;
  private boolean mLoggingWarning = true;
  private boolean mLoggingError = true;
  private Servlet mAdminServlet;

  public String getName() {
    return mName;
  }

  public void setName(String pName) {
    mName = pName;
  }

  public String getAbsoluteName() {
    return mAbsoluteName;
  }

  public void setAbsoluteName(String pAbsoluteName) {
    mAbsoluteName = pAbsoluteName;
  }

  public Nucleus getNucleus() {
    return mNucleus;
  }

  public void setNucleus(Nucleus pNucleus) {
    mNucleus = pNucleus;
  }

  public boolean isLoggingDebug() {
    return mLoggingDebug;
  }

  public void setLoggingDebug(boolean pLoggingDebug) {
    mLoggingDebug = pLoggingDebug;
  }

  public boolean isLoggingInfo() {
    return mLoggingInfo;
  }

  public void setLoggingInfo(boolean pLoggingInfo) {
    mLoggingInfo = pLoggingInfo;
  }

  public boolean isLoggingWarning() {
    return mLoggingWarning;
  }

  public void setLoggingWarning(boolean pLoggingWarning) {
    mLoggingWarning = pLoggingWarning;
  }

  public boolean isLoggingError() {
    return mLoggingError;
  }

  public void setLoggingError(boolean pLoggingError) {
    mLoggingError = pLoggingError;
  }

  public void doStartService() throws ServiceException {
  }

  public void doStopService() throws ServiceException {
  }

  /** The admin page of this component, created once. */
  public synchronized Servlet getAdminServlet() {
    if (mAdminServlet == null) {
      mAdminServlet = createAdminServlet();
    }
    return mAdminServlet;
  }

  protected Servlet createAdminServlet() {
    return new ServiceAdminServlet(this, getNucleus());
  }

  private void log(String pLevel, String pMessage, Throwable pThrowable) {
    boolean err = "warning".equals(pLevel) || "error".equals(pLevel);
    (err ? System.err : System.out).println("**** " + pLevel + "\t" + getName() + "\t"
        + (pMessage == null ? "" : pMessage) + (pThrowable == null ? "" : " " + pThrowable));
  }

  public void logDebug(String pMessage) {
    log("debug", pMessage, null);
  }

  public void logDebug(Throwable pThrowable) {
    log("debug", null, pThrowable);
  }

  public void logDebug(String pMessage, Throwable pThrowable) {
    log("debug", pMessage, pThrowable);
  }

  public void logInfo(String pMessage) {
    log("info", pMessage, null);
  }

  public void logInfo(Throwable pThrowable) {
    log("info", null, pThrowable);
  }

  public void logInfo(String pMessage, Throwable pThrowable) {
    log("info", pMessage, pThrowable);
  }

  public void logWarning(String pMessage) {
    log("warning", pMessage, null);
  }

  public void logWarning(Throwable pThrowable) {
    log("warning", null, pThrowable);
  }

  public void logWarning(String pMessage, Throwable pThrowable) {
    log("warning", pMessage, pThrowable);
  }

  public void logError(String pMessage) {
    log("error", pMessage, null);
  }

  public void logError(Throwable pThrowable) {
    log("error", null, pThrowable);
  }

  public void logError(String pMessage, Throwable pThrowable) {
    log("error", pMessage, pThrowable);
  }

  public void vlogDebug(String pPattern, Object... pArgs) {
    if (isLoggingDebug()) {
      logDebug(MessageFormat.format(pPattern, pArgs));
    }
  }

  public void vlogInfo(String pPattern, Object... pArgs) {
    if (isLoggingInfo()) {
      logInfo(MessageFormat.format(pPattern, pArgs));
    }
  }

  public void vlogError(String pPattern, Object... pArgs) {
    if (isLoggingError()) {
      logError(MessageFormat.format(pPattern, pArgs));
    }
  }
}
