package atg.textsearch.indexing.mirror;

import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.ServiceException;
import atg.repository.ItemDescriptorImpl;
import atg.repository.MutableRepositoryItem;
import atg.repository.PagedQueryIterator;
import atg.repository.PropertiesChangedEvent;
import atg.repository.PropertiesChangedListener;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.scheduler.Schedulable;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;
import atg.service.scheduler.SingletonSchedulableService;
import atg.textsearch.indexing.mirror.endpoint.EndPointDescriptor;
import atg.textsearch.indexing.mirror.exception.EndPointSyncException;

import java.util.NoSuchElementException;
import java.util.Objects;

import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

public class RepositoryEndPointsBridger extends SingletonSchedulableService implements PropertiesChangedListener, Schedulable {

    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/mirror/RepositoryEndPointsBridger.java#3 $$Change: 1179550 $";

    private EndPointDescriptor mSource;
    private EndPointDescriptor mDestination;
    private TransactionManager mTransactionManager;

    /**
     * @return source end point.
     */
    public EndPointDescriptor getSource() {
        return mSource;
    }

    /**
     * @param pSource - end point descrpitor for the source end point.
     */
    public void setSource(EndPointDescriptor pSource) {
        this.mSource = pSource;
    }

    /**
     * @return destination end point.
     */
    public EndPointDescriptor getDestination() {
        return mDestination;
    }

    /**
     * @param pDestination - destination end point descriptor for the destination repository, is used for mirroring source to.
     */
    public void setDestination(EndPointDescriptor pDestination) {
        this.mDestination = pDestination;
    }

    /**
     * @return transaction manager.
     */
    public TransactionManager getTransactionManager() {
        return mTransactionManager;
    }

    /**
     * @param pTransactionManager - transaction manager used for syncing.
     */
    public void setTransactionManager(TransactionManager pTransactionManager) {
        this.mTransactionManager = pTransactionManager;
    }

    public int mPageSize = 1000;

    /**
     * @return page size.
     */
    public int getPageSize() {
        return mPageSize;
    }

    /**
     * @param pPageSize - page size to paged through source items.
     */
    public void setPageSize(int pPageSize) {
        this.mPageSize = pPageSize;
    }

    public boolean mIncrementalUpdatesEnabled = false;

    /**
     * @return is incremental updates enabled.
     */
    public boolean isIncrementalUpdatesEnabled() {
        return mIncrementalUpdatesEnabled;
    }

    /**
     * @param pIncrementalUpdatesEnabled - enable incremental updates.
     */
    public void setIncrementalUpdatesEnabled(boolean pIncrementalUpdatesEnabled) {
        this.mIncrementalUpdatesEnabled = pIncrementalUpdatesEnabled;
    }

    private boolean mIncrementalUpdateRunning = false;

    /**
     * @return incremental updated is currently running.
     */
    public boolean isIncrementalUpdateRunning() {
        return mIncrementalUpdateRunning;
    }

    /**
     * @param pIncrementalUpdatesRunning - updates are running.
     */
    public void setIncrementalUpdateRunning(boolean pIncrementalUpdatesRunning) {
        this.mIncrementalUpdateRunning = pIncrementalUpdatesRunning;
    }

    /**
     * Start Service
     * @exception ServiceException if anything goes wrong
     **/
    @Override
    public void doStartService() throws ServiceException {
        super.doStartService();
        try {
            // Any repository or sync failure here is rethrown as ServiceException, so the service
            // fails to start instead of running with an unsynced destination.
            initializeEndPoints();
            syncOnStartup();
            ((ItemDescriptorImpl) getSource().getRepositoryItemDescriptor()).addPropertiesChangedListener(this);
            vlogInfo("Service {0} started.", getAbsoluteName());
        }
        catch(RepositoryException | EndPointSyncException e) {
            vlogError("FAILED to start service {0}", e);
            throw new ServiceException(e);
        }
    }

    /**
     * Stop Service 
     * @exception ServiceException if anything goes wrong
     **/
    @Override
    public void doStopService() throws ServiceException {
        super.doStopService();
        vlogInfo("Service {0} stopped.", getAbsoluteName());
    }

