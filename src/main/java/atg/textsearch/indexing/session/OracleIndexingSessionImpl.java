/*
 * Builds the Oracle SQL operations for the text-search indexing flows by filling placeholder
 * arrays from the IndexingOutputConfig and passing them, with a property key, to the inherited
 * buildOperation or buildRollbackOperation. The baseline flow calls five builders in a fixed
 * order, while the incremental and manual flows each add a single operation.
 * convertParameterToQueryArg overrides the base hook that turns a manual-request argument string
 * into an Oracle literal or a boxed number.
 */
package atg.textsearch.indexing.session;

import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.ManualIndexRequest;
import atg.textsearch.indexing.ManualIndexRequestImpl;
import atg.textsearch.indexing.ManualIndexRequestImpl.ParameterType;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Map;

/**
 *Oracle specific DatabaseIndexingSessionImpl operations
 */
public class OracleIndexingSessionImpl extends DatabaseIndexingSessionImpl {

    public static String CLASS_VERSION =
            "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/session/OracleIndexingSessionImpl.java#4 $$Change: 1181379 $";

    /**
     * Each constant is the key of one operation template; the same key is passed to
     * buildOperation, and the drop-index key is also reused for the rollback map.
     */
    static final String DATABASE_ORACLE_DROP_INDEX     = "database.oracle.drop.index";
    static final String DATABASE_ORACLE_DELETE_SEARCH_TABLE     = "database.oracle.delete.search.table";
    static final String DATABASE_ORACLE_DELETE_MODIFIED_TABLE            = "database.oracle.delete.modified.table";
    static final String DATABASE_ORACLE_POPULATE_SEARCH_TABLE     = "database.oracle.populate.search.table";
    static final String DATABASE_ORACLE_CREATE_INDEX     = "database.oracle.create.index";
    static final String DATABASE_ORACLE_TOTAL_ITEMS_TO_INDEX     = "database.oracle.total.items.to.index";
    static final String DATABASE_ORACLE_INCREMENTAL_INDEX     = "database.oracle.incremental.index";
    static final String DATABASE_ORACLE_INCREMENTAL_SEED                 = "database.oracle.incremental.seed";
    static final String DATABASE_ORACLE_MANUAL_INDEX          = "database.oracle.manual.index";

       
    @Override
    protected void buildTotalNumberOfEntitiesOperation(Map<String, String> pOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        
      // Slot 0 holds the item table's primary key and slot 1 the item table name, the two values
      // the count template is filled with.
      Object[] placeholders = new Object[2];
      placeholders[0] = pIndexingOutputConfig.getItemTablePrimaryKey();
      placeholders[1] = pIndexingOutputConfig.getItemTableName();
     
      buildOperation(pOperations, DATABASE_ORACLE_TOTAL_ITEMS_TO_INDEX,
                placeholders);

        if (isLoggingDebug()) {
            logDebug("buildTotalNumberOfEntitiesOperation " +
                    pOperations);
        }

    }

    /**
     * build baseline flow operations
     *
     * @param pOperations
     *            the operations
     * @param pRollbackOperations
     *            the rollback operations
     * @param pIndexingOutputConfig
     *            the indexing output config
     */
    @Override
    protected void mainBaselineOperations(Map<String, String> pOperations,
            Map<String, String> pRollbackOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        // Order matters: the index is dropped before the tokens table is cleared and refilled, and
        // is created again only after population, so the new index is built over the new rows.
        buildDropIndexOperation(pOperations, pRollbackOperations,
                pIndexingOutputConfig);

        buildDeleteSearchTable(pOperations, pIndexingOutputConfig);

        buildDeleteModifiedTable(pOperations, pIndexingOutputConfig);


        buildPopulateSearchTokensTable(pOperations, pIndexingOutputConfig);

        buildCreateIndexMap(pOperations, pIndexingOutputConfig);


        if (isLoggingDebug()) {
            logDebug("mainBaselineOperations " + pOperations);
        }
    }

    /**
     * build drop index statement
     *
     * @param pOperations
     *            the operations
     * @param pRollbackOperations
     *            the rollback operations
     * @param pIndexingOutputConfig
     *            the indexing output config
     */
    protected void buildDropIndexOperation(Map<String, String> pOperations,
            Map<String, String> pRollbackOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        // The drop operation gets only the index name as its argument, while the rollback below
        // gets both the index name and the tokens table name.
        buildOperation(pOperations, DATABASE_ORACLE_DROP_INDEX,
                pIndexingOutputConfig.getSearchIndexName());

        Object[] placeholders = new Object[2];
        placeholders[0] = pIndexingOutputConfig.getSearchIndexName();
        placeholders[1] = pIndexingOutputConfig.getSearchTokensTableName();
        // The rollback uses the same index and table values, in the same order, as
        // buildCreateIndexMap, so rolling back a dropped index is built from the same inputs that
        // recreate it.
        buildRollbackOperation(pRollbackOperations, DATABASE_ORACLE_DROP_INDEX,
                placeholders);

        if (isLoggingDebug()) {
            logDebug("buildDropIndexOperation " + pOperations);
            logDebug("buildRollbackDropIndexOperation " + pRollbackOperations);
        }

    }

