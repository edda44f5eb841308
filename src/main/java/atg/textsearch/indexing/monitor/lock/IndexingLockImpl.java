/*
 * Holds the name, description and holder Thread of one indexing lock as plain configurable
 * properties. The name is the key that the lock manager passes to the client lock manager when it
 * acquires or releases the lock. The holder thread is the owner that the lock manager later
 * releases with.
 */
package atg.textsearch.indexing.monitor.lock;

import atg.nucleus.GenericService;

public class IndexingLockImpl 
extends GenericService 
implements IndexingLock {

   public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/monitor/lock/IndexingLockImpl.java#2 $$Change: 1174377 $";


  // -------------------------------------------------------------------------
  // Properties
  // -------------------------------------------------------------------------

  

  //-----------------------------------
  // property: IndexingLockName
  //-----------------------------------
  private String mIndexingLockName = "";

  /**
   * @return IndexingLockName
   */
  @Override
  public String getIndexingLockName() {
    // IndexingLockManagerImpl acquires and releases the write lock under this name.
    return mIndexingLockName;
  }

  /**
   * @param pIndexingLockName
   */
  public void setIndexingLockName(String pIndexingLockName) {
    this.mIndexingLockName = pIndexingLockName;
  }

  //-----------------------------------
  // property: IndexingLockDescription
  //-----------------------------------
  private String mIndexingLockDescription = "";
   
  /**
   * @return IndexingLockDescription
   */
  @Override
  public String getIndexingLockDescription() {
    return mIndexingLockDescription;
  }

  /**
   * @param pIndexingLockDescription
   */
  public void setIndexingLockDescription(String pIndexingLockDescription) {
    this.mIndexingLockDescription = pIndexingLockDescription;
  }
  
  //-----------------------------------
  // property: IndexingThread
  //-----------------------------------
  public Thread mIndexingThread;
  /**
   * @return mIndexingThread
   */
  @Override
  public Thread getIndexingThread() {
    return mIndexingThread;
  }

  /**
   * @param pIndexingThread
   */
  @Override
  public void setIndexingThread(Thread pIndexingThread) {
    // The lock manager sets this only after a grant, and releasing uses whichever thread was
    // stored last, so replacing it before a release changes which owner gets released.
    this.mIndexingThread = pIndexingThread;
  }
    
  
  //---------------------------------------------------------------------------
  // methods
  //---------------------------------------------------------------------------
  
  @Override
  public String toString()
  {
    // Shows the name and the holder thread but not the description; the thread prints as null
    // before any grant.
    return "IndexingLockImpl [mIndexingLockName="+ mIndexingLockName+", mIndexingThread="+mIndexingThread+"]";
  }
}
