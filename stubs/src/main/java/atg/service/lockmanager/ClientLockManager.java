package atg.service.lockmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the container's lock manager, local to this JVM: one write lock per key, held by
 * one owner at a time.
 */
public class ClientLockManager {

  private final Map<Object, Object> mOwners = new HashMap<Object, Object>();
  /**
   * Never read: locks stay in this JVM, where the container's manager shares them through a lock
   * server.
   */
  private boolean mUseLockServer = false;

  public boolean getUseLockServer() {
    return mUseLockServer;
  }

  public void setUseLockServer(boolean pUseLockServer) {
    mUseLockServer = pUseLockServer;
  }

  /**
   * Grants the key's write lock to the owner (again to the owner that holds it); while another
   * owner holds it, waits up to the timeout in milliseconds.
   */
  public synchronized boolean acquireWriteLock(Object pKey, Object pOwner, long pTimeoutMillis)
      throws DeadlockException, TimeExceededException {
    long deadline = System.currentTimeMillis() + pTimeoutMillis;
    while (mOwners.containsKey(pKey) && mOwners.get(pKey) != pOwner) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        throw new TimeExceededException("Write lock " + pKey + " is held by another owner");
      }
      try {
        wait(left);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new TimeExceededException("Interrupted waiting for write lock " + pKey);
      }
    }
    mOwners.put(pKey, pOwner);
    return true;
  }

  public synchronized void releaseWriteLock(Object pKey, Object pOwner) throws LockManagerException {
    if (!mOwners.containsKey(pKey) || mOwners.get(pKey) != pOwner) {
      throw new LockManagerException("Write lock " + pKey + " is not held by " + pOwner);
    }
    mOwners.remove(pKey);
    notifyAll();
  }
}
