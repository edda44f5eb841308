/*
 * Exposes one repository item descriptor as a sync end point. It counts, reads, creates, updates
 * and removes items of the configured descriptor through the configured repository, and it wipes
 * the descriptor's rows with a configured SQL statement. Sync runs are guarded with an indexing
 * lock. Every item call passes the descriptor name together with the ID. Write calls cast the
 * repository to MutableRepository and deleteAllItems casts it to GSARepository, so the configured
 * repository must be both for those calls to work. This base version reports no changed items;
 * subclasses override getUpdatedRespositoryIds to supply them.
 */
package atg.textsearch.indexing.mirror.endpoint;

import atg.adapter.gsa.GSARepository;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.service.util.CurrentDate;
import atg.textsearch.indexing.mirror.exception.EndPointSyncException;
import atg.textsearch.indexing.monitor.IndexingLockManager;
import atg.textsearch.indexing.monitor.lock.IndexingLock;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * EndPoints manage the retrieval and storage of repository items 
 * for the IndexSynch service
 * This class can be sublcassed to obtain the data retrieval of a particular repository item
 */
public  class BaseEndPointDescriptorImpl 
	extends GenericService implements EndPointDescriptor{

	public static String CLASS_VERSION =  "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/mirror/endpoint/BaseEndPointDescriptorImpl.java#2 $$Change: 1174377 $";
	
	
	/**
	 * Backs every lookup, view, count and write here, and is cast to a narrower repository type by
	 * the write and bulk-delete paths.
	 */
	private Repository mRepository;
	/**
	 * Passed with each item ID to the repository and also used as the view name, so one value
	 * selects both the item type and the view.
	 */
	private String mRepositoryItemDescriptorName;
	private String mRepositoryItemID;
	/**
	 * Held for callers and printed by toString; no method in this class reads it otherwise.
	 */
	private String[] mPropertiesToSync;
	private CurrentDate mCurrentDate;
	/**
	 * Executed verbatim as a single statement by deleteAllItems inside one explicitly committed
	 * transaction.
	 */
	private String mDeleteSQL;

	
	public Repository getRepository() {
		return mRepository;
	}

	public void setRepository(final Repository pRepository) {
		this.mRepository = pRepository;
	}

	public String getRepositoryItemDescriptorName() {
		return mRepositoryItemDescriptorName;
	}

	public void setRepositoryItemDescriptorName(final String pRepositoryItemDescriptorName) {
		this.mRepositoryItemDescriptorName = pRepositoryItemDescriptorName;
	}

	public String getRepositoryItemID() {
		return mRepositoryItemID;
	}

	public void setRepositoryItemID(final String pRepositoryPrimaryKey) {
		this.mRepositoryItemID = pRepositoryPrimaryKey;
	}

	public String[] getPropertiesToSync() {
		return mPropertiesToSync;
	}
	
	public void setPropertiesToSync(final String[] pPropertiesToSync) {
		this.mPropertiesToSync = pPropertiesToSync;
	}

	/* (non-Javadoc)
	 * @see atg.textsearch.indexing.mirror.endpoint.EndPointDescriptor#getCurrentDate()
	 */
	public CurrentDate getCurrentDate() {
		return mCurrentDate;
	}


	public void setCurrentDate(final CurrentDate pCurrentDate) {
		this.mCurrentDate = pCurrentDate;
	}



	public String getDeleteSQL() {
		return mDeleteSQL;
	}



	public void setDeleteSQL(final String pDeleteSQL) {
		this.mDeleteSQL = pDeleteSQL;
	}

	/**
	 * Indexing lock manager used to manage acquisition/release of 
	 * database lock for IndexingSynch
	 */
	private IndexingLockManager mIndexingLockManager = null;
	
	public IndexingLockManager getIndexingLockManager() {
		return mIndexingLockManager;
	}

	public void setIndexingLockManager(final IndexingLockManager pIndexingLockManager) {
		mIndexingLockManager = pIndexingLockManager;
	}

	
	/**
	 * Handed unchanged to the lock manager on acquire and on release.
	 */
	private IndexingLock mIndexingLock;


	public IndexingLock getIndexingLock() {
		return mIndexingLock;
	}



	public void setIndexingLock(final IndexingLock pIndexingLock) {
		mIndexingLock = pIndexingLock;
	}



	public RepositoryView getRepositoryView() throws RepositoryException {
		return getRepository().getView(getRepositoryItemDescriptorName());
	}

	public RepositoryItemDescriptor getRepositoryItemDescriptor()
			throws RepositoryException {
		return getRepository().getItemDescriptor(getRepositoryItemDescriptorName());
	}

	/* (non-Javadoc)
	 * @see atg.textsearch.indexing.mirror.endpoint.EndPointDescriptor#getCount()
	 */
	public int getCount() throws RepositoryException{
		// An unconstrained query matches every item of the descriptor, so the result is the total
		// item count, for example 0 for an empty table.
		RepositoryView view = getRepositoryView();
		QueryBuilder builder = view.getQueryBuilder();
		final Query query = builder.createUnconstrainedQuery();
		return view.executeCountQuery(query);
	}

	/* (non-Javadoc)
	 * @see atg.textsearch.indexing.mirror.endpoint.EndPointDescriptor#deleteAllItems()
	 */
	public boolean deleteAllItems() throws EndPointSyncException {
		if (isLoggingDebug()){
			logDebug("Performing a doDelete operation on " + 
							getRepositoryItemDescriptorName());
		}
		boolean success  = true;
		Connection conn = null;
		Statement statement = null;
		// A null repository casts without error and is handled just below, while a repository of
		// any other type throws ClassCastException here.
		GSARepository gsaRepository = (GSARepository) getRepository();
		
		if (null == gsaRepository){
			vlogDebug("Reposiotry is null for {0}", getAbsoluteName());
			return false;
		}
	    try {
	    		//TODO - This looks SQL specific
	    		//	    		, will need a iface to do this db behavior 
	    		//                  regardless from except specific
	
	    			
				conn = gsaRepository.getConnection();
				// Turning off auto-commit keeps the delete in one transaction, so it is either
				// committed below or rolled back in the catch block.
				conn.setAutoCommit(false);
				statement = conn.createStatement();
				statement.execute(getDeleteSQL());
				conn.commit(); 
			} catch (SQLException e) {
				if (isLoggingError()){
					logError("Failed to deleteAllItems " + e.getMessage() );
				}
				success = false;
				if (null != conn){
					try {
						// Rollback failures are swallowed so that the original SQLException
						// remains the cause of the thrown exception.
						conn.rollback();
					} catch (SQLException sqle) {}
				}
				throw new EndPointSyncException (
							"Issue performing a doDelete of " + 
									getRepositoryItemDescriptorName(),  e);
			} finally{
				// Runs on both success and failure, closing the statement before its connection
				// and ignoring any close errors.
				if (null != statement){
					try {
						if (isLoggingDebug()){
							logDebug("Closing statemt.");
						}
						statement.close();
						
					} catch (SQLException e) {}
				}
				if (null != conn){
					try {
						if (isLoggingDebug()){
							logDebug("Closing connection.");
						}
						conn.close();
					} catch (SQLException e) {}
				}
			}
	    if (isLoggingDebug()){
	    	logDebug("Performing a doDelete operation completed." + getRepositoryItemDescriptorName());
	    }
	    vlogDebug("InvalidateCache for {0}", getRepository());
	    // Reached only after a successful commit, because the failure path throws. Without it,
	    // cached items for rows that were just deleted could still be served.
	    gsaRepository.invalidateCaches();
		return success;
	}

	@Override
	public RepositoryItem getItem(final String pRepositoryID) throws RepositoryException {
		return getRepository().getItem(pRepositoryID, getRepositoryItemDescriptorName());
	}



	@Override
	public MutableRepositoryItem getItemForUpdate(final String pRepositoryID) throws RepositoryException {
		return getMutableRepository().getItemForUpdate(pRepositoryID, getRepositoryItemDescriptorName());
	}



	@Override
	public void addItem(final MutableRepositoryItem pItem) throws RepositoryException {
		getMutableRepository().addItem(pItem);
	}



	@Override
	public void updateItem(final MutableRepositoryItem pItem) throws RepositoryException {
		getMutableRepository().updateItem(pItem);
	}



	@Override
	public void removeItem(final MutableRepositoryItem pItem) throws RepositoryException {
		// Delegates to the ID overload so both removal paths scope the ID by the descriptor name.
		removeItem(pItem.getRepositoryId());
	}



	@Override
	public MutableRepositoryItem createItem(final String pRepositoryID)	throws RepositoryException {
		return getMutableRepository().createItem(pRepositoryID, getRepositoryItemDescriptorName());
	}



	@Override
	public void removeItem(final String pRepositoryId) throws RepositoryException {
		getMutableRepository().removeItem(pRepositoryId, getRepositoryItemDescriptorName());
	}

	
	/**
	 * Throws ClassCastException when the configured repository does not implement
	 * MutableRepository, which makes every write method fail that way.
	 */
	private MutableRepository getMutableRepository(){
		return (MutableRepository) getRepository();
	}

	@Override
	public void doInitialize() {
	}



	public void doUninitialize() {
	}
	
	/**
	 * Null implementation of the retrieval of changed repository items
	 * extending classes can override and return repository items changed
	 */
	public RepositoryItem[] getUpdatedRespositoryIds() throws RepositoryException {
		if (isLoggingDebug()){
			logDebug("Call to getUpdatedRespositoryIds in BaseEndPointDescriptorImpl will return null");
		}
		// Returns null rather than an empty array, so callers of the base class must handle null
		// as the result for no changes.
		return null;
	}

	/**
	 * Prints out the EndPoint Information
	 */
	@Override
	public String toString() {
		// Lists only the repository, descriptor, ID, properties and delete SQL; the lock, lock
		// manager and date service are left out.
		return "EndPointDescriptor [mRepository=" + mRepository
				+ ", mRepositoryItemDescriptorName="
				+ mRepositoryItemDescriptorName + ", mRepositoryItemID="
				+ mRepositoryItemID + ", mPropertiesToSync="
				+ Arrays.toString(mPropertiesToSync) + ", mDeleteSQL="
				+ mDeleteSQL + "]";
	}



	/* (non-Javadoc)
	 * @see atg.textsearch.indexing.mirror.endpoint.EndPointDescriptor#acquireSyncLock()
	 */
	@Override
	public boolean acquireSyncLock() {
		// Fails closed: a missing manager or a missing lock gives false, so a sync cannot proceed
		// without locking.
		if (null == getIndexingLockManager()){
			vlogDebug("No Indexing Lock Manager defined for {0}", getAbsoluteName());
			return false;
		}
		if (null == getIndexingLock()){
			vlogDebug("No Indexing Lock defined for {0}", getAbsoluteName());
			return false;
		}
		// Both null checks have passed at this point, so the result is whatever the manager
		// reports for this lock.
		if (null != getIndexingLockManager()){
			return getIndexingLockManager().acquireLock(getIndexingLock());
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see atg.textsearch.indexing.mirror.endpoint.EndPointDescriptor#releaseSyncLock()
	 */
	@Override
	public void releaseSyncLock() {
		// Only logs a missing lock and does not return. If a manager is configured, its
		// releaseLock still receives a null lock.
		if (null == getIndexingLock()){
			vlogDebug("No Indexing Lock defined for {0}", getAbsoluteName());
		}
		// Release is skipped only when no manager is configured, which mirrors the acquire path
		// failing in the same case.
		if (null != getIndexingLockManager()){
			getIndexingLockManager().releaseLock(getIndexingLock());
		}else{
			vlogDebug("No Indexing Lock Manager defined for {0}", getAbsoluteName());
		}
	}

}
