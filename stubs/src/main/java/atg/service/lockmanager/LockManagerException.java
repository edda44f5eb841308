package atg.service.lockmanager;

/**
 * Stand-in for the container's lock manager failure.
 */
public class LockManagerException extends Exception {

  public LockManagerException(String pMessage) {
    super(pMessage);
  }
}
