/*
 * Runs an ordered map of named SQL operations on one connection as a single transaction, and
 * undoes them if they fail. process() executes each operation's statement in the map's iteration
 * order and commits once at the end. On any SQLException it rolls back the open transaction, then
 * runs compensating statements from the rollback map, matched by operation name, for the
 * operations up to and including the one that failed. rollback() lets a parent run the whole
 * rollback map on its own. Status is reported through the inherited running(), success() and
 * fail() calls.
 */
package atg.textsearch.indexing.job;

import atg.textsearch.indexing.IndexingOutputConfig;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Map;

public class TransactionalIndexingJob extends IndexingJob {

  /**
   * $Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/job/TransactionalIndexingJob.java#3 $$Change: 1174377 $
   */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/job/TransactionalIndexingJob.java#3 $$Change: 1174377 $";

  /**
   * Both maps are kept as given, so their iteration order sets the order of execution here and of
   * compensation in rollbackTransactions().
   */
  public TransactionalIndexingJob(IndexingOutputConfig pIOC, Map<String, String> pOperations, Map<String, String> pRollbackOperations) {
    super(pIOC);
    setOperations(pOperations);
    setRollbackOperations(pRollbackOperations);
  }
  
  @Override
  public void run() {
    // run() only delegates, so running this job as a Runnable performs process() on the calling
    // thread.
    process();
  }
  
  
  @Override
  public void process( ) {
    running();
    Connection connection = null;
    PreparedStatement statementToExecute = null;
    // Holds the key of the step in progress so the failure path knows how far compensation must
    // go; it stays null if the failure comes before the first step.
    String executingOperationReached = null;
    
    try {
      connection = getConnection();
      // With auto-commit off, every step joins one transaction, so none is visible before the
      // commit below and connection.rollback() can discard all of them.
      connection.setAutoCommit( false );
      
      // With an empty operations map nothing is executed or committed, yet the job still reports
      // success.
      if (getOperations().size()>0) {
        for (Map.Entry<String, String> entry : getOperations().entrySet()) {
          executingOperationReached = entry.getKey();
          logStep(entry.getKey());
          log( "Executing [" + entry.getValue() + "]" );
          // The previous step's statement is closed before the next is prepared.
          if ( null != statementToExecute ) {
            statementToExecute.close();
          }
          // Any '?' in the text selects the callable path, and parameter 1 is always registered as
          // a VARCHAR output, so such a statement must start with an output placeholder, as in {?
          // = call ...}.
          if (entry.getValue().contains( "?" )) {
            // Statement is a stored procedure call, initialise the statement as callable
            // And register the s.p.'s return value
            statementToExecute = connection.prepareCall(entry.getValue());
            ((CallableStatement)statementToExecute).registerOutParameter (1, Types.VARCHAR);
          } else {
            // It's a simple statement, just prepare it.
            statementToExecute = connection.prepareStatement(entry.getValue());
          }
          // Apply the configured query timeout unless it is -1
          // JDBC spec says set it to 0 if you want to disable the long query protection
          if (getIndexingOutputConfig().getJdbcQueryTimeout() > -1) {
            // A timeout of 0 disables the limit, and -1 or lower leaves the driver default; a
            // value of 30 lets each statement run for at most 30 seconds.
            statementToExecute.setQueryTimeout(getIndexingOutputConfig().getJdbcQueryTimeout());
          }
          // The statement from the last step is closed by the finally block.
          statementToExecute.execute();
        }
        connection.commit();
      }
      success();
      log( Thread.currentThread().getName()+" Completed Transactional Indexing Job @ " + new Date() );
    } catch (SQLException e ) {
      logError( e.getMessage() );
            
      // If getConnection() itself threw, the connection is null, so neither the rollback nor any
      // compensation is attempted.
      if ( null != connection ) {
        try {
          logStep( "Error in operation, performing a rollback." );
          logStep( "Error description "+e.getMessage() );
          // The database rollback comes first and discards the uncommitted steps. Compensation
          // then runs on a connection from a further getConnection() call. A null step, from a
          // failure before the loop, matches no key, so every operation that has a rollback entry
          // is compensated.
          connection.rollback();
          rollbackTransactions( executingOperationReached );
        } catch (SQLException sqle ) {
          String errorMessage = "Failed to complete rollback "+sqle.getMessage();
          logStep( errorMessage );
          logError( errorMessage );
        }
      }
      fail();
    } finally {
      // Close failures are swallowed so they cannot replace the outcome already reported by
      // success() or fail().
      try {
        if ( null != statementToExecute ) {
          statementToExecute.close();
        }
      } catch ( SQLException e1 ) {}
      try {
        if ( null != connection ) {
          connection.close();
        }
      } catch ( SQLException e1 ) {}
    }
  }
  
