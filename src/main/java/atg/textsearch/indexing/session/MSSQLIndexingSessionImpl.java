package atg.textsearch.indexing.session;

import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.ManualIndexRequest;
import atg.textsearch.indexing.ManualIndexRequestImpl;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Map;

/**
 * This indexing session is used to issue the T-SQL statements necessary to populate a table of search tokens
 * and to append to it after some change.
 */
public class MSSQLIndexingSessionImpl
        extends DatabaseIndexingSessionImpl {

    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/session/MSSQLIndexingSessionImpl.java#4 $$Change: 1181379 $";

    static final String DATABASE_MSSQL_DROP_INDEX = "database.mssql.drop.index";
    static final String DATABASE_MSSQL_DELETE_SEARCH_TABLE = "database.mssql.delete.search.table";
    static final String DATABASE_MSSQL_DELETE_MODIFIED_TABLE = "database.mssql.delete.modified.table";
    static final String DATABASE_MSSQL_POPULATE_SEARCH_TABLE = "database.mssql.populate.search.table";
    static final String DATABASE_MSSQL_CREATE_INDEX = "database.mssql.create.index";
    static final String DATABASE_MSSQL_TOTAL_ITEMS_TO_INDEX = "database.mssql.total.items.to.index";
    static final String DATABASE_MSSQL_INCREMENTAL_INDEX = "database.mssql.incremental.index";
    static final String DATABASE_MSSQL_INCREMENTAL_SEED = "database.mssql.incremental.seed";
    static final String DATABASE_MSSQL_MANUAL_INDEX = "database.mssql.manual.index";

    /**
	 * Constructor.
	 */
    public MSSQLIndexingSessionImpl( ) {
        if( isLoggingDebug( ) )
            logDebug( "Constructing MSSQLIndexingSessionImpl" );
    }
    
    //Construct the proper SQL statement for determining my total number of entries and place in the pOperations
    /**
     * Creates the sql statement to determine the total number of entries used during an indexing operation and adds it to the
     * ordered map. The statement is built from the item table primary key and the item table name.
     *
     * @param pOperations      Map of operations and required parameters keyed by operation name
     * @param pIndexingOutputConfig Job config information and operations needed to set up indexing
     */
    @Override
    protected void buildTotalNumberOfEntitiesOperation( Map<String,String> pOperations,
                                                            IndexingOutputConfig pIndexingOutputConfig ) {
        Object[] lNumberOfEntriesValues = new Object[2];
        
        //Map the properties to the sort field and table.  Then use them to make the count statement.
        lNumberOfEntriesValues[0] = pIndexingOutputConfig.getItemTablePrimaryKey( );
        lNumberOfEntriesValues[1] = pIndexingOutputConfig.getItemTableName( );
        // The key and table name fill the first and second placeholders of the count statement
        // kept in the resource bundle.
        buildOperation( pOperations, DATABASE_MSSQL_TOTAL_ITEMS_TO_INDEX, lNumberOfEntriesValues );

        if( isLoggingDebug( ) ) {
            logDebug( "buildTotalNumberOfEntitiesOperation " + pOperations );
        }
    }

    /**
     * This method will hold all of the SQL statements needed for a baseline index operation.
     * 
     * @param pOperations
     *            Map of operations and required parameters keyed by operation name
     * @param pRollbackOperationsMap The map of rollback operations for the baseline operation. 
     * @param pIndexingOutputConfig Job config information and operations needed to set up indexing
     */
    @Override
    protected void mainBaselineOperations( Map<String,String> pOperations,
                                               Map<String,String> pRollbackOperationsMap,
                                               IndexingOutputConfig pIndexingOutputConfig ) {
        // The order matters if the map keeps insertion order: the search table is emptied and
        // modified rows are removed before the table is populated again.
        buildDeleteSearchTable( pOperations, pIndexingOutputConfig );
        buildDeleteModifiedTable( pOperations, pIndexingOutputConfig );
        buildPopulateSearchTokensTable( pOperations, pIndexingOutputConfig );

        if( isLoggingDebug( ) ) {
            logDebug( "mainBaselineOperations " + pOperations );
        }
    }

    /**
     * This method will add the drop index statement to pOperations based on the configured values from pIndexingOutputConfig 
     *
     * @param pOperations Map of operations and required parameters keyed by name
     * @param pIndexingOutputConfig Job config information and operations needed to set up indexing
     */
    protected void buildDropIndexOperation( Map<String,String> pOperations,
                                            IndexingOutputConfig pIndexingOutputConfig ) {

        //Add the formatted SQL statement to the operations
        buildOperation( pOperations, DATABASE_MSSQL_DROP_INDEX, pIndexingOutputConfig.getSearchTokensTableName( ) );

        if( isLoggingDebug( ) ) {
            logDebug( "buildDropIndexOperation " + pOperations );
        }
    }

    /**
     * Adds the SQL statement that will delete the search table used by the job to the Ordered Map
     *
     * @param pOperations Map of operations and required parameters keyed by name
     * @param pIndexingOutputConfig Job config information and operations needed to set up indexing
     */
    protected void buildDeleteSearchTable( Map<String,String> pOperations,
                                             IndexingOutputConfig pIndexingOutputConfig ) {

        //Use the search table to make the DELETE statement
        buildOperation( pOperations, DATABASE_MSSQL_DELETE_SEARCH_TABLE, pIndexingOutputConfig.getSearchTokensTableName( ) );

        if( isLoggingDebug( ) ) {
            logDebug( "buildDeleteSearchTable " + pOperations );
        }
    }

    /**
     * Adds the SQL statement that will delete items from the search modified table.
     * The statement uses the search modified table name and pIndexingOutputConfig.getCurrentDateAsString() to build out
     * the statement.
     *
     * @param pOperations Map of operations and required parameters keyed by name
     * @param pIndexingOutputConfig Job config information and operations needed to set up indexing
     */
    protected void buildDeleteModifiedTable( Map<String,String> pOperations,
            IndexingOutputConfig pIndexingOutputConfig) {
        
        //Use the modified table to make the DELETE statement
        Object[] lValues = new Object[2];
        lValues[0] = pIndexingOutputConfig.getSearchModifiedTableName( );
        // The current date from the config fills the second placeholder, so only modified rows
        // dated by that value are affected by the delete.
        lValues[1] = pIndexingOutputConfig.getCurrentDateAsString();
        buildOperation( pOperations, DATABASE_MSSQL_DELETE_MODIFIED_TABLE, lValues );

        if( isLoggingDebug( ) ) {
            logDebug( "buildDeleteModifiedTable " + pOperations );
        }
    }

    /**
     * Adds a statement to the Ordered Map that is used to populate the search table when doing a baseline
     * indexing operation.
     *
     * The statement is built from the search tokens table name, its column names and
     * pIndexingOutputConfig.getPropertiesForIndexingSQL(), which is first passed through MessageFormat.format
     * with an empty argument.
     *
     * @param pOperations Map of operations and required parameters keyed by name
     * @param pIndexingOutputConfig Job config information and operations needed to set up indexing
     */
    protected void buildPopulateSearchTokensTable( Map<String,String> pOperations,
                                                       IndexingOutputConfig pIndexingOutputConfig ) {
        Object[] lSearchTokenValues = new Object[3];
        lSearchTokenValues[0] = pIndexingOutputConfig.getSearchTokensTableName( );
        lSearchTokenValues[1] = pIndexingOutputConfig.getSearchTokensTableColumnNames( );

        //Use the search table to make the INSERT statement
        String lFormatedSQLIndexingProperties = MessageFormat.format( pIndexingOutputConfig.getPropertiesForIndexingSQL(), "" );

        lSearchTokenValues[2] = lFormatedSQLIndexingProperties;

        //Now format the string
        buildOperation( pOperations, DATABASE_MSSQL_POPULATE_SEARCH_TABLE, lSearchTokenValues );

        if( isLoggingDebug( ) ) {
            logDebug( "buildPopulateSearchTokensTable " + pOperations );
        }
    }

    /**
     * Adds the create index statement built from the search tokens table name and the configured
     * key index and full-text catalog names.
     */
    protected void buildCreateIndexMap( Map<String,String> pOperations, IndexingOutputConfig pIndexingOutputConfig ) {
        Object[] lCreateIndexValues = new Object[3];
        lCreateIndexValues[0] = pIndexingOutputConfig.getSearchTokensTableName( );
        // These keys are read from the additional indexing information; if one is missing, its
        // placeholder gets null.
        lCreateIndexValues[1] = pIndexingOutputConfig.getAdditionlIndexingInformation( ).get( "key.index.name" );
        lCreateIndexValues[2] = pIndexingOutputConfig.getAdditionlIndexingInformation( ).get( "fulltext.catalog.name" );
        buildOperation( pOperations, DATABASE_MSSQL_CREATE_INDEX, lCreateIndexValues );

        if( isLoggingDebug( ) ) {
            logDebug( "buildCreateIndexMap " + pOperations );
        }

    }

    /**
     * This method will hold the statement used to add items to the search-tokens table that have changed since the last indexing
     * operation.
     * 
     * @param pOperations
     *            Map of operations and required parameters keyed by database operation name
     * @param pRollbackOperationsMap The map of rollback operations for the baseline operation. 
     * @param pIndexingOutputConfig Job config information and operations needed to set up indexing
     */
    @Override
    protected void mainIncrementalOperations( Map<String,String> pOperations,
                                                  Map<String,String> pRollbackOperationsMap,
                                                  IndexingOutputConfig pIndexingOutputConfig ) {
        Object[] lIncrementalValues = new Object[6];
        lIncrementalValues[0] = pIndexingOutputConfig.getSearchTokensTableName( );
        // Formatting with no arguments only applies MessageFormat quoting; any placeholder left in
        // the configured SQL stays as written.
        lIncrementalValues[1] = MessageFormat.format( pIndexingOutputConfig.getPropertiesForIncrementalIndexingSQL( ), new Object[] { } );
        lIncrementalValues[2] = pIndexingOutputConfig.getSearchModifiedTableName( );
        // The seed column fills two placeholders, so the template can use it in two places, such
        // as in a select list and in a join.
        lIncrementalValues[3] = pIndexingOutputConfig.getSearchIndexSeedOnColumnName( );
        lIncrementalValues[4] = pIndexingOutputConfig.getSearchIndexSeedOnColumnName( );
        lIncrementalValues[5] = pIndexingOutputConfig.getSearchTokensTableName( );
        buildOperation( pOperations, DATABASE_MSSQL_INCREMENTAL_INDEX, lIncrementalValues );

        if( isLoggingDebug( ) ) {
            logDebug( "mainIncrementalOperations " + pOperations );
        }
    }

    /**
     * Drops the index before the DML runs and registers its re-creation as a rollback operation.
     */
    @Override
    protected void preDMLOperations( Map<String,String> pOperations,
                                         Map<String,String> pRollbackOperationsMap,
                                         IndexingOutputConfig pIndexingOutputConfig ) {
        buildDropIndexOperation( pOperations, pIndexingOutputConfig );
        // The re-creation of the index is put in the rollback map, so a failed DML step still
        // leaves the index in place.
        buildCreateIndexMap( pRollbackOperationsMap, pIndexingOutputConfig );
    }

    /**
     * Re-creates the index after the DML has run.
     */
    @Override
    protected void postDMLOperations( Map<String,String> pOperations,
                                          Map<String,String> pRollbackOperationsMap,
                                          IndexingOutputConfig pIndexingOutputConfig ) {
        // The index dropped in preDMLOperations is rebuilt here, after the table has been
        // refilled.
        buildCreateIndexMap( pOperations, pIndexingOutputConfig );
    }

    /**
     * This method will hold the statements needed to perform a manual indexing operation, restricted by the
     * clause built from the manual index requests.
     * 
     * @param pOperations
     *            Map of operations and required parameters keyed by operation name
     * @param pRollbackOperationsMap The map of rollback operations for the baseline operation. 
     * @param pIndexingOutputConfig Job config information and operations needed to set up indexing
     */
    @Override
    protected void mainManualOperations( Map<String,String> pOperations,
                                             Map<String,String> pRollbackOperationsMap,
                                             IndexingOutputConfig pIndexingOutputConfig ) {

        // These values are filled in but not passed to buildOperation below.
        Object[] lWhereValues = new Object[2];
        lWhereValues[0] = pIndexingOutputConfig.getSearchIndexSeedOnColumnName( );        
        lWhereValues[1] = pIndexingOutputConfig.getSearchTokensTableName( );
        
        //Get all of the needed parameters for creating where clause
        ManualIndexRequest lMIRS[] = pIndexingOutputConfig.getManualIndexRequests( );
        //Build the where clause up
        String lWhere = "AND " + getManualIndexClause( lMIRS );        

        Object[] lIncrementalValues = new Object[2];
        lIncrementalValues[0] = pIndexingOutputConfig.getSearchTokensTableName( );
        // The config SQL is formatted with no arguments, then a space and the AND clause are
        // appended, so it reads like "... WHERE x = 1 AND <request clause>".
        lIncrementalValues[1] = MessageFormat.format( pIndexingOutputConfig.getPropertiesForIndexingSQL( ), new Object[] { } ) + " " + lWhere;
        buildOperation( pOperations, DATABASE_MSSQL_MANUAL_INDEX, lIncrementalValues );

        if( isLoggingDebug( ) ) {
            logDebug( "mainManualOperations " + pOperations );
        }
    }

    @Override
    protected Object convertParameterToQueryArg( String pArg,
                                                     String pParamType ) {
        Object lSQLArg = null;

        //Convert the passed in param type to a usable type.
        ManualIndexRequestImpl.ParameterType lParamType = null;
        try {
            // An unknown type is only logged and leaves the type null, so the method returns null;
            // a null pParamType throws NullPointerException here.
            lParamType = ManualIndexRequestImpl.ParameterType.valueOf( pParamType.toUpperCase( ) );
        } catch( IllegalArgumentException PEx ) {
            if( isLoggingError( ) )
                logError( "failed to lookup param type" + pParamType.toUpperCase( ) );
        }

        //Based on the type return the proper object for it
        if( ManualIndexRequestImpl.ParameterType.STRING.equals( lParamType ) ) {
            //Convert the array of strings into a proper format for SQL, escaping embedded quotes
            String[] lArgArray = pArg.split( ",", -1 );
            String lArgList = "";

            for( String lArg : lArgArray ) {
                // Each value is quoted and its quotes doubled for T-SQL; for example a,b's becomes
                // 'a','b''s'.
                lArgList += "'" + lArg.replace( "'", "''" ) + "',";
            }

            int lLastComma = lArgList.lastIndexOf( "," );
            // The trailing comma is removed; split keeps empty pieces and so always gives at least
            // one element, so a comma is always present.
            lSQLArg = lArgList.substring( 0, lLastComma );

        } else if( ManualIndexRequestImpl.ParameterType.TIMESTAMP.equals( lParamType ) ) {
            Timestamp lTime = Timestamp.valueOf( pArg );
            // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] form and throws
            // IllegalArgumentException otherwise; the value is wrapped in a T-SQL CONVERT to
            // DateTime.
            lSQLArg = "CONVERT(DateTime, '" + lTime + "')";
        } else if( ManualIndexRequestImpl.ParameterType.LONG.equals( lParamType ) ) {
            // The number types are returned as boxed values; a badly formed number throws
            // NumberFormatException to the caller.
            lSQLArg = Long.valueOf( pArg );
        } else if( ManualIndexRequestImpl.ParameterType.INTEGER.equals( lParamType ) ) {
            lSQLArg = Integer.valueOf( pArg );
        } else if( ManualIndexRequestImpl.ParameterType.DOUBLE.equals( lParamType ) ) {
            lSQLArg = Double.valueOf( pArg );
        } else if( ManualIndexRequestImpl.ParameterType.FLOAT.equals( lParamType ) ) {
            lSQLArg = Float.valueOf( pArg );
        }

        //Return the object that was built
        return lSQLArg;
    }
}
