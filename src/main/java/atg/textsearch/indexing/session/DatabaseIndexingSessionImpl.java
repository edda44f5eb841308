package atg.textsearch.indexing.session;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.textsearch.indexing.IndexingEvent;
import atg.textsearch.indexing.IndexingInfo;
import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.ManualIndexRequest;
import atg.textsearch.indexing.job.IndexingJob;
import atg.textsearch.indexing.job.IndexingJobFactory;
import atg.textsearch.indexing.job.SelectIndexingJob;
import atg.textsearch.indexing.job.TransactionalIndexingJob;
import atg.textsearch.indexing.operation.DatabaseOperation;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * An implementation of DatabaseIndexingSession.
 */
public abstract class DatabaseIndexingSessionImpl extends IndexingSessionImpl {
	/** Class version string. */
	public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/session/DatabaseIndexingSessionImpl.java#4 $$Change: 1181379 $";	// NOT TRANSLATABLE
	
	/**
	 * These are resource bundle keys, not message text. The start message is formatted with the
	 * current time and the event label, and the error message with the config name.
	 */
	static final String DATABASE_BULKLOAD_START_MSG = "database.bulkload.start.msg";
	static final String DATABASE_BULKLOAD_ERROR_MSG = "database.bulkload.error.msg";
	static final String DATABASE_INCREMENTAL_INDEX = "database.incremental.index";
	/**
	 * In parsePlaceholders, a placeholder mapped to this value is filled with the value itself
	 * instead of being read as a property of the output config.
	 */
	static final String EMPTY_PLACEHOLDER = "";
	
	// --------------------------------------------------------------------------
	//	Property: datasource
	// --------------------------------------------------------------------------

	/**
	 * The datasource component.
	 */
	private DataSource mDataSource;

	/**
	 * Provides access to the value for the <code>datasource</code> property.
	 * @return the value of the <code>datasource</code> property.
	 */
	public DataSource getDataSource() {
		return mDataSource;
	}

	/**
	 * Changes the value for the <code>datasource</code> property to the given value.
	 * @param pDataSource the new value to use for the <code>datasource</code> property.
	 */
	public void setDataSource(DataSource pDataSource) {
		mDataSource = pDataSource;
	}
	
	// --------------------------------------------------------------------------
	//	Property: indexingOperations
	// --------------------------------------------------------------------------
	
	/**
	 * Map of key/value pairs used to execute operations against a database
	 */
	private Map<String, String> mIndexingOperations;
	
	/**
	 * Provides access to the value for the <code>indexingOperations</code> property.
	 * @return the value of the <code>indexingOperations</code> property.
	 */
	public Map<String,String> getIndexingOperations() {
		return mIndexingOperations;
	}
	
	/**
	 * Changes the value for the <code>indexingOperations</code> property to the given value.
	 * @param pIndexingOperations the new value to use for the <code>indexingOperations</code> property.
	 */
	public void setIndexingOperations(Map<String, String> pIndexingOperations) {
		mIndexingOperations = pIndexingOperations;
	}

	// --------------------------------------------------------------------------
	//	Property: indexingRollbackOperations
	// --------------------------------------------------------------------------
	
	/**
	 * Map of key/value pairs used to execute rollback operations against a database
	 */
	private Map<String, String> mIndexingRollbackOperations;
	
	/**
	 * Provides access to the value for the indexingRollbackOperations property.
	 * @return the value of the indexingRollbackOperations property.
	 */
	public Map<String,String> getIndexingRollbackOperations() {
		return mIndexingRollbackOperations;
	}
	
	/**
	 * Changes the value for the indexingRollbackOperations property to the given value.
	 * @param pIndexingRollbackOperations the new value to use for the indexingRollbackOperations property.
	 */
	public void setIndexingRollbackOperations(Map<String, String> pIndexingRollbackOperations) {
		mIndexingRollbackOperations = pIndexingRollbackOperations;
	}
	
	// -------------------
	// timestampFormat property
	private String mTimestampFormat = "yyyy-mm-dd hh24:mi:ss"; // NOT TRANSLATABLE
	public String getTimestampFormat() {
		return mTimestampFormat;
	}
	public void setTimestampFormat(String pTimestampFormat) {
		mTimestampFormat = pTimestampFormat;
	}
	