  /**
   * Walks the operations map, not the rollback map, so compensation runs in forward order and
   * stops after the step named by pIndexingOperationReached. With operations A, B and C, rollback
   * entries for A and C, and a failure at B, only A's statement runs. SQL errors reach the caller
   * after the finally block closes the statement and the connection.
   */
  private void rollbackTransactions( String pIndexingOperationReached ) throws SQLException {
    Connection connection = getConnection();
    PreparedStatement statementToExecute = null;
    try {
      connection.setAutoCommit( false );
      if ( null != getRollbackOperations() && getRollbackOperations().size() > 0 ) {
        boolean operationReached = false;
        for ( Map.Entry opEntry : getOperations().entrySet() ) {
          if ( opEntry.getKey().equals( pIndexingOperationReached ) ) {
            operationReached = true;
          }
          if ( getRollbackOperations().containsKey( opEntry.getKey() ) ) {
            logStep( "Rolling back: " + opEntry.getKey() );
            String sql = getRollbackOperations().get( opEntry.getKey() );
            log( "Executing [" + sql + "]" );
            if ( null != statementToExecute ) {
              statementToExecute.close();
            }
            if ( sql.contains( "?" ) ) {
              statementToExecute = connection.prepareCall( sql );
              ( (CallableStatement) statementToExecute ).registerOutParameter( 1, Types.VARCHAR );
            } 
            else {
              statementToExecute = connection.prepareStatement( sql );
            }
            // Apply the configured query timeout unless it is -1
            // JDBC spec says set it to 0 if you want to disable the long query protection
            if (getIndexingOutputConfig().getJdbcQueryTimeout() > -1) {
              statementToExecute.setQueryTimeout(getIndexingOutputConfig().getJdbcQueryTimeout());
            }
            statementToExecute.execute();
          }
          // The check comes after the compensation so the failed step's own rollback entry is
          // still executed.
          if ( operationReached ) {
            break;
          }
        }
        // Commits only when rollback operations exist; with none, the connection fetched above is
        // only closed.
        connection.commit();
      }
    } finally {
      try {
        if ( null != statementToExecute ) {
          statementToExecute.close();
        }
      } catch ( SQLException e1 ) {}
      try {
        connection.close();
      } catch ( SQLException e1 ) {}
    }
 }
  
  /**
   * Runs every rollback statement in the rollback map's own order, in one transaction and without
   * a query timeout. With a null or empty map, no connection is opened.
   */
  @Override
  public void rollback( ) {
    log( "Rolling back from call from parent" );
    if ( null != getRollbackOperations() && getRollbackOperations().size() > 0 ) {
      Connection connection = null;
      PreparedStatement statementToExecute = null;
      try {
        connection = getConnection();
        connection.setAutoCommit( false );
        for ( Map.Entry opEntry : getRollbackOperations().entrySet() ) {
          logStep( "Rolling back: " + opEntry.getKey() );
          String sql = getRollbackOperations().get( opEntry.getKey() );
          log( "Executing [" + sql + "]" );
          if ( null != statementToExecute ) {
            statementToExecute.close();
          }
          if ( sql.contains( "?" ) ) {
            statementToExecute = connection.prepareCall( sql );
            ( (CallableStatement) statementToExecute ).registerOutParameter( 1, Types.VARCHAR );
          } 
          else {
            statementToExecute = connection.prepareStatement( sql );
          }
          statementToExecute.execute();
        }
        // All rollback statements commit together; if one fails, the catch rolls back the ones
        // already executed on this connection.
        connection.commit();
      } catch (SQLException e ) {
        logError( e.getMessage() );
        if ( null != connection ) {
          try {
            logStep( "Error in operation, performing a rollback." );
            logStep( "Error description "+e.getMessage() );
            connection.rollback();
          } catch (SQLException sqle ) {
            String errorMessage = "Failed to complete rollback "+sqle.getMessage();
            logStep( errorMessage );
            logError( errorMessage );
          }
        }
        fail();
      } finally {
        try {
          if ( null != statementToExecute ) {
            statementToExecute.close();
          }
        } catch ( SQLException e1 ) {}
        try {
          if ( null != connection ) {
            connection.close();
          }
        } catch ( SQLException e1 ) {}
      }
    }
    fail();
  }
}