    /**
     * Runs an incremental update when incremental updates are enabled.
     */
    public void doScheduledTask(Scheduler pScheduler, ScheduledJob pJob) {
        // When incremental updates are disabled, scheduled runs only log at debug level; change
        // events still reach propertiesChanged and are applied.
        if(isIncrementalUpdatesEnabled()) {
            vlogDebug("Incrementing {0}", getJobName());
            doIncrementalUpdate();
        }
        else {
            vlogDebug("Incremental paused for {0},  isIncrementalUpdatesEnabled: {1},", getJobName(), isIncrementalUpdatesEnabled());
        }
    }

    /**
     * Initializes the destination and source end points.
     */
    private void initializeEndPoints() {
        // The destination is initialized before the source; both must be ready before
        // syncOnStartup reads their counts.
        getDestination().doInitialize();
        getSource().doInitialize();
    }

    /**
     * Initialization on startup.
     * @throws EndPointSyncException
     * @throws RepositoryException
     */
    private void syncOnStartup() throws EndPointSyncException, RepositoryException {
        vlogDebug("In syncOnStartup sync for {0}", getSource().getRepositoryItemDescriptorName());
        try {
            // Counts alone decide whether a sync is needed: equal counts with different items or
            // values are treated as synced, and any count difference triggers a full delete and
            // copy.
            if (!isSynced()) {
                vlogDebug("Source {0} is not synced", getSource().getRepositoryItemDescriptorName());

                try {
                    // destination end point is not synced source details, will sync.
                    doSync();
                } 
                catch (EndPointSyncException epse) {
                    if(isLoggingError()){
                        logError(epse);
                    }

                    throw epse;
                }
            } 
            else {
                vlogDebug("Source {0} is synced no action needed.", getSource().getRepositoryItemDescriptorName());
                // item is synced, nothing to do..
            }
        } 
        catch (RepositoryException re) {
            if(isLoggingError()){
                logError(re);
            }

            throw re;
        }
    }

    /**
     * 
     * @return returns true if sync was performed
     * @throws EndPointSyncException
     */
    public boolean doSync() throws EndPointSyncException {
        boolean synced = false;
        try {
            // When the lock cannot be taken, nothing is deleted or copied and false is returned.
            if (getSource().acquireSyncLock()) {
                vlogDebug("Syncing is allowed for end point.");

                try {
                    /* remove items from the destinations */
                    getDestination().deleteAllItems();
                    syncEndPoints();
                }
                finally {
                    // Released whether or not the sync succeeded, so a later sync can take it.
                    getSource().releaseSyncLock();
                }
                synced = true;
            } 
            else {
                vlogDebug("Failed to aquired lock to allow syncing");
            }
        }
        catch (EndPointSyncException epse) {
            if(isLoggingError()){
                logError(epse);
            }

            throw epse;
        }

        return synced;
    }

    /**
     * @see atg.repository.PropertiesChangedListener#propertiesChanged(atg.repository.PropertiesChangedEvent)
     */
    public void propertiesChanged(PropertiesChangedEvent pEvent) {

        if (isLoggingDebug()){
            vlogDebug("properties changed event for {0}", pEvent);
        }

        // Only update, delete and insert are handled; any other event type is ignored without
        // logging.
        switch (pEvent.getType()) {
        case PropertiesChangedEvent.UPDATE:
            updateItem(pEvent);
            break;

        case PropertiesChangedEvent.DELETE:
            deleteItem(pEvent);
            break;

        case PropertiesChangedEvent.INSERT:
            insertItem(pEvent);
            break;

        default:
            break;
        }
    }

