package atg.textsearch.indexing.monitor;

import atg.nucleus.GenericService;
import atg.service.lockmanager.ClientLockManager;
import atg.service.lockmanager.DeadlockException;
import atg.service.lockmanager.LockManagerException;
import atg.service.lockmanager.TimeExceededException;
import atg.textsearch.indexing.monitor.lock.IndexingLock;

/**
 * All lock methods are synchronized on this instance, so acquire and release calls through one
 * manager never overlap.
 */
public class IndexingLockManagerImpl
extends GenericService
implements IndexingLockManager {

   public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/monitor/IndexingLockManagerImpl.java#2 $$Change: 1174377 $";


  //---------------------------------------------------------------------------
  // Properties
  //---------------------------------------------------------------------------

  //-----------------------------------
  // property: ClientLockManager
  //-----------------------------------
  private ClientLockManager mClientLockManager = null;
  /**
   * This property is provided by Nucleus.
   * 
   * @return clientLockManager.
   */
  public ClientLockManager getClientLockManager() {
    return mClientLockManager;
  }

  /**
   * This property is provided by Nucleus.
   * 
   * @param pClientLockManager.
   */
  public void setClientLockManager(ClientLockManager pClientLockManager) {
    this.mClientLockManager = pClientLockManager;
  }

  
  
  //-----------------------------------
  // property: LockTimeOut
  //-----------------------------------
  private long mLockTimeOut = 0;

  /**
   * @return lockTimeOut.
   */
  public long getLockTimeOut() {
    return mLockTimeOut;
  }

  /**
   * @param pLockTimeOut .
   */
  public void setLockTimeOut(long pLockTimeOut) {
    this.mLockTimeOut = pLockTimeOut;
  }  
  
  //-----------------------------------
  // property: IndexingLock
  //-----------------------------------
  private IndexingLock mIndexingLock;
  
  /**
   *  
   * @return indexingLock.
   */
  public IndexingLock getIndexingLock() {
    return mIndexingLock;
  }


  /**
   * 
   * @param pIndexingLock.
   */
  public void setIndexingLock(IndexingLock pIndexingLock) {
    this.mIndexingLock = pIndexingLock;
  }
    
  //---------------------------------------------------------------------------
  // Methods
  //---------------------------------------------------------------------------
  /**
   * Tries to acquire the write lock for the given indexing lock.
   * 
   * @param pIndexingLock
   * @return true if the lock was acquired
   */
  @Override
  synchronized public boolean acquireLock(IndexingLock pIndexingLock)
  {
    boolean gotLock = false;
    boolean release = false;
    ClientLockManager clm = getClientLockManager();
    // A fresh Thread object serves only as the lock owner key; it is never started, so each call
    // claims the lock under a new owner distinct from any earlier one. It is stored on the lock
    // only once the lock is granted, so a refused call leaves the holder's owner in place.
    Thread owner = new Thread();

    try {
      vlogDebug("Requesting write lock named {0}", pIndexingLock);
      // Blocks up to the lock timeout; DeadlockException and TimeExceededException are caught
      // below and reported as false rather than thrown.
      gotLock = clm.acquireWriteLock(pIndexingLock.getIndexingLockName(),
                                     owner,
                                     getLockTimeOut());
      if (gotLock)
      {
        if (isLoggingDebug()) logDebug("Obtained global lock");
        pIndexingLock.setIndexingThread(owner);
        return true;
      }

      // Since we didn't obtain a global lock, accept the local lock.
      if (!clm.getUseLockServer())
      {
        if (isLoggingDebug())
          logDebug("ClientLockManager not using global lock server -- accepting local lock instead.");
        pIndexingLock.setIndexingThread(owner);
        return true;
      }

      if (isLoggingWarning()) logWarning("Could not obtain global lock");
      // Need to release lock if we didn't use it.
      release = true;
      return false;
    }
    catch (DeadlockException de)
    {
      if (isLoggingError()) logError("DeadlockException waiting for write lock", de);
      return false;
    }
    catch (TimeExceededException te)
    {
      if (isLoggingWarning()) logWarning("Timed out waiting for write lock.");
      return false;
    }
    finally
    {
      // Release failures are logged and swallowed so they never replace the return value already
      // chosen.
      try {
        if (release)
          clm.releaseWriteLock(pIndexingLock.getIndexingLockName(), owner);
      }
      catch (LockManagerException lme)
      {
        if (isLoggingError()) logError(lme);
      }
    }
  }
  
  @Override
  synchronized public boolean acquireLockOnSelf()
  {
    // acquireLock stores its new owner Thread only when the lock is granted; releaseLockOnSelf
    // uses the thread stored last.
    return acquireLock(getIndexingLock());
  }
  
  @Override
  synchronized public void releaseLock(IndexingLock pIndexingLock)
  {
    try
    {
      vlogDebug("Release lock {0}", pIndexingLock);
      ClientLockManager clm = getClientLockManager();
      // The owner passed must be the same Thread stored at acquire time, or the lock manager
      // treats it as a different owner.
      clm.releaseWriteLock(pIndexingLock.getIndexingLockName(), pIndexingLock.getIndexingThread());
    }
    catch (LockManagerException lme)
    {
      if (isLoggingError()) logError(lme);
    }
  }
  
  @Override
  synchronized public void releaseLockOnSelf()
  {    
    releaseLock(getIndexingLock());
  }

}