	// -------------------
	// baselineOperations property
	private DatabaseOperation[] mBaselineOperations = null;
	public DatabaseOperation[] getBaselineOperations() {
		return mBaselineOperations;
	}
	public void setBaselineOperations(DatabaseOperation[] pBaselineOperations) {
		mBaselineOperations = pBaselineOperations;
	}
	
	/**
	 * Converts a parameter into a type that is compatible with query arguments
	 * for RDBMS-specific query plan caching.
	 * 
	 * @param pParamValue
	 *            the value of the parameter
	 * @param pParamType
	 *            the type of the parameter
	 * @return the converted parameter
	 */
	protected abstract Object convertParameterToQueryArg(String pParamValue, String pParamType);
		
	/**
	 * Build the SQL clause for the manual indexing operations.
	 * 
	 * @param pManualIndexRequests
	 *            An array of requests for manual indexing
	 * @return the SQL clause, appended onto all queries performed as part of the
	 *         index delta, or an empty string if there is no clause necessary
	 */
	public String getManualIndexClause(ManualIndexRequest[] pManualIndexRequests) {
		// Clauses from all requests are joined with nothing in between, so each request's SQL must
		// carry its own leading space or connector. Requests without a name/value map add nothing,
		// and a null array throws NullPointerException.
		String clause = "";	//NOT TRANSLATABLE
		
		for (ManualIndexRequest manualRequest : pManualIndexRequests) {
			if (manualRequest.getParameterNameValueMap() != null) {
				String requestClause = buildManualIndexClause(manualRequest);
				clause += requestClause;
				// An empty clause adds nothing to the result and is only logged.
				if (requestClause.isEmpty() && isLoggingError()) {
					vlogError("Failed to construct clause for manual request" + manualRequest.getName());	//NOT TRANSLATABLE
				}
			}
		}
		
		return clause;
	}
	
	/**
	 * Build the SQL clause for a single manual indexing request.
	 * <p>
	 * This method is protected to allow overriding classes to use their own
	 * string representation of a query argument for their JDBC driver.
	 * 
	 * @param pManualRequest
	 *            the manual indexing request to construct this clause
	 * @return the SQL clause, appended onto all queries performed as part of the
	 *         index delta, or an empty string if there is no clause necessary
	 */
	protected String buildManualIndexClause(ManualIndexRequest pManualRequest) {		
		List<String> paramNames = pManualRequest.getParameterNames();
		List<Object> argList = new ArrayList<Object>();
		
		for (String paramName : paramNames) {
			// indexOf returns the first match, so a name listed twice reuses the first type. The
			// types list must be at least as long as the names list. Arguments follow name order,
			// so {0} in the request SQL is the first name.
			int idx = paramNames.indexOf(paramName);
			if (idx >= 0) {
				String paramType = pManualRequest.getParameterTypes().get(idx);
				String paramValue = pManualRequest.getParameterNameValueMap().get(paramName);
				// A name missing from the value map passes null here. The result becomes
				// MessageFormat text: a String goes in as is, while a Number is formatted for the
				// default locale, so 1234 becomes "1,234" with an English locale.
				Object arg = convertParameterToQueryArg(paramValue, paramType);
				
				argList.add(arg);
			}
		}
				
		// MessageFormat treats apostrophes in the request SQL as quoting, so a literal quote there
		// must be written as ''. For example, "id = {0}" with the argument "42" gives "id = 42".
		return MessageFormat.format(pManualRequest.getSql(), argList.toArray());
	}
	
