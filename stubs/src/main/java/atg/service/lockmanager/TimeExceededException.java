package atg.service.lockmanager;

/**
 * Stand-in for the container's lock wait timeout.
 */
public class TimeExceededException extends LockManagerException {

  public TimeExceededException(String pMessage) {
    super(pMessage);
  }
}