    /**
     * If no other incremental update is running,
     * gets a list of items which have been updated
     * and performs an update for each item.
     */
    private synchronized void doIncrementalUpdate() {
        // The method is synchronized, so while the lock is held the flag is always false on entry
        // and the else branch is not reached through this method; the flag is also visible through
        // its public getter and setter.
        if (!isIncrementalUpdateRunning()) {
            vlogDebug("Performing an incremental update");
            try {
                setIncrementalUpdateRunning(true);

                RepositoryItem[] updatedIds = getSource().getUpdatedRespositoryIds();

                vlogDebug("Updated Ids {0}", (Object[])updatedIds);

                // A null result means no updates; each returned item is handled by its id, and a
                // failure on one id is logged inside updateItemById, so the other ids still go on.
                if (null != updatedIds) {
                    for (RepositoryItem updatedRepositoryId : updatedIds) {
                        updateItemById(updatedRepositoryId.getRepositoryId());
                    }
                } 
                else {
                    vlogDebug("No updated repository items");
                }
            } 
            catch (RepositoryException re) {
                vlogError("Failed to perform incremental update ", re);
            } 
            finally {
                // Cleared in finally so a failed run does not block later runs.
                setIncrementalUpdateRunning(false);
            }
        } 
        else {
            vlogDebug("Service {0} is not active or incremental update is disabled.", getAbsoluteName());
        }
    }

    /**
     * Returns true if the destination and source have the same count of repository items.
     * @return return is sources and destination in sync. 
     * @throws RepositoryException
     */
    private boolean isSynced() throws RepositoryException {
        int destCount = getDestination().getCount();
        int sourceCount = getSource().getCount();
        return destCount == sourceCount;
    }

    /**
     * Starts the syncing of the repository items.
     * @throws EndPointSyncException
     */
    private void syncEndPoints() throws EndPointSyncException  {
        if (isLoggingDebug()) {
            vlogDebug("Syncing {0}", getSource().getRepositoryItemDescriptorName());
        }

        try {

            PagedQueryIterator pageIterator = getSourcePagedQueryIterator();
            // Defensive check: getSourcePagedQueryIterator always builds a new iterator, so this
            // branch is not reached with the shown code.
            if (null == pageIterator) {
                String errorMsg = "No Paged Query Iterator available for " + getName();
                if(isLoggingError()) {
                    logError(errorMsg);
                }
                throw new EndPointSyncException(errorMsg);
            }

            TransactionDemarcation td = new TransactionDemarcation();
            TransactionManager transactionManager = getTransactionManager();
            // Checked before begin so a missing transaction manager fails with a clear message; it
            // must be set for a full sync.
            if (null == transactionManager) {
                String errorMsg = "No transaction manager defined for repository bridger " + getName();
                if(isLoggingError()) {
                    logError(errorMsg);
                }

                throw new EndPointSyncException(errorMsg);
            }

            try {
                // Isolation level 4 is the JDBC constant for repeatable read; the whole copy runs
                // in one transaction, so a failure rolls back every item added in it.
                td.begin(transactionManager, 4);

                syncItemsToDestination(pageIterator);
            }
            catch (RepositoryException e) {
                // Marked for rollback so that end() does not commit a partial copy.
                try {
                    transactionManager.setRollbackOnly();
                }
                catch (SystemException se) {
                    if(isLoggingError()) {
                        logError(se);
                    }
                }
                throw e;
            }
            finally {
                td.end();
            }
        }
        catch (RepositoryException e) {
            if(isLoggingError()) {
                logError(e);
            }
            // The cause is appended to the message as text, not passed on as the cause of the new
            // exception.
            throw new EndPointSyncException("Problem performing repository sync " + toString() + e);
        }
        catch(TransactionDemarcationException tde) {
            if(isLoggingError()) {
                logError(tde);
            }
            throw new EndPointSyncException("Problem performing repository sync with transaction demarcation " + toString() + tde);
        }

        vlogDebug("Syncing Completed {0}", getSource().getRepositoryItemDescriptorName());
    }

    /**
     * Gets the PageQueryIterator for the source end point. Used to page through source items.
     * @return paged query iterator
     * @throws RepositoryException
     */
    private PagedQueryIterator getSourcePagedQueryIterator() throws RepositoryException {
        EndPointDescriptor sourceEndPoint = getSource();
        PagedQueryIterator pageIterator = new PagedQueryIterator(sourceEndPoint.getRepositoryView(),
                sourceEndPoint.getRepositoryItemID());
        // Page size controls how many source items each next() call returns, with a default of
        // 1000; a source of 2500 items arrives as pages of 1000, 1000 and 500.
        pageIterator.setPageSize(getPageSize());
        return pageIterator;
    }