	/**
	 * See implementation in parent class for restrictions on implementation.
	 *
	 * @param pIndexingOutputConfig the indexing output configuration component
	 */
	@Override
	public synchronized boolean manual(IndexingOutputConfig pIndexingOutputConfig) {
		boolean returnValue = false;
		DataSource dataSource = getDataSource();
		
		// If we have a datasource then construct the job and queue it up
		if (null != dataSource) {
			// Linked maps keep insertion order, so pre, main and post operations stay in that
			// order. A later put with an existing message key replaces the SQL but keeps its first
			// position.
			Map<String, String> operations = new LinkedHashMap<String, String>();
			Map<String, String> rollbackOperations = new LinkedHashMap<String, String>();
			
			// Step 1: Gather the pre-manual operations, if any
			preManualOperations(operations, rollbackOperations, pIndexingOutputConfig);
			
			// Step 2: Gather the main operations, if any. The main operations are the bare-minimum indexing operations required.
			mainManualOperations(operations, rollbackOperations, pIndexingOutputConfig);
			
			// Step 3: Gather the post-manual operations, if any
			postManualOperations(operations, rollbackOperations, pIndexingOutputConfig);
			
			// Build the TransactionalIndexingJob to wrap these operations.
			IndexingJob job = new TransactionalIndexingJob(pIndexingOutputConfig, operations, rollbackOperations);
			
			// Set the current date
			job.setCurrentDate(getCurrentDate());
			// This job is built with its constructor rather than through buildIndexingJob, so its
			// date and datasource are set here by hand.
			job.setDatasource(dataSource);
			job.setIndexingEvent(IndexingEvent.MANUAL);
			
			// Schedule the job to be run
			index(job);
			
			// True means the job was handed to index(), not that indexing finished.
			returnValue = true;
		} else {
			// Nothing is queued and false is returned. Indexing info is left untouched, unlike in
			// baseline.
			vlogError("No datasource available");	//NOT TRANSLATABLE
		}
		
		return returnValue;
	}

	/**
	 * See implementation in parent class for restrictions on implementation.
	 *
	 * @param pIndexingOutputConfig the indexing output configuration component
	 */
	@Override
	public synchronized boolean increment(IndexingOutputConfig pIndexingOutputConfig) {
		boolean returnValue = false;
		DataSource dataSource = getDataSource();
		
		// If we have a datasource then construct the job and queue it up
		if (null != dataSource) {
			Map<String, String> operations = new LinkedHashMap<String, String>();
			Map<String, String> rollbackOperations = new LinkedHashMap<String, String>();
			
			// Step 1: Gather the pre-incremental operations, if any
			preIncrementalOperations(operations, rollbackOperations, pIndexingOutputConfig);
			
			// Step 2: Gather the main operations, if any. The main operations are the bare-minimum indexing operations required.
			mainIncrementalOperations(operations, rollbackOperations, pIndexingOutputConfig);
			
			// Step 3: Gather the post-incremental operations, if any
			postIncrementalOperations(operations, rollbackOperations, pIndexingOutputConfig);
			
			// Build the TransactionalIndexingJob to wrap these operations.
			IndexingJob job = new TransactionalIndexingJob(pIndexingOutputConfig, operations, rollbackOperations);
			
			// Set the current date
			job.setCurrentDate(getCurrentDate());
			job.setDatasource(dataSource);
			job.setIndexingEvent(IndexingEvent.INCREMENTAL);
			// Incremental jobs run with notifications off; manual leaves the job's notification
			// setting as built.
			job.setNotificationsEnabled(false);
			
			// Schedule the job to be run
			index(job);
			
			returnValue = true;
		} else {
			vlogError("No datasource available");	//NOT TRANSLATABLE
		}
		
		return returnValue;
	}

