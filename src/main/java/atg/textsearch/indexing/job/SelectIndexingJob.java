package atg.textsearch.indexing.job;

import atg.textsearch.indexing.IndexingOutputConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Map;

/**
 * This class provides the easy logging way of a select operation e.g. select count (*).
 * 
 * Therefore, it is considered a {@link IndexingJob} that has a null Rollback 
 */

public class SelectIndexingJob extends IndexingJob {
	
	public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/job/SelectIndexingJob.java#3 $$Change: 1174377 $";
	
	/**
	 * Constructor for a select indexing job.
	 * @param pIOC The given Indexing Output Configuration used to construct the select indexing job.
	 * @param pOperation The given list of operations defined for a select indexing job.
	 */
	public SelectIndexingJob(IndexingOutputConfig pIOC, Map<String, String> pOperation)
	{
		super(pIOC);
		this.setOperations(pOperation);
	}
	

	public void run()
	{	
		this.process();
	}
	
	public void process()
	{
	        this.running();
		Statement vStatement = null;
		Connection vConnection = null;
		
		try
		{
  		vConnection = this.getConnection();
  
  	    //Steps for an operation defined
  		if (this.getOperations().size() > 0)
  		{
  			vStatement = vConnection.createStatement();
  			Map.Entry<String, String> vOperationEntry = this.getOperations().entrySet().iterator().next();
  			ResultSet vResultSet = vStatement.executeQuery(vOperationEntry.getValue());
  			if (vResultSet.next()) {
  				this.logStep(vOperationEntry.getKey() + " " + vResultSet.getString(1));
  			}
  		}
  		
  		// success() runs before the connection is closed in finally, so child jobs run while this
  		// connection is still open.
  		this.success();
  		
  		this.log(Thread.currentThread().getName() + " Completed Transactional Indexing Job @ " + new Date());
		}
		catch (SQLException aSQLE)
		{
		  this.logError(aSQLE.getMessage());
			
			// The reason goes into the indexing info only when a connection was obtained; a
			// failure to connect is only logged.
			if (null != vConnection)
			{
				this.logStep("ERROR REASON." + aSQLE.getMessage());
			}
			this.fail();
		}
		finally
		{
			try
			{
				if (null != vStatement)
				{
					vStatement.close();
				}
			}
			catch (SQLException sqle) {}
			
			try 
			{
				if (null != vConnection)
				{
					vConnection.close();
				}
			}
			catch (SQLException sqle) {}
		}	
	}
}
