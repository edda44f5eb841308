/*
 * Describes a named lock with a description and the Thread recorded as its holder, which a lock
 * manager sets when it grants the lock.
 */
package atg.textsearch.indexing.monitor.lock;

public interface IndexingLock {

   public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/monitor/lock/IndexingLock.java#2 $$Change: 1174377 $";


  public String getIndexingLockName();
  public String getIndexingLockDescription();
  public Thread getIndexingThread();
  public void setIndexingThread(Thread pThread);
}