	/**
	 * See implementation in parent class for restrictions on implementation.
	 * 
	 * @param pIndexingOutputConfig the indexing output configuration component
	 */
	@Override
	public synchronized boolean baseline(IndexingOutputConfig pIndexingOutputConfig) {
		boolean returnValue = false;
		
		log("Entered bulkLoad");	//NOT TRANSLATABLE
		
		// Clear the indexing info messages
		log("Clear the index info"); //NOT TRANSLATABLE
		// Cleared before the datasource check, so messages from an earlier run are gone even when
		// this call fails.
		pIndexingOutputConfig.getIndexingInfo().clear();
		
		// Add the first message
		String startMessage = MessageFormat.format(getResourceBundle().getString(DatabaseIndexingSessionImpl.DATABASE_BULKLOAD_START_MSG), getCurrentDate().getTimeAsDate().toString(), IndexingEvent.BASELINE.getLabel());
		pIndexingOutputConfig.getIndexingInfo().addMessage(startMessage);
		
		// Create the bulk load indexing job
		log("Create the bulk load indexing job."); //NOT TRANSLATABLE
		log("Testing if datasource is available."); //NOT TRANSLATABLE
		DataSource dataSource = getDataSource();
		if (null != dataSource) {
			log("Datasource is available."); //NOT TRANSLATABLE
			log("Testing to determine which indexing approach to use."); //NOT TRANSLATABLE
			IndexingJob baselineIndexingJob = null;
			// If the baselineOperations property is set, then the indexing operations will be obtained from the components defined by the property
			if (isDatabaseOperationsAvailable(pIndexingOutputConfig)) {
				log("Using components defined by property [databaseOperations]."); //NOT TRANSLATABLE
				baselineIndexingJob = doDatabaseOperations(pIndexingOutputConfig);
			} 
			// If the baselineOperations property is not set, then obtain the indexing operations from the map defined by the indexingOperations property.
			else {
				log("Using map values defined by property [indexingOperations]."); //NOT TRANSLATABLE
				baselineIndexingJob = doIndexingOperations(pIndexingOutputConfig);
			}
			// Only the root job is given the BASELINE event here.
			baselineIndexingJob.setIndexingEvent(IndexingEvent.BASELINE);
			// Schedule the job to be run
			index(baselineIndexingJob);
			
			returnValue = true;
		} else {
			log("Datasource is NOT available."); //NOT TRANSLATABLE
			
			// Clearing again drops the start message, leaving the FAIL state and the error message
			// as the only info.
			pIndexingOutputConfig.getIndexingInfo().clear();
			pIndexingOutputConfig.getIndexingInfo().setState(IndexingInfo.State.FAIL);
			String errorMessage = MessageFormat.format(getResourceBundle().getString(DatabaseIndexingSessionImpl.DATABASE_BULKLOAD_ERROR_MSG), pIndexingOutputConfig.getName());
			pIndexingOutputConfig.getIndexingInfo().addMessage(errorMessage);
			logError(errorMessage);
		}
		
		log("Leaving bulkLoad");	//NOT TRANSLATABLE
		return returnValue;
	}
	
	// --------------------------------------------------------------------------
	//	Private methods
	// --------------------------------------------------------------------------
	
	/**
	 * Checks if the baselineOperations property is set.
	 * 
	 * @return true if the baselineOperations property is not null, false otherwise.
	 */
	private boolean isDatabaseOperationsAvailable(IndexingOutputConfig pIndexingOutputConfig) {
		// A non-null but empty array still selects the component path. The config argument is not
		// consulted.
		return (null != getBaselineOperations());
	}

	/*
	 * Builds the IndexingJob from the DatabaseOperation components.
	 * 
	 * @return the IndexingJob.
	 */
	private IndexingJob doDatabaseOperations(
			IndexingOutputConfig pIndexingOutputConfig) {
		
		IndexingJob indexingJob = null;
		
		// Array order is chain order. The first operation that yields a job becomes the root, and
		// each later one is appended at the end. Every operation is hydrated, even one for which
		// the factory returns no job.
		for (DatabaseOperation databaseOperation : getBaselineOperations()) {
			// Parse the SQL in the database operation
			log("Hydrating the SQL inside database operation [" + databaseOperation.getName() + "]"); //NOT TRANSLATABLE
			hydrateDatabaseOperation(pIndexingOutputConfig, databaseOperation);
			// Ok, time to build the job
			if (null == indexingJob) {
				// If the factory returned null for all earlier operations, the root is still null
				// and this operation becomes the root.
				indexingJob = buildIndexingJob(pIndexingOutputConfig, databaseOperation);
			} else {
				addChild(indexingJob, databaseOperation, pIndexingOutputConfig);
			}
		}
		

		return indexingJob;
	}
	
	/**
	 * Adds a child IndexingJob to the indexing job hierarchy.
	 * 
	 * @param pIndexingJob The parent job.
	 */
	private void addChild(IndexingJob pIndexingJob,
			DatabaseOperation pDatabaseOperation, IndexingOutputConfig pIndexingOutputConfig) {
		// Walks to the last job recursively, so appending n jobs costs O(n²) steps and the
		// recursion depth grows with the chain. A null job from the factory leaves the slot open
		// for the next operation.
		if (null == pIndexingJob.getChild()) {
			pIndexingJob.setChild(buildIndexingJob(pIndexingOutputConfig, pDatabaseOperation));
		} else {
			addChild(pIndexingJob.getChild(), pDatabaseOperation, pIndexingOutputConfig);
		}
	}
	
