/*
 * Runs a configured SQL statement, or its rollback counterpart, against a JDBC Connection supplied
 * by the caller. Each execute and rollback overload leads to one of two executeSQL helpers.
 * Without a callback, the parsed SQL is prepared and run for its effect; with a callback, it is
 * run as a query and the first column of its first row goes to the callback. Only the text set
 * through setParsedSQL or setParsedRollbackSQL is run, never the raw SQL property. SQLExceptions
 * from execution are thrown as DatabaseOperationException, and any statement or result set that
 * was opened is closed in the finally blocks.
 */
package atg.textsearch.indexing.operation;

import atg.nucleus.GenericService;
import atg.textsearch.indexing.job.IndexingJobCallback;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class DatabaseOperationImpl
 extends GenericService implements DatabaseOperation {

   public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/operation/DatabaseOperationImpl.java#2 $$Change: 1174377 $";


  //-----------------------------------
  // property: Message
  //-----------------------------------
  String mMessage = null;
  public String getMessage() {
      return mMessage;
  }
  public void setMessage(String pMessage) {
    mMessage = pMessage;
  }
  //-----------------------------------
  // property: SQL
  //-----------------------------------
  String mSQL = null;
  /**
   * Execution never reads this raw SQL or its placeholder map; only the parsed SQL below is run.
   */
  public String getSQL() {
      return mSQL;
  }
  public void setSQL(String pSQL) {
    mSQL = pSQL;
  }

  //-----------------------------------
  // property: SQLPlaceholdersMap
  //-----------------------------------
  Map<String,String> mSQLPlaceholdersMap = null;
  public Map<String,String> getSQLPlaceholdersMap() {
      return mSQLPlaceholdersMap;
  }
  public void setSQLPlaceholdersMap(Map<String,String> pSQLPlaceholdersMap) {
      mSQLPlaceholdersMap = pSQLPlaceholdersMap;
  }
 
  
  //-----------------------------------
  // property: RollbackSQL
  //-----------------------------------
  String mRollbackSQL = "";
  public String getRollbackSQL() {
      return mRollbackSQL;
  }
  public void setRollbackSQL(String pRollbackSQL) {
    mRollbackSQL = pRollbackSQL;
  }

  //-----------------------------------
  // property: RollbackSQLPlaceholdersMap
  //-----------------------------------
  Map<String,String> mRollbackSQLPlaceholdersMap = null;
  public Map<String,String> getRollbackSQLPlaceholdersMap() {
      return mRollbackSQLPlaceholdersMap;
  }
  public void setRollbackSQLPlaceholdersMap(Map<String,String> pRollbackSQLPlaceholdersMap) {
      mRollbackSQLPlaceholdersMap = pRollbackSQLPlaceholdersMap;
  }

  
  //-----------------------------------
  // property: ParsedSQL
  //-----------------------------------
  private String mParsedSQL;
  
  public String getParsedSQL() {
    return mParsedSQL;
  }

  /**
   * This must be set before execute, because executeSQL quietly returns when the parsed SQL is
   * null or empty.
   */
  public void setParsedSQL(String pParsedSQL) {
    this.mParsedSQL = pParsedSQL;
  }
  
  //-----------------------------------
  // property: ParsedRollbackSQL
  //-----------------------------------
  private String mParsedRollbackSQL;

  public String getParsedRollbackSQL() {
    return mParsedRollbackSQL;
  }

  /**
   * Rollback runs this value, so rollback does nothing until it is set.
   */
  public void setParsedRollbackSQL(String pParsedRollbackSQL) {
    this.mParsedRollbackSQL = pParsedRollbackSQL;
  }
  
  //-----------------------------------
  // property: NotificationEnabled
  //-----------------------------------
  private boolean mNotificationEnabled = false;

  public boolean isNotificationEnabled() {
    return mNotificationEnabled;
  }


  public void setNotificationEnabled(boolean pNotificationEnabled) {
    this.mNotificationEnabled = pNotificationEnabled;
  }
  
  // -------------------------------------------------------------------------
  // Methods
  // -------------------------------------------------------------------------
  
  @Override
  public void execute( Connection pConnection ) throws DatabaseOperationException {
     // A timeout of -1 means no timeout is set on the statement, because executeSQL applies it
     // only when it is greater than -1; a value of 0 is still passed to JDBC.
     execute ( pConnection, -1);
  }
  
  @Override
  public void execute( Connection pConnection, int pJdbcQueryTimeout ) throws DatabaseOperationException {
     
     executeSQL( pConnection, pJdbcQueryTimeout, getParsedSQL() );
  }
  
  @Override
  public void execute( Connection pConnection, IndexingJobCallback pCallback ) throws DatabaseOperationException {
     execute ( pConnection, -1 , pCallback);
  }
    
  @Override
  public void execute( Connection pConnection, int pJdbcQueryTimeout, IndexingJobCallback pCallback ) throws DatabaseOperationException {
     
     // This takes the query path, so the parsed SQL must return a result set, and the callback
     // must be non-null whenever a row comes back.
     executeSQL( pConnection, pJdbcQueryTimeout, getParsedSQL(), pCallback );
  }
  
  
  @Override
  public void rollback(Connection pConnection ) throws DatabaseOperationException {
    
    rollback ( pConnection, -1 );
  }
   
  @Override
  public void rollback(Connection pConnection, int pJdbcQueryTimeout ) throws DatabaseOperationException {
    // Rollback never passes a callback, so the rollback SQL always goes through the
    // prepared-statement path.
    executeSQL( pConnection, pJdbcQueryTimeout, getParsedRollbackSQL() );
  }
  
 
  private void executeSQL( Connection pConnection, int pJdbcQueryTimeout, String pSQL ) throws DatabaseOperationException {
   
    // A null connection or empty SQL is not treated as an error: the method only logs at debug
    // level and returns, so the caller gets no sign that nothing ran.
    if( null == pConnection ){
      if( isLoggingDebug() ){
        logDebug( "Connection cannot be null for " + getName() );
      }
      return;
    }
    
    if( null == pSQL || 0 == pSQL.length() ){
      if( isLoggingDebug() ){
        logDebug( "SQL cannout be null for " + getName() );
      }
      return;
    }
    
    PreparedStatement statementToExecute = null;
    try {
      
      // The statement being run, forward or rollback, decides whether it is a procedure call.
      if( pSQL.contains( "?" )){
        // The choice is a plain substring test: '{? = call p()}' goes through prepareCall with
        // parameter 1 registered as VARCHAR, while 'DELETE FROM t' is prepared normally.
        statementToExecute = pConnection.prepareCall( pSQL );
        // Register procedure output values
        ((CallableStatement) statementToExecute).registerOutParameter( 1, java.sql.Types.VARCHAR ); 
      }else{
        statementToExecute = pConnection.prepareStatement( pSQL );
      }

      if( isLoggingDebug() ){
        logDebug( "Executing SQL [" + pSQL + "] for " + getName() );
      }

      // JDBC takes the timeout in seconds: 30 is applied, while -1 leaves the driver's setting
      // alone.
      if( pJdbcQueryTimeout > -1){
        if( isLoggingDebug() ){
          logDebug( "Setting the QueryTimeout value on the statement to ["+ pJdbcQueryTimeout + "] for " + getName() );
        }
        statementToExecute.setQueryTimeout( pJdbcQueryTimeout );
      }

      statementToExecute.execute();

    }catch( SQLException sqle ){
      // The SQLException is kept as the cause, and the finally block still closes the statement
      // before the new exception propagates.
      throw new DatabaseOperationException( sqle );
    }finally{
      try{
        if( null != statementToExecute ){
          if( isLoggingDebug() ){
            logDebug( "Closing statement for " + getName() );
          }
          // Any exception from close is discarded, so it never replaces one already thrown by
          // execution.
          statementToExecute.close();
        }
      }catch( SQLException sqle ){

      }
    }
    
  }
  
  protected void executeSQL( 
      Connection pConnection, 
      int pJdbcQueryTimeout, 
      String pSQL, 
      IndexingJobCallback pCallback ) 
  throws DatabaseOperationException {

    ResultSet result = null;

    if( null == pConnection ){
      if( isLoggingDebug() ){
        logDebug( "Connection cannot be null for " + getName() );
      }
      return;
    }
    
    if( null == pSQL || 0 == pSQL.length() ){
      if( isLoggingDebug() ){
        logDebug( "SQL cannout be null for " + getName() );
      }
      return;
    }
    
    Statement statementToExecute = null;
    
    try{
      // A plain Statement is used here, so there is no '?' test and no output parameter;
      // executeQuery receives the SQL exactly as given.
      statementToExecute = pConnection.createStatement();
      
      if( pJdbcQueryTimeout > -1){
        if( isLoggingDebug() ){
          logDebug( "Setting the QueryTimeout value on the statement to ["+ pJdbcQueryTimeout + "] for " + getName() );
        }
        statementToExecute.setQueryTimeout( pJdbcQueryTimeout );
      }      
      
      if( isLoggingDebug() ){
        logDebug( "Executing SQL [" + pSQL + "] for " + getName() );
      }
      
      result = statementToExecute.executeQuery( pSQL );
      
      // Only the first column of the first row is read, as a String: rows 'A' then 'B' notify the
      // callback once with 'A', and an empty result notifies nothing.
      if( result.next() ){
        pCallback.notify( result.getString( 1 ) );
      }
    }catch( SQLException sqle ){
      throw new DatabaseOperationException( sqle );
    }finally{
      try{
        if( null != result ){
          if( isLoggingDebug() ){
            logDebug( "Closing resultset for " + getName() );
          }
          // The result set is closed before its statement, and each close has its own try so that
          // one failing does not stop the other.
          result.close();
        }
      }catch( SQLException sqle ){
        
      }
      try{
        if( null != statementToExecute ){
          if( isLoggingDebug() ){
            logDebug( "Closing statement for " + getName() );
          }
          statementToExecute.close();
        }
      }catch( SQLException sqle ){
        
      }
    }  
  }
    
  @Override
  public String toString(){
    return "DatabaseOperationImpl [Name = "+ this.getName() + ", mMessage="+mMessage+", mSQL="+mSQL+"]";
  }
}