    /**
     * build delete from search table
     *
     * @param pOperations the operations
     * @param pIndexingOutputConfig the indexing output config
     */
    protected void buildDeleteSearchTable(Map<String, String> pOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        // The tokens table name is the only argument to the delete template.
        buildOperation(pOperations, DATABASE_ORACLE_DELETE_SEARCH_TABLE,
                pIndexingOutputConfig.getSearchTokensTableName());

        if (isLoggingDebug()) {
            logDebug("buildDeleteSearchTable " + pOperations);
        }

    }

    /**
     * build delete from modified table
     *
     * @param pOperations
     *            the operations
     * @param pIndexingOutputConfig
     *            the indexing output config
     */
    protected void buildDeleteModifiedTable(Map<String, String> pOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        Object[] placeholders = new Object[3];
        placeholders[0] = pIndexingOutputConfig.getSearchModifiedTableName();

        // The current date is passed as a string, together with the SQL timestamp format in slot
        // 2, so the template can convert the text to a timestamp on the database side.
        placeholders[1] = pIndexingOutputConfig.getCurrentDateAsString();
        placeholders[2] = pIndexingOutputConfig.getSqlTimestampFormat();
        buildOperation(pOperations, DATABASE_ORACLE_DELETE_MODIFIED_TABLE,
                placeholders);

        if (isLoggingDebug()) {
            logDebug("buildDeleteModifiedTable " + pOperations);
        }

    }

    /**
     * build populate search tokens table
     *
     * @param pOperations
     *            the operations
     * @param pIndexingOutputConfig
     *            the indexing output config
     */
     protected void buildPopulateSearchTokensTable(
            Map<String, String> pOperations,
            IndexingOutputConfig pIndexingOutputConfig) {

        // Slot 0 is the tokens table and slot 1 its column list. Slot 2 is the properties SQL run
        // through MessageFormat with one empty-string argument, so every {0} in it becomes empty,
        // and apostrophes in it are read as MessageFormat quoting, so a literal quote must be
        // written doubled.
        Object[] placeholders = new Object[3];
        placeholders[0] = pIndexingOutputConfig.getSearchTokensTableName();
        placeholders[1] = pIndexingOutputConfig.getSearchTokensTableColumnNames();

        // add any property filters
        placeholders[2] = MessageFormat.format(pIndexingOutputConfig.getPropertiesForIndexingSQL(), "");

        // populate search table
        buildOperation(pOperations, DATABASE_ORACLE_POPULATE_SEARCH_TABLE,
                placeholders);

        if (isLoggingDebug()) {
            logDebug("buildPopulateSearchTokensTable " + pOperations);
        }

    }


     /**
      * build create index map
      *
      * @param pOperations
      *            the operations
      * @param pIndexingOutputConfig
      *            the indexing output config
      */
     protected void buildCreateIndexMap(Map<String, String> pOperations,
             IndexingOutputConfig pIndexingOutputConfig) {

         // The index name and tokens table name fill the create template in the same order as the
         // drop rollback.
         Object[] placeholders = new Object[2];
         placeholders[0] = pIndexingOutputConfig.getSearchIndexName();
         placeholders[1] = pIndexingOutputConfig.getSearchTokensTableName();
         buildOperation(pOperations, DATABASE_ORACLE_CREATE_INDEX, placeholders);

         if (isLoggingDebug()) {
            logDebug("buildCreateIndexMap " + pOperations);
         }

     }


     /**
      * build incremental flow operations
      *
      * @param pOperations  the operations
      * @param pRollbackOperations  the rollback operations
      * @param pIndexingOutputConfig  the indexing output config
      */
     @Override
     protected void mainIncrementalOperations(Map<String, String> pOperations,
             Map<String, String> pRollbackOperations,
             IndexingOutputConfig pIndexingOutputConfig) {

         // The incremental properties SQL is formatted with no arguments, so any {n} placeholder
         // in it stays as literal text, while MessageFormat quoting still removes single
         // apostrophes.
         Object[] propertiesPlaceholders = new Object[2];
         propertiesPlaceholders[0] = pIndexingOutputConfig.getSearchTokensTableName();
         propertiesPlaceholders[1] = MessageFormat.format(pIndexingOutputConfig.getPropertiesForIncrementalIndexingSQL(), new Object[0]);

         buildOperation(pOperations, DATABASE_ORACLE_INCREMENTAL_INDEX,
                 propertiesPlaceholders);

         if (isLoggingDebug()) {
             logDebug("mainIncrementalOperations " + pOperations);
         }

     }
     