	/**
	 * Builds the IndexingJob from the given IndexingOutputConfig and the DatabaseOperation component.
	 */
	private IndexingJob buildIndexingJob(
			IndexingOutputConfig pIndexingOutputConfig,
			DatabaseOperation pDatabaseOperation) {
		// The factory may return null, and only non-null jobs get a date and a datasource.
		IndexingJob indexingJob = IndexingJobFactory.build(pIndexingOutputConfig, pDatabaseOperation);
		if (null != indexingJob) {
			populateIndexingJob(indexingJob);
		}
		
		return indexingJob;
	}
	
	/**
	 * Populates the given IndexingJob.
	 */
	private void populateIndexingJob(IndexingJob pIndexingJob) {
		if (null == pIndexingJob) {
			return;
		}
		
		// Date and datasource are taken from this session when the job is built, so a later
		// setDataSource does not change jobs already built.
		pIndexingJob.setCurrentDate(getCurrentDate());
		pIndexingJob.setDatasource(getDataSource());
	}
	
	public IndexingJob buildIndexingJob(Class<?> pClass, IndexingOutputConfig pIOC, Map<String, String> pOperations,
			Map<String, String> pRollbackOperations) {
		IndexingJob indexingJob = IndexingJobFactory.build(pClass, pIOC, pOperations, pRollbackOperations);
		if (null != indexingJob) {
			populateIndexingJob(indexingJob);
		}
		
		return indexingJob;
	}

	/**
	 * Parses the SQL portion of the given DatabaseOperation component.
	 */
	private void hydrateDatabaseOperation(
			IndexingOutputConfig pIndexingOutputConfig,
			DatabaseOperation databaseOperation) {
		// This writes into the DatabaseOperation component itself, so each baseline overwrites the
		// parsed SQL left by the previous one. A null placeholder map leaves the parsed SQL null.
		databaseOperation.setParsedSQL(parsePlaceholders(pIndexingOutputConfig, databaseOperation.getSQLPlaceholdersMap(), databaseOperation.getSQL()));
		databaseOperation.setParsedRollbackSQL(parsePlaceholders(pIndexingOutputConfig, databaseOperation.getRollbackSQLPlaceholdersMap(), databaseOperation.getRollbackSQL()));
		log("Database operation [" + databaseOperation.getName() + "has been hydrated (parsed)"); //NOT TRANSLATABLE
	}
	
