/*
 * Defines a database step that runs its SQL, or its rollback SQL, on a Connection supplied by the
 * caller. Each run can take a query timeout and a callback that receives a result value. The raw
 * SQL and rollback SQL come with placeholder maps, while the parsed text is supplied through the
 * setters, and the parsed text is what execute and rollback run.
 */
package atg.textsearch.indexing.operation;

import atg.textsearch.indexing.job.IndexingJobCallback;

import java.sql.Connection;
import java.util.Map;

public interface DatabaseOperation {

   public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/operation/DatabaseOperation.java#2 $$Change: 1174377 $";


  public void execute( Connection pConnection, int pJdbcQueryTimeout) throws DatabaseOperationException;
  public void execute( Connection pConnection) throws DatabaseOperationException;
  public void execute( Connection pConnection, IndexingJobCallback pCallback) throws DatabaseOperationException;
  public void execute( Connection pConnection, int pJdbcQueryTimeout, IndexingJobCallback pCallback) throws DatabaseOperationException;
  public void rollback( Connection pConnection, int pJdbcQueryTimeout) throws DatabaseOperationException;
  public void rollback( Connection pConnection) throws DatabaseOperationException;
  public String getMessage();
  public String getName();
  public Map<String,String> getSQLPlaceholdersMap();
  public String getSQL();
  public void setParsedSQL(String pParsedSQL);
  public Map<String,String> getRollbackSQLPlaceholdersMap();
  public String getRollbackSQL();
  public void setParsedRollbackSQL(String pParsedRollbackSQL);
  public boolean isNotificationEnabled();
  
}
