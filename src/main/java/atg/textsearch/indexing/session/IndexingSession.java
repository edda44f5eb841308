package atg.textsearch.indexing.session;

import atg.textsearch.indexing.IndexingListener;
import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.executor.IndexingExecutor;

/**
 * The database implementation in this package makes baseline, manual and increment synchronized.
 * It returns true once a job is handed to its index method, and false when no datasource is set;
 * in that case baseline also sets the FAIL state.
 */
public interface IndexingSession {
	/** Class version string. */
	final static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/session/IndexingSession.java#3 $$Change: 1174377 $";	// NOT TRANSLATABLE
	
	/**
	 * Call this method when an indexing session is started
	 */
	void beginSession();
	
	/**
	 * Call this method when an indexing session is finished
	 */
	void endSession();
	
	/**
	 * Cancels a running indexing session.
	 */
	void cancelSession();
	
	/**
	 * Verify if an indexing session is running
	 */
	boolean isRunning();

	/**
	 * Performs the baseline operation. The indexing session must be running to process this request.
	 * @return true if the operation has started successfully, false otherwise.
	 */
	boolean baseline(IndexingOutputConfig pIndexingOutputConfig);

	/**
	 * Performs the manual operation. The indexing session must be running to process this request.
	 * @return true if the operation has started successfully, false otherwise.
	 */
	boolean manual(IndexingOutputConfig pIndexingOutputConfig);

	/**
	 * Performs the incremental operation. The indexing session must be running to process this request.
	 * @return true if the operation has started successfully, false otherwise.
	 */
	boolean increment(IndexingOutputConfig pIndexingOutputConfig);
	
	/**
	 * Verifies if there is indexing executing
	 */
	boolean isIndexing();
	
	/**
	 * Sets the indexing executor.
	 */
	void setIndexingExecutor(IndexingExecutor pIndexingExecutor);

	/**
	 * Returns the indexing executor
	 */
	IndexingExecutor getIndexingExecutor();
	
	/**
	 * Sets the indexing listener
	 */
	void setIndexingListener(IndexingListener pIndexingListener);

	/**
	 * Returns the indexing listener
	 */
	IndexingListener getIndexingListener();
	
}