	/**
	 * Replaces the numbered placeholders in the given SQL with property values
	 * of the indexing output configuration; returns null if there is no placeholder map.
	 */
	private String parsePlaceholders(
			IndexingOutputConfig pIndexingOutputConfig,
			 Map<String, String> pPlaceholderMap,
			String pSQLToParse) {
		String parsedSQL = null;
		if (null != pPlaceholderMap) {
			// Keys must be decimal indexes from 0 to size-1. A key of size or more throws
			// ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException;
			// neither is caught. An index no key names stays null.
			Object[] placeholders = new Object[pPlaceholderMap.size()];
			Iterator<Map.Entry<String, String>> iterator = pPlaceholderMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String propertyGetterMethod = entry.getValue();
				try {
					if (EMPTY_PLACEHOLDER.equals(propertyGetterMethod)) {
						placeholders[Integer.parseInt(key)] = EMPTY_PLACEHOLDER;
					} else {
						placeholders[Integer.parseInt(key)] = DynamicBeans.getPropertyValue(pIndexingOutputConfig, propertyGetterMethod);
					}
				} catch (PropertyNotFoundException e) {
					// A missing property is only logged. Its slot stays null, which MessageFormat
					// writes as the text null.
					if (isLoggingError()) {
						logError("Unable to obtain value for property [" + propertyGetterMethod + "]"); //NOT TRANSLATABLE
					}
					if (isLoggingError()) {
						logError(e);
					}
				}
			}
			// Two passes. The first fills the values in. The quotes it produced are then doubled
			// so the second pass keeps them as literal text, and the second pass fills any {n}
			// that a value brought in. For example, "name = ''{0}''" with "abc" gives "name =
			// 'abc'" after pass one, "name = ''abc''" after doubling, and "name = 'abc'" after
			// pass two. Without the doubling, pass two would give "name = abc".
			parsedSQL = MessageFormat.format(pSQLToParse, placeholders);
			// Only lone quotes are doubled. A pair already present is left alone and collapses to
			// one quote in pass two.
			parsedSQL = parsedSQL.replaceAll("(?<!')'(?!')", "''");
			// A value holding a brace that is not a valid pattern makes this pass throw
			// IllegalArgumentException.
			parsedSQL = MessageFormat.format(parsedSQL, placeholders);
		}
		return parsedSQL;
	}

	/*
	 * Use the indexingOperations property to obtain the indexing operations.
	 */
	private IndexingJob doIndexingOperations(
			IndexingOutputConfig pIndexingOutputConfig) {
		
		// Obtain the total number of items to be indexed.
		log("Obtain the total number of items to be indexed."); //NOT TRANSLATABLE
		// A HashMap keeps no order, unlike the other maps here. The default count hook leaves it
		// empty, so the count job has no operations unless a subclass fills it.
		Map<String, String> numberOfItemsMap = new HashMap<String, String>();
		buildTotalNumberOfEntitiesOperation(numberOfItemsMap, pIndexingOutputConfig);
		// Note, derived classes should override buildTotalNumberOfEntitiesOperation to provide index operations appropriate to their JDBC driver.
		
		IndexingJob baselineIndexingJob = buildIndexingJob(SelectIndexingJob.class, pIndexingOutputConfig, numberOfItemsMap, null);
		
		// Perform the pre-bulk load operations, if any
		Map<String, String> preDMLOperationsMap = new LinkedHashMap<String, String>();
		Map<String, String> preDMLOperationsRollbackMap = new LinkedHashMap<String, String>();
		preDMLOperations(preDMLOperationsMap, preDMLOperationsRollbackMap, pIndexingOutputConfig);
		IndexingJob preDMLJob = buildIndexingJob(TransactionalIndexingJob.class, pIndexingOutputConfig, preDMLOperationsMap, preDMLOperationsRollbackMap);

		// Perform the post-bulk load operations, if any
		Map<String, String> postDMLOperationsMap = new LinkedHashMap<String, String>();
		// The post-DML hook gets a null rollback map, so overriders must not write rollback
		// entries there. The post-DML job is also built without rollback.
		postDMLOperations(postDMLOperationsMap, null, pIndexingOutputConfig);
		IndexingJob postDMLJob = buildIndexingJob(TransactionalIndexingJob.class, pIndexingOutputConfig, postDMLOperationsMap, null);
		
		Map<String, String> bulkLoadOperations = new LinkedHashMap<String, String>();
		Map<String, String> bulkLoadRollbackOperations = new LinkedHashMap<String, String>();
		
		// Step 1: Gather the pre-baseline operations, if any
		preBaselineOperations(bulkLoadOperations, bulkLoadRollbackOperations, pIndexingOutputConfig);
		
		// Step 2: Gather the main operations, if any. The main operations are the bare-minimum indexing operations required.
		mainBaselineOperations(bulkLoadOperations, bulkLoadRollbackOperations, pIndexingOutputConfig);
		
		// Step 3: Gather the post-baseline operations, if any
		postBaselineOperations(bulkLoadOperations, bulkLoadRollbackOperations, pIndexingOutputConfig);		
		
		// Create the bulk load job and chain the jobs together
		IndexingJob bulkJob = buildIndexingJob(TransactionalIndexingJob.class, pIndexingOutputConfig, bulkLoadOperations, bulkLoadRollbackOperations);
		
		// Each setChild is called on what the previous call returned. The four jobs are built for
		// the order count, pre-DML, bulk load, post-DML.
		baselineIndexingJob.setChild(preDMLJob).setChild(bulkJob).setChild(postDMLJob);					
		
		return baselineIndexingJob;
	}
	
	/**
	 * Builds the main map for the bulkLoad operation using the specified key as a pointer to the element of the indexingOperations property
	 * @param pKey	The key used to select the element of the indexingOperations property which will be executed
	 */
	protected void buildOperation(Map<String, String> pOperations, String pKey, Object... pPlaceHolderValues) {
		// The bundle text for pKey becomes the map key, and the configured SQL for the same key
		// becomes the value. Two keys with the same bundle text overwrite each other. Values are
		// MessageFormat patterns, so apostrophes in the configured SQL must be doubled.
		String message = getResourceBundle().getString(pKey);			
		String operation = MessageFormat.format(getIndexingOperations().get(pKey), pPlaceHolderValues);
		pOperations.put(message, operation);
	}
	
	/**
	 * Builds the operations for the rollback of the typical FAIL operations
	 * @param pKey	The key used to select the element of the indexingRollbackOperations property which will be executed
	 */
	protected void buildRollbackOperation(Map<String, String> pRollbackOperations, String pKey, Object... pPlaceHolderValues) {
		// Uses the same bundle key as buildOperation, so an operation and its rollback built from
		// one pKey share their map key.
		String message = getResourceBundle().getString(pKey);
		String rollbackOperation = MessageFormat.format(getIndexingRollbackOperations().get(pKey), pPlaceHolderValues);
		pRollbackOperations.put(message, rollbackOperation);
	}
	
	// --------------------------------------------------------------------------
	// Methods that can be overriden by the concrete classes to provide bulk load operations
	protected void buildTotalNumberOfEntitiesOperation(
			Map<String, String> pOperationMap,
			IndexingOutputConfig pIndexingOutputConfig) {
		;
	}
	
	/**
	 * The default hooks add nothing. If none are overridden, jobs are built with empty operation
	 * maps.
	 */
	protected void mainBaselineOperations(
			Map<String, String> pOperationsMap,
			Map<String, String> pRollbackOperationsMap,
			IndexingOutputConfig pIndexingOutputConfig) {
		;
	}

	protected void preBaselineOperations(Map<String, String> pOperations,
			Map<String, String> pRollbackOperationsMap,
			IndexingOutputConfig pIndexingOutputConfig) {
		;
	}

	protected void postBaselineOperations(Map<String, String> pOperations,
			Map<String, String> pRollbackOperationsMap,
			IndexingOutputConfig pIndexingOutputConfig) {
		;
	}
	
	protected void preIncrementalOperations(Map<String, String> pOperations,
			Map<String, String> pRollbackOperationsMap,
			IndexingOutputConfig pIndexingOutputConfig) {
		;
	}

	protected void mainIncrementalOperations(Map<String, String> pOperations,
			Map<String, String> pRollbackOperationsMap,
			IndexingOutputConfig pIndexingOutputConfig) {
		;
	}
	
	protected void postIncrementalOperations(Map<String, String> pOperations,
			Map<String, String> pRollbackOperationsMap,
			IndexingOutputConfig pIndexingOutputConfig) {
		;
	}		

	protected void postManualOperations(Map<String, String> pOperations, Map<String, String> pRollbackOperationsMap,
			IndexingOutputConfig pIndexingOutputConfig) {
		;
		
	}

	protected void mainManualOperations(Map<String, String> pOperations, Map<String, String> pRollbackOperationsMap,
			IndexingOutputConfig pIndexingOutputConfig) {
		;
		
	}

	protected void preManualOperations(Map<String, String> pOperations, Map<String, String> pRollbackOperationsMap,
			IndexingOutputConfig pIndexingOutputConfig) {
		;
		
	}
	
	/**
	 * This method is called before bulk loading is performed. This method can be overriden by
	 * the concrete implementation to provide database specific operations
	 * @param pOperations The database operation which is to be performed before any actual bulk loading takes place
	 * @param pIndexingOutputConfig The indexing output component
	 * @warning <code>pOperations must not be null.</code>
	 */
	protected void preDMLOperations(Map<String, String> pOperations, 
			Map<String, String> pRollbackOperationsMap,
			IndexingOutputConfig pIndexingOutputConfig) {
		// Here pRollbackOperationsMap is a new linked map and never null, unlike for
		// postDMLOperations.
		;
	}
	
	/**
	 * This method is called after the bulk loading has been performed. This method can be overriden by
	 * the concrete implementation to provide database specific operations
	 * @param pOperations The database operation which is to be performed after all the bulk loading operations have been performed
	 * @param pIndexingOutputConfig The indexing output configuration component
	 * @warning <code>pOperations must not be null.</code>
	 */
	protected void postDMLOperations(Map<String, String> pOperations, 
			Map<String, String> pRollbackOperationsMap,
			IndexingOutputConfig pIndexingOutputConfig) {
		;
	}
}
