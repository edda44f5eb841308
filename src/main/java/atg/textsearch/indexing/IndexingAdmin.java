package atg.textsearch.indexing;

import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.service.dynamo.LangLicense;
import atg.textsearch.indexing.monitor.IndexingLockManager;
import atg.textsearch.indexing.session.IndexingSession;

import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class, administering index operations.
 *
 */
public class IndexingAdmin extends GenericService implements IndexingListener{

    /** Class version */
    public static String CLASS_VERSION = 
            "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/IndexingAdmin.java#4 $$Change: 1181379 $";
    
    /**
     * Same bundle name as the search client, so both classes read their messages from a single
     * resource set.
     */
    static final String MY_RESOURCE_NAME = "atg.textsearch.Resources";
    
    /**
     * Message, used to inform of the error during indexing operation run.
     */
    static final String INDEXING_RUN_ERROR = "index.indexing.error.run";
    
    /**
     * Message, used to warn that indexing session is currently indexing.
     */
    static final String INDEXING_RUNNING = "index.session.isIndexing";

    /**
     * Message to notify the user that the indexing session is not running.
     */
    static final String INDEXING_SESSION_NOT_RUNNING = "index.session.notRunning";

    /**
     * Message, used to notify the user that there was an error in an attempt to obtain indexing lock.
     */
    static final String ACQUIRE_LOCK_ERROR = "index.indexing.error.acquireLock";

    /**
     * Resource bundle, used by this class
     */
    static ResourceBundle sResourceBundle = LayeredResourceBundle.getBundle(
            MY_RESOURCE_NAME, LangLicense.getLicensedDefault());
    
    /**
     *  Counts the indexing locks currently acquired. When it drops back to zero,
     *  the IndexingLockManager lock is released.
     */
    private AtomicInteger mIndexingCount = new AtomicInteger(0);

    /**
     * Must be configured before baseline() is called. acquireWriteLock and releaseLock dereference
     * it without a null check.
     */
    private IndexingLockManager mIndexingLockManager;

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    //  Getter Setter Properties
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------

    /**
     * @return the mIndexingLockManager
     */
    public IndexingLockManager getIndexingLockManager() {
        return mIndexingLockManager;
    }

    /**
     * @param pIndexingLockManager 
     */
    public void setIndexingLockManager(IndexingLockManager pIndexingLockManager) {
        this.mIndexingLockManager = pIndexingLockManager;
    }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    //  Methods
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------

    /**
     * Initial, or baseline index operations - after this, all changes are managed through
     * incremental indexing operations.
     * 
     * Method acquires indexing lock, which won't be released until the indexing operation completes.
     */
    synchronized public boolean baseline( IndexingOutputConfig pIndexingOutputConfig) {
        
        // Throws NullPointerException if the config itself is null. A null session is handled
        // below with a warning instead.
        IndexingSession indexingSession = pIndexingOutputConfig.getIndexingSession();

        if ((null != indexingSession) && (indexingSession.isRunning())) {

            // Refuses to start a baseline while the session is already indexing. The write lock is
            // not attempted, so the stack count is not changed.
            if (!indexingSession.isIndexing()) {
                boolean bAcquiredWriteLock = acquireWriteLock(pIndexingOutputConfig);
                
                if (bAcquiredWriteLock) {
                    // This instance registers as the listener so that indexingComplete can release
                    // the baseline lock when the run ends.
                    indexingSession.setIndexingListener(this);
                    // The lock is held until indexingComplete fires. If the session never calls
                    // back, the lock and the stack count stay raised.
                    return indexingSession.baseline(pIndexingOutputConfig);
                    
                } 
                else {

                    // Lock failures appear to the user as a generic run error. The more specific
                    // reason goes to the error log only.
                    pIndexingOutputConfig.addValidationMessage(
                            "error", 
                            sResourceBundle.getString(INDEXING_RUN_ERROR));
                    if (isLoggingError()) {
                        logError(sResourceBundle.getString(ACQUIRE_LOCK_ERROR));
                    }
                }
            } 
            else {
                pIndexingOutputConfig.addValidationMessage(
                        "info", 
                        sResourceBundle.getString(INDEXING_RUNNING));
            }
        } 
        else {
            pIndexingOutputConfig.addValidationMessage(
                    "warning", 
                    sResourceBundle.getString(INDEXING_SESSION_NOT_RUNNING));
        }
        
        // Reached on every path that did not start a baseline.
        return false;
    }