    /**
     * Cycles through all of the items in a pages paged query iterator and copies them to the destination.
     * @param pPageIterator
     * @throws RepositoryException
     */
    private void syncItemsToDestination(PagedQueryIterator pPageIterator) throws RepositoryException {
        RepositoryItem[] items = null;
        try {
            // The loop has no end condition of its own; it stops only when next() throws
            // NoSuchElementException, which is caught below as the normal end of paging. An empty
            // page still goes through the loop without copying anything.
            while (true) {
                items = pPageIterator.next();

                vlogDebug("Number of items retreived {0}",String.valueOf(items.length));

                for (RepositoryItem item : items) {
                    syncItemToDestination(item);
                }
            }
        } 
        catch (NoSuchElementException e) {
            // no more elements to sync..
        }
    }

    /**
     * Syncs the the source item to the destination
     * @param pItem
     * @throws RepositoryException
     */
    private void syncItemToDestination(RepositoryItem pItem) throws RepositoryException {

        // The new item gets the source repository id, so source and destination ids match one to
        // one, which updateItemById and deleteItemById depend on.
        MutableRepositoryItem copyItem = getDestination().createItem(pItem.getRepositoryId());

        /* set the id */
        copyItem.setPropertyValue(getDestination().getRepositoryItemID(), pItem.getRepositoryId());

        // With no properties to sync, the item is not added at all, so after a full sync the
        // destination stays empty and its count differs from the source.
        if (null != getDestination().getPropertiesToSync()) {
            for (String propertyToSync : getDestination().getPropertiesToSync()) {
                copyItem.setPropertyValue(propertyToSync, pItem.getPropertyValue(propertyToSync));
            }

            getDestination().addItem(copyItem);
        } 
        else {
            vlogError("No properties defined for syncing for {0}", getDestination().getName());
        }
    }

    /**
     * Copy properties from one item to an other
     * @param pCopyToItem
     * @param pCopyFromItem
     * @param pPropertiesToCopy
     */
    private void copyItem(MutableRepositoryItem pCopyToItem, RepositoryItem pCopyFromItem, String[] pPropertiesToCopy) {
        if (null != pPropertiesToCopy) {
            // The properties come from the destination descriptor, not from pPropertiesToCopy; the
            // parameter only decides whether to copy or log.
            for (String propertyToSync : getDestination().getPropertiesToSync()) {
                pCopyToItem.setPropertyValue(propertyToSync, pCopyFromItem.getPropertyValue(propertyToSync));
            }
        } 
        else {
            vlogError("No properties defined for syncing copying");
        }
    }

    /**
     * Update an item from the properties changed event
     * @param pEvent
     */
    private void updateItem(PropertiesChangedEvent pEvent) {
        vlogDebug("Item updating [{0}]", pEvent.getItem() == null ? pEvent.getRepositoryId():pEvent.getItem());

        updateItemById(pEvent.getRepositoryId());
    }

    /**
     * Updates the item on the destination. Checks to seee if the item does exist.
     * If it does not exist then it inserts the source repository item.
     * @param pRepositoryId
     */
    private synchronized void updateItemById(String pRepositoryId) {
        try {
            RepositoryItem sourceItem = getSource().getItem(pRepositoryId);

            if (null != sourceItem) {
                MutableRepositoryItem destinationItem = getDestination().getItemForUpdate(sourceItem.getRepositoryId());
                if (null != destinationItem) {
                    // Writes only when at least one synced property differs, so an item that is
                    // already equal causes no destination write.
                    if (!isEqual(sourceItem, destinationItem, getDestination().getPropertiesToSync())) {
                        copyItem(destinationItem, sourceItem, getDestination().getPropertiesToSync());
                        getDestination().updateItem(destinationItem);

                        vlogDebug("Item updated [{0}]", pRepositoryId);
                    }
                } 
                else {
                    vlogDebug("Item {0} is not available in destination, will be inserted.", pRepositoryId);
                    // An item missing from the destination is inserted rather than updated, so an
                    // update event for an item not yet mirrored still creates it.
                    insertItemById(pRepositoryId);
                }
            } 
            else {
                // Source item is gone, so nothing is changed in the destination; a deletion is
                // handled only through a delete event.
                vlogError("Item {0} is not available in source repository", pRepositoryId);
            }
        } 
        catch (RepositoryException e) {
            vlogError("FAILED trying to update destination respository item {0}", getDestination().getRepositoryItemDescriptorName());
            vlogError("Exception : {0}", e);
        }
    }

