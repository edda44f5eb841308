package atg.textsearch.indexing.mirror.endpoint;

import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.service.util.CurrentDate;
import atg.textsearch.indexing.mirror.exception.EndPointSyncException;

/**
 * EndPoint is not necessarily a service, its a artifact 
 */
public interface EndPointDescriptor {
		
	public static final String CLASS_VERSION =  "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/mirror/endpoint/EndPointDescriptor.java#2 $$Change: 1174377 $";
	
	public Repository getRepository();
	
	public String getRepositoryItemDescriptorName();
        
	public String getRepositoryItemID();
        
	public String[] getPropertiesToSync();
	
	/**
	 * SQL that the base implementation runs directly to clear every item of this endpoint.
	 */
	public String getDeleteSQL();
	
	public void doInitialize();
	
	public RepositoryView getRepositoryView() throws RepositoryException;
	
	public RepositoryItemDescriptor getRepositoryItemDescriptor() throws RepositoryException;
	
	/**
	 * Number of all items of this endpoint's item descriptor, with no filtering.
	 */
	public int getCount() throws RepositoryException;
	
	/**
	 * In the base implementation, false means no repository was set; a database failure is thrown
	 * as EndPointSyncException instead.
	 */
	public boolean deleteAllItems() throws EndPointSyncException;
	
	public RepositoryItem getItem(final String pRepositoryID) throws RepositoryException;
	
	public MutableRepositoryItem getItemForUpdate(final String pRepositoryID) throws RepositoryException;
	
	public MutableRepositoryItem createItem(final String pRepositoryID) throws RepositoryException;
	
	public void addItem(final MutableRepositoryItem pItem) throws RepositoryException;
	
	public void updateItem(final MutableRepositoryItem pItem) throws RepositoryException;
	
	public void removeItem(final MutableRepositoryItem pItem) throws RepositoryException;
	
	/**
	 * Removes the item with this id under this endpoint's item descriptor name.
	 */
	public void removeItem(final String pRepositoryId) throws RepositoryException;
	
	/**
	 * The name of the end point
	 */
	public String getName();
			
	/**
	 * Returns the repository items of this end point
	 * that changed and need to be updated in the target
	 * 
	 * @throws RepositoryException
	 */
	public RepositoryItem[] getUpdatedRespositoryIds() throws RepositoryException;
	
	/**
	 * Clock used for the modified-since window; it must be set before doInitialize in the
	 * timestamp-based implementation.
	 */
	public CurrentDate getCurrentDate();
	
	/**
	 * Method will attempt to acquire lock to claim
	 * ownership for synch purposes 
	 */
	public boolean acquireSyncLock();
	
	
	/**
	 * Release the acquired IndexingLock for the duration of the synch operation
	 */
	public void releaseSyncLock();
	
}
