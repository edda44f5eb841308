/*
 * Supplies the DB2 side of the database indexing session by overriding hooks that fill an
 * operations map for the total-count, baseline, incremental and manual runs. Each hook reads table
 * names, columns and SQL fragments from the IndexingOutputConfig and passes them to buildOperation
 * with one of the key constants below. The manual hook also appends a clause from
 * getManualIndexClause, and convertParameterToQueryArg turns a manual request's string argument
 * into a DB2 literal or a boxed number by its declared type. None of the hooks writes to
 * pRollbackOperations.
 */
package atg.textsearch.indexing.session;

import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.ManualIndexRequest;
import atg.textsearch.indexing.ManualIndexRequestImpl;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Map;

/**
 * The DB2IndexingSessionImpl class configures the underlying DB2 SQL statements 
 * used for baseline, incremental and manual indexing and provides them to the 
 * DatabaseIndexingSessionImpl.
 *
 */
public class DB2IndexingSessionImpl 
	extends DatabaseIndexingSessionImpl 
{

  /** The class version string. */
	public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/session/DB2IndexingSessionImpl.java#4 $$Change: 1181379 $";

	/** Drop a DB2 text index return sql.database.db2.drop.index */
	final static String DATABASE_DB2_DROP_INDEX =
	  "database.db2.drop.index";

	/**
	 * Key for clearing the search tokens table; its one placeholder is that table's name.
	 */
	final static String DATABASE_DB2_DELETE_SEARCH_TABLE =
	  "database.db2.delete.search.table";
  
	/**
	 * Key for clearing the modified table; it takes the table name, the current date string and
	 * the SQL timestamp format.
	 */
	final static String DATABASE_DB2_DELETE_MODIFIED_TABLE =
	  "database.db2.delete.modified.table";
    
	final static String DATABASE_DB2_POPULATE_SEARCH_TABLE =
	  "database.db2.populate.search.table";
	
	final static String DATABASE_DB2_CREATE_INDEX =
	  "database.db2.create.index";

	/** Return sql.database.db2.update.index */
	final static String DATABASE_DB2_UPDATE_INDEX =
	  "database.db2.update.index";
	
	/**
	 * Key for counting items; it takes the item table's primary key and its table name, in that
	 * order.
	 */
	final static String DATABASE_DB2_TOTAL_ITEMS_TO_INDEX =
	  "database.db2.total.items.to.index";
	
	final static String DATABASE_DB2_INCREMENTAL_INDEX =
	  "database.db2.incremental.index";

	final static String DATABASE_DB2_INCREMENTAL_SEED =
	  "database.db2.incremental.seed";
  
	final static String DATABASE_DB2_MANUAL_INDEX =
	  "database.db2.manual.index";
	
	
	@Override
	protected void buildTotalNumberOfEntitiesOperation(
	  Map<String, String> pOperations, 
	  IndexingOutputConfig pIndexingOutputConfig) 
	{
	    // Placeholder order matters: index 0 is the primary key column and index 1 the item table.
	    Object[] placeholders = new Object[ 2 ];
	    placeholders[0] =  pIndexingOutputConfig.getItemTablePrimaryKey();	     
	    placeholders[1] = pIndexingOutputConfig.getItemTableName();
	    buildOperation(pOperations, DATABASE_DB2_TOTAL_ITEMS_TO_INDEX, placeholders);
	    
	    if (isLoggingDebug()) {
	      logDebug("buildTotalNumberOfEntitiesOperation " + pOperations);
	    }
	  }
	
	@Override
	protected void mainBaselineOperations(
	  Map<String, String> pOperations, 
	  Map<String, String> pRollbackOperations, 
	  IndexingOutputConfig pIndexingOutputConfig)
	{
    // Delete the search table, then the modified table, then repopulate, so the populate step runs
    // against emptied tables.
    buildDeleteSearchTable(pOperations, pIndexingOutputConfig);
    buildDeleteModifiedTable(pOperations, pIndexingOutputConfig);	
    buildPopulateSearchTokensTable(pOperations, pIndexingOutputConfig);	
    
    if (isLoggingDebug()) {
      logDebug("mainBaselineOperations " + pOperations);
    }
	}
	
  protected void buildDeleteSearchTable(
    Map<String, String> pOperations,
    IndexingOutputConfig pIndexingOutputConfig) 
  {       
      buildOperation(pOperations, DATABASE_DB2_DELETE_SEARCH_TABLE, 
        pIndexingOutputConfig.getSearchTokensTableName());
      
      if (isLoggingDebug()) {
        logDebug("buildDeleteSearchTable " + pOperations);
      }
  }

  protected void buildDeleteModifiedTable(
    Map<String, String> pOperations,
    IndexingOutputConfig pIndexingOutputConfig) 
  {
      Object[] paramsDeleteAppData = new Object[ 3 ];
      paramsDeleteAppData[0] = pIndexingOutputConfig.getSearchModifiedTableName();
      // The date string and the format in index 2 are passed separately, so the two must agree for
      // the delete statement to match.
      paramsDeleteAppData[1] = pIndexingOutputConfig.getCurrentDateAsString();
      paramsDeleteAppData[2] = pIndexingOutputConfig.getSqlTimestampFormat();

      buildOperation(pOperations, DATABASE_DB2_DELETE_MODIFIED_TABLE, paramsDeleteAppData);
      
      if (isLoggingDebug()) {
        logDebug("buildDeleteModifiedTable " + pOperations);
      }
  }
  
  protected void buildPopulateSearchTokensTable(
    Map<String, String> pOperations,
    IndexingOutputConfig pIndexingOutputConfig) 
  {
      Object[] placeholders = new Object[ 3 ];
  
      placeholders[0] = pIndexingOutputConfig.getSearchTokensTableName();
      
      placeholders[1] = pIndexingOutputConfig.getSearchTokensTableColumnNames();
          
      // MessageFormat replaces {0} in the indexing SQL with an empty string, and it also consumes
      // single quotes as escapes, so literal quotes in that SQL must be doubled.
      placeholders[2] = MessageFormat.format(pIndexingOutputConfig.getPropertiesForIndexingSQL(), "");
 
      buildOperation(pOperations, DATABASE_DB2_POPULATE_SEARCH_TABLE, placeholders);
      
      if (isLoggingDebug()) {
        logDebug("buildPopulateSearchTokensTable " + pOperations);
      }
  }
  
	@Override 
	protected void mainIncrementalOperations(
	  Map<String, String> pOperations, 
	  Map<String, String> pRollbackOperations, 
   IndexingOutputConfig pIndexingOutputConfig) 
	{
    Object[] props = new Object[ 2 ];
        
    // searchTokensTable
    props[0] = pIndexingOutputConfig.getSearchTokensTableName();
    // With an empty argument array, MessageFormat leaves any {n} in the pattern as literal text
    // but still processes quotes.
    props[1] = 
      MessageFormat.format(pIndexingOutputConfig.getPropertiesForIncrementalIndexingSQL(), new Object[0]);
          
    buildOperation(pOperations, DATABASE_DB2_INCREMENTAL_INDEX, props);

    if (isLoggingDebug()) {
      logDebug("mainIncrementalOperations " + pOperations);
    }
	}
	
	@Override 
	protected void mainManualOperations(
	  Map<String, String> pOperations, 
	  Map<String, String> pRollbackOperations, 
	  IndexingOutputConfig pIndexingOutputConfig) 
	{
    Object[] props = new Object[ 2 ];
    
    // seedOnColumnName
    props[0] = pIndexingOutputConfig.getSearchIndexSeedOnColumnName();
    // searchTokensTable
    props[1] = pIndexingOutputConfig.getSearchTokensTableName();

    // The props array built above is not passed on; only placeholders reaches buildOperation.
    String clause = null;
    ManualIndexRequest[] manualRequests = pIndexingOutputConfig
        .getManualIndexRequests();
    // The clause starts with AND, so it is appended after the indexing SQL's own conditions rather
    // than starting a WHERE.
    clause = "AND " + getManualIndexClause(manualRequests);

    Object[] placeholders = new Object[ 2 ];
    placeholders[0] = pIndexingOutputConfig.getSearchTokensTableName();
    // Placeholder 1 is the formatted indexing SQL, a space, then the manual clause.
    placeholders[1] = MessageFormat.format(pIndexingOutputConfig
        .getPropertiesForIndexingSQL(), new Object[0])
        + " " + clause;
    
    buildOperation(pOperations, DATABASE_DB2_MANUAL_INDEX, placeholders);

    if (isLoggingDebug()) {
      logDebug("mainManualOperations " + pOperations);
    }
	}
	
	/**
	 * Maps a ParameterType name, in any case, to a query argument, and returns null when the name
	 * matches no ParameterType.
	 */
	@Override
	protected Object convertParameterToQueryArg(
		    final String pArg,
		    final String pParamType)
		  {
		    Object value = null;
		    ManualIndexRequestImpl.ParameterType paramType = null;
		    try
		    {
		      // A null pParamType would throw here, before the catch, since toUpperCase is called
		      // first.
		      paramType = ManualIndexRequestImpl.ParameterType.valueOf(pParamType.toUpperCase());
		    } catch (IllegalArgumentException e){
		      // this exception means the parameter is not one of the defined values
		      if (isLoggingError())
		      {
		        logError("failed to lookup param type" + pParamType.toUpperCase());
		      }
		    }
		    // When the lookup failed, paramType is null, every equals check is false, and value
		    // stays null.
		    if(ManualIndexRequestImpl.ParameterType.STRING.equals(paramType))
		    {	      
		      // A limit of -1 keeps trailing empty pieces, so "x," gives two pieces and becomes
		      // 'x',''.
		      final String[] args = pArg.split(",", -1);
		      String sqlStrClause = "";
		      for(final String arg : args){
		        // Each piece is quoted and its single quotes are doubled; for example "a,b'c"
		        // becomes 'a','b''c', with the final comma cut off below.
		        sqlStrClause+="'"+arg.replace("'", "''")+"',";
		      }
		      // The loop always adds at least one comma, because split keeps empty pieces and so
		      // returns at least one element; lastComma is never -1 here.
		      int lastComma = sqlStrClause.lastIndexOf(",");
		      value = sqlStrClause.substring(0, lastComma);
		     
		    } else if(ManualIndexRequestImpl.ParameterType.TIMESTAMP.equals(paramType)){
	    	  //DB2 needs some extra work here 
			  final Timestamp timestamp = Timestamp.valueOf(pArg);
			  // Timestamp.valueOf accepts only the JDBC escape form and throws
			  // IllegalArgumentException otherwise; the parsed value is printed back and wrapped
			  // in TO_TIMESTAMP with the session's format.
			  value = "TO_TIMESTAMP('"+timestamp+"', '"+getTimestampFormat()+"')";
		    } else if(ManualIndexRequestImpl.ParameterType.LONG.equals(paramType)){
		      // Long.valueOf and the numeric parsers below throw NumberFormatException on text
		      // that isn't a number, and the exception is not caught here.
		      value = Long.valueOf(pArg);
		    } else if(ManualIndexRequestImpl.ParameterType.INTEGER.equals(paramType)){
		      value = Integer.valueOf(pArg);
		    } else if(ManualIndexRequestImpl.ParameterType.DOUBLE.equals(paramType)){
		      value = Double.valueOf(pArg);
		    } else if(ManualIndexRequestImpl.ParameterType.FLOAT.equals(paramType)){
		      value = Float.valueOf(pArg);
		    }        
		    return value;
		  }
	
} // DB2IndexingSessionImpl
