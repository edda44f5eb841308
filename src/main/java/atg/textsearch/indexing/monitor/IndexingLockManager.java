/*
 * Declares how a caller acquires and releases an IndexingLock, either one passed in or the
 * manager's own configured lock; acquiring returns whether the lock was granted.
 */
package atg.textsearch.indexing.monitor;

import atg.textsearch.indexing.monitor.lock.IndexingLock;

public interface IndexingLockManager {

   public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/monitor/IndexingLockManager.java#2 $$Change: 1174377 $";


  public boolean acquireLock(IndexingLock pIndexingLock);
  public void releaseLock(IndexingLock pIndexingLock);
  public boolean acquireLockOnSelf();
  public void releaseLockOnSelf();
  public IndexingLock getIndexingLock();
  
}