    /**
     * Determines if one source item is equal to a destination item
     * @param pItemOne
     * @param pItemTwo
     * @param pPropertiesToCopy
     * @return
     */
    private boolean isEqual(RepositoryItem pItemOne, RepositoryItem pItemTwo, String[] pPropertiesToCopy) {
        if (null != pPropertiesToCopy) {
            // The comparison also uses the destination descriptor's list; with a null list this
            // returns true, so the update in updateItemById is skipped.
            for (String propertyToSync : getDestination().getPropertiesToSync()) {
                Object propertyToCompare = pItemOne.getPropertyValue(propertyToSync);
                Object propertyToCompareTo = pItemTwo.getPropertyValue(propertyToSync);

                vlogDebug("Comparing ID:{0}, Property: {1}, value1: {2}, value2: {3}", 
                        pItemOne.getRepositoryId(), propertyToSync, propertyToCompare, propertyToCompareTo);

                // Objects.equals treats two nulls as equal and a null against a value as
                // different, so a property cleared on one side counts as a change.
                if (!Objects.equals(propertyToCompare, propertyToCompareTo)) {
                    vlogDebug("Property {0} is not equal: value1: {1}, value2: {2}", 
                            propertyToSync, propertyToCompare, propertyToCompareTo);

                    return false;
                }
            }
        } 
        else {
            if(isLoggingError()){
                logError("No properties defined for comparsion.");
            }
        }

        return true;
    }

    /**
     * Inserts a new item into the destination from the source repository.
     * @param pEvent
     */
    private void insertItem(PropertiesChangedEvent pEvent) {
        vlogDebug("Item inserting [{0}]", pEvent.getItem() == null ? pEvent.getRepositoryId():pEvent.getItem());
        insertItemById(pEvent.getRepositoryId());
    }

    /**
     * Inserts the item by id to the destination.
     * @param pRepositoryId
     */
    private synchronized void insertItemById(String pRepositoryId) {
        try {
            RepositoryItem sourceItem = getSource().getItem(pRepositoryId);
            if (null != sourceItem) {
                MutableRepositoryItem itemToInsert = getDestination().createItem(sourceItem.getRepositoryId());
                copyItem(itemToInsert, sourceItem, getDestination().getPropertiesToSync());
                getDestination().addItem(itemToInsert);

                vlogDebug("Item inserted [{0}]", pRepositoryId);
            } 
            else {
                vlogError("Item {0} is not available in source repository", pRepositoryId);
            }
        } 
        catch (RepositoryException e) {
            vlogError("FAILED trying to insert destination respository item {0}",  getDestination().getRepositoryItemDescriptorName());
            vlogError(e.getMessage());
        }
    }

    /**
     * Delete a repository item which has raised the event.
     * @param pEvent
     */
    private void deleteItem(PropertiesChangedEvent pEvent) {
        vlogDebug("Item deleting [{0}]", pEvent.getItem() == null ? pEvent.getRepositoryId():pEvent.getItem()) ;
        deleteItemById(pEvent.getRepositoryId());
    }

    /**
     * Deletes the item with the given id from the destination.
     * @param pRepositoryId
     */
    private synchronized void deleteItemById(String pRepositoryId) {
        try {
            // Removes by repository id only, relying on destination ids matching source ids.
            getDestination().removeItem(pRepositoryId);

            if(isLoggingDebug()){
                vlogDebug("Item deleted [{0}]", pRepositoryId);
            }
        } 
        catch (RepositoryException e) {
            if(isLoggingError()){
                vlogError("FAILED trying to delete destination respository item {0}", getDestination().getRepositoryItemDescriptorName());
                vlogError(e.getMessage());
            }
        }
    }

    @Override
    public String toString() {
        // Prints the end points, transaction manager and page size, but leaves out the incremental
        // update flags.
        return "RepositoryBridger [mSource=" + mSource + ", mDestination=" + mDestination + ", mTransactionManager=" +
        mTransactionManager + ", mPageSize=" + mPageSize + "]";
    }
}