    /**
     * Manual index operation, run through the indexing session.
     */
    synchronized public boolean manual(IndexingOutputConfig pIndexingOutputConfig) 
    {
        boolean indexing = false;
        IndexingSession indexingSession = pIndexingOutputConfig.getIndexingSession();
        
        // Manual runs take no write lock and register no listener. indexingComplete therefore
        // never fires for them through this instance.
        if ((null != indexingSession) && (indexingSession.isRunning())) {
            
            if (!indexingSession.isIndexing()) {
                indexing = indexingSession.manual(pIndexingOutputConfig);
            } 
            else {
                pIndexingOutputConfig.addValidationMessage(
                        "info", 
                        sResourceBundle.getString(INDEXING_RUNNING));
            }
        } 
        else {
            // Unlike baseline(), a missing or stopped session here produces no validation message,
            // only an error log entry.
            if (isLoggingError()) {
                logError(sResourceBundle.getString(INDEXING_SESSION_NOT_RUNNING));
            }
        }

        return indexing;
    }
    
    /**
     * Perform an incremental update to the index.
     */
    synchronized public boolean increment(IndexingOutputConfig pIndexingOutputConfig) 
    {
        boolean indexing = false;
        IndexingSession indexingSession = pIndexingOutputConfig.getIndexingSession();

        if ((null != indexingSession) && (indexingSession.isRunning())) {

            if (!indexingSession.isIndexing()) {
                vlogDebug("Starting incremental index for {0}", 
                        pIndexingOutputConfig.getAbsoluteName());

                // The listener is registered so completion is reported. However, isBaselineLock
                // stays false unless a baseline set the thread, so no lock is released.
                indexingSession.setIndexingListener(this);

                indexing = indexingSession.increment(pIndexingOutputConfig);


            } 
            else {
                vlogDebug("Indexing session is currently indexing, " +
                        "cannot perform incremental index {0}",
                        pIndexingOutputConfig.getAbsoluteName());
            }
        } 
        else {
            if (isLoggingError()) {
                logError(sResourceBundle.getString(INDEXING_SESSION_NOT_RUNNING));
            }
        }

        return indexing;
    }
    
    // -------------------------------------------
    //
    // Methods implementing IndexingListener
    //
    // -------------------------------------------

    /**
     * This method is invoked by an indexing operation, when indexing is complete. This
     * is the spot where appropriate locks are released.
     */
    @Override
    synchronized public void indexingComplete(
            IndexingOutputConfig pIndexingOutputConfig) {
        // The listener is cleared first so that a later run registers again. This throws
        // NullPointerException if the session is null.
        pIndexingOutputConfig.getIndexingSession().setIndexingListener(null);
        
        // Only a baseline sets the indexing thread, so incremental completions do not decrement
        // the stack.
        if (isBaselineLock(pIndexingOutputConfig))
            releaseLock(pIndexingOutputConfig);
        
        if (isLoggingDebug()) {
            vlogDebug("Completed index operation for {0}", 
                    pIndexingOutputConfig.getAbsoluteName());
        }
    }

    // -------------------------------------------
    //
    // private helper methods
    //
    // -------------------------------------------
    
