package atg.textsearch.indexing.mirror.endpoint;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.rql.RqlStatement;

import java.sql.Timestamp;

/**
 * EndPointDescriptor that retrieves the items modified since the last run
 */
public class EndPointDescriptorImpl extends BaseEndPointDescriptorImpl{

	public static String CLASS_VERSION =   "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/mirror/endpoint/EndPointDescriptorImpl.java#2 $$Change: 1174377 $";
	
	//TODO - this gets tough, as the name of the modification time property
	//could be different from each base item descriptor and 
	//its subtype descriptors
	private static final String MODIFICATION_RQL_SEARCH_CRITERIA = 
			"modificationTime >= ?0";
	//Last time seed retrieval was obtained
	private Timestamp mLastModificationTime = null;
	
	
	public Timestamp getLastModificationTime() {
		return mLastModificationTime;
	}



	public void setLastModificationTime(final Timestamp pLastModificationTime) {
		this.mLastModificationTime = pLastModificationTime;
	}





	/**
	 * Sets the last modification time on initial load
	 */
	public void doInitialize (){
		super.doInitialize();
		// The first incremental run returns only items modified at or after this initialization
		// time. Changes made earlier are not picked up.
		setLastModificationTime(getNewSeedTimestamp());
	}

	/*
	 * Retrieves the repository items that changed
	 * since the last synch run
	 * 
	 * @see atg.textsearch.indexing.mirror.endpoint.BaseEndPointDescriptorImpl#getUpdatedRespositoryIds()
	 */
	@Override
	public RepositoryItem[] getUpdatedRespositoryIds() throws RepositoryException{
		RepositoryItem[] updatedIds = null;
		try{
			// The time is taken before the query, and the window moves forward only after the
			// query succeeds. Changes made while the query runs are caught next time, and if the
			// query throws, the same range is retried. With >=, an item stamped exactly at the
			// boundary can be returned twice.
			final Timestamp timeOfIncrementalRun = 
					getNewSeedTimestamp();// get the time stamp for synch time
			vlogDebug("Getting latest set of repository items that have changed for date/time {0}", getLastModificationTime());
		    RqlStatement statement = RqlStatement.parseRqlStatement(MODIFICATION_RQL_SEARCH_CRITERIA);
		    Object [] params = new Timestamp[1];
		    // doInitialize must run first so this parameter holds a seed time.
		    params[0] = getLastModificationTime();
			//retrieve the items whose modificationTime is at or after
			//the last modification time
			updatedIds = 	statement.executeQuery(
					getRepositoryView(), 
					params );
			
			//update for next run
			setLastModificationTime(timeOfIncrementalRun); 
			
			vlogDebug("Repository items matching criteria {0} ", (Object [])updatedIds);
			
		}catch (final RepositoryException re){
			vlogError("Error occurred retrieving modified repository items in repository {0}", getAbsoluteName() );
			throw re;		
		}
		return updatedIds;
	}



	private Timestamp getNewSeedTimestamp() {
		// Needs currentDate to be set; otherwise this fails with a NullPointerException.
		return getCurrentDate().getTimeAsTimestamp();
	}
	
}
