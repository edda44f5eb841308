package atg.nucleus.logging;

/**
 * Stand-in for the container's logging interface: the members the module calls.
 */
public interface ApplicationLogging {

  boolean isLoggingDebug();

  void logDebug(String pMessage);

  void logError(String pMessage);
}