 	 /**
 	 * build manual flow operations
 	 * 
 	 * @param pOperations
 	 *            the operations
 	 * @param pRollbackOperations
 	 *            the rollback operations
 	 * @param pIndexingOutputConfig
 	 *            the indexing output config
 	 */
 	@Override
 	protected void mainManualOperations(Map<String, String> pOperations,
 			Map<String, String> pRollbackOperations,
 			IndexingOutputConfig pIndexingOutputConfig) {
 		Object[] clausePlaceholder = new Object[2];
 		
 		clausePlaceholder[0] = pIndexingOutputConfig.getSearchIndexSeedOnColumnName();
 		clausePlaceholder[1] = pIndexingOutputConfig.getSearchTokensTableName();
 		
 		ManualIndexRequest[] manualRequests = pIndexingOutputConfig.getManualIndexRequests();
 		// The clause built from the manual requests is prefixed with AND so it can follow the
 		// condition that the properties SQL already ends with.
 		String manualClause = getManualIndexClause(manualRequests);
 		String clause = "AND " + manualClause;
 		
 		
 		Object[] placeholders = new Object[2];
 		placeholders[0] = pIndexingOutputConfig.getSearchTokensTableName();
 		// Slot 1 joins the formatted properties SQL and the AND clause with a space, so the manual
 		// query is the full indexing filter narrowed by the manual requests.
 		placeholders[1] = MessageFormat.format(pIndexingOutputConfig.getPropertiesForIndexingSQL(), new Object[0]) + " " + clause;
 		
 		buildOperation(pOperations, DATABASE_ORACLE_MANUAL_INDEX,
 				placeholders);
 
 		if (isLoggingDebug()) {
 			logDebug("mainManualOperations " + pOperations);
 		}
 
 	}
    
 	/**
 	 * @param pArg String
 	 * @param pParamType String
 	 * 
 	 * @return Object based on data type - providing ManualIndexRequestImpl.ParameterType enum
 	 * 
 	 */
    @SuppressWarnings("unused")
	@Override
    protected Object convertParameterToQueryArg(String pArg, String pParamType) {
        // If the type name is unknown, value stays null and is what the method returns.
        Object value = null;
        ParameterType paramType = null;
        
        try {
        	// The lookup is case-insensitive, so "long" and "LONG" both select LONG. An unmatched
        	// name throws IllegalArgumentException, which is logged, and paramType stays null, so
        	// none of the branches below match.
        	paramType = ManualIndexRequestImpl.ParameterType.valueOf(pParamType.toUpperCase());
        } catch (IllegalArgumentException e) {
        	if (isLoggingError()) {
        		logError("failed to lookup param type" + pParamType.toUpperCase());
        	}
        }
        
        
        if (ParameterType.STRING.equals(paramType)) {
            // The -1 limit keeps empty pieces, including trailing ones. For example, a,b'c, splits
            // into a, b'c and an empty piece, the loop builds 'a','b''c','', and trimming the last
            // comma yields 'a','b''c','' for use in an IN list.
            String args[] = pArg.split(",", -1);
            String sqlStrClause = "";
            for (String arg : args) {
               // double quotes so the value stays a single SQL literal
               sqlStrClause += "'"+arg.replace("'", "''")+"',";
            }
            
            // This drops the trailing comma. split keeps empty pieces and so always yields at least
            // one element, so a comma is always present at this point.
            int lastComma = sqlStrClause.lastIndexOf(",");
            value = sqlStrClause.substring(0, lastComma);
            
        } else if (ParameterType.TIMESTAMP.equals(paramType)) {
        	// Timestamp.valueOf accepts only the JDBC escape form of year, month, day, hours,
        	// minutes, seconds and optional fraction, and throws IllegalArgumentException
        	// otherwise, which is not caught here.
        	Timestamp timestamp = Timestamp.valueOf(pArg);
        	// The timestamp's own toString, which always includes a fractional part, is embedded
        	// as text and parsed by Oracle with the inherited timestamp format, so that format
        	// must match this layout.
        	value = "TO_TIMESTAMP('"+timestamp+"', '"+ getTimestampFormat()+"')";
        } else if (ParameterType.LONG.equals(paramType)) {
        	// Numeric types are returned as boxed numbers, not SQL text. Malformed input throws
        	// NumberFormatException, which is not caught.
        	value = Long.valueOf(pArg);
        } else if (ParameterType.INTEGER.equals(paramType)) {
        	// Integer.valueOf also throws on values outside the int range; for example 3000000000
        	// fails here but would succeed under LONG.
        	value = Integer.valueOf(pArg);
        } else if (ParameterType.DOUBLE.equals(paramType)) {
        	// Double.valueOf accepts forms such as 1e3, giving 1000.0.
        	value = Double.valueOf(pArg);
        } else if (ParameterType.FLOAT.equals(paramType)) {
        	value = Float.valueOf(pArg);
        }
        
        // The result is a String for STRING and TIMESTAMP, a Number for the four numeric types,
        // and null for an unknown type.
        return value;
        
    }

 	
}
