package atg.service.lockmanager;

/**
 * Stand-in for the container's deadlock failure; this lock manager never detects one.
 */
public class DeadlockException extends LockManagerException {

  public DeadlockException(String pMessage) {
    super(pMessage);
  }
}