    /**
     * Attempt to acquire the write lock for this indexing session. If it's already
     * locked, this method will also take care of proper chained locking.
     */
    synchronized private boolean acquireWriteLock(IndexingOutputConfig pIndexingOutputConfig)
    {
        boolean lockAcquired = false;
        boolean haveIndexingLock = false;
        
        if (isIndexStackEmpty()) {
            // Only the first lock in the stack takes the manager-wide self lock. Nested
            // acquisitions rely on the existing one.
            haveIndexingLock = getIndexingLockManager().acquireLockOnSelf();
            if (true == haveIndexingLock) {
                // The non-null thread marks this lock as a baseline, as checked by isBaselineLock.
                // The thread object is never started.
                pIndexingOutputConfig.getIndexingLock().setIndexingThread( new Thread() );
            }
            else {
                vlogError("Cannot obtain IndexingLockManager lock for {0}",
                       pIndexingOutputConfig.getAbsoluteName());                
            }
        }
        
        // When the stack is empty and the self lock failed, the per-session lock is not attempted.
        // The method returns false and the count is unchanged.
        if (isIndexStackEmpty() && (!haveIndexingLock)) {
            vlogError("Cannot proceed with indexing operation, due to no " +
                    "IndexingLockManager lock being available for {0}",
                     pIndexingOutputConfig.getAbsoluteName());
        } 
        else {
            // lock
            lockAcquired = getIndexingLockManager().acquireLock(pIndexingOutputConfig.getIndexingLock());
            
            // indicate that index stack has grown by 1
            incrementIndexStack(lockAcquired);

            // A refused per-session lock gives back the self lock taken above and its baseline mark.
            if (haveIndexingLock && !lockAcquired) {
                getIndexingLockManager().releaseLockOnSelf();
                pIndexingOutputConfig.getIndexingLock().setIndexingThread(null);
            }
        }
        
        // True only when the per-session lock was granted, and only then has the stack count been
        // incremented.
        return lockAcquired;
    }
    
    /**
     * Releases the lock on the session
     */
    private void releaseLock( IndexingOutputConfig pIndexingOutputConfig)
    {
        // This is called only after a successful baseline, which keeps the count from dropping
        // below zero.
        vlogDebug("Releasing lock for {0}", pIndexingOutputConfig.getIndexingLock());
        
        // decrement the index stack, and release the IndexingLockManager lock
        decrementIndexStack();
        // The self lock is released when the count returns to zero. For example, two baselines
        // take the count to 2; the first release leaves it at 1 and the second releases the self
        // lock.
        if (isIndexStackEmpty()) {
            vlogDebug("Releasing lock for IndexingLockManager");
            getIndexingLockManager().releaseLockOnSelf();
        }
        
        // release the sesion lock
        getIndexingLockManager().releaseLock(pIndexingOutputConfig.getIndexingLock());
        // Clearing the thread means a second completion callback will not release the lock again.
        pIndexingOutputConfig.getIndexingLock().setIndexingThread(null);
        
    }
    
    /**
     * Determines if the session is holding a baseline lock, as opposed to 
     * just incremental
     */
    private boolean isBaselineLock( IndexingOutputConfig pIndexingOutputConfig)
    {
        // A non-null thread is set only in acquireWriteLock after the self lock is obtained.
        return (null != pIndexingOutputConfig.getIndexingLock().getIndexingThread());
    }
    
    /**
     * Increase the index stack by 1, iff an acquired lock has been confirmed
     */
    private void incrementIndexStack( boolean pIncreaseStack){
        // A failed acquisition leaves the count unchanged, so acquires and releases stay balanced.
        if (true == pIncreaseStack) {
            mIndexingCount.incrementAndGet();        
        }
    }
    
    /**
     * This does not guard against going below zero. Callers must pair it with a successful
     * increment.
     */
    private void decrementIndexStack(){
        mIndexingCount.decrementAndGet();        
    }
    
    /**
     * All callers are synchronized on this instance, so the check and the later change to the
     * count are not interleaved.
     */
    private boolean isIndexStackEmpty(){
        return mIndexingCount.intValue() == 0;        
    }

}
