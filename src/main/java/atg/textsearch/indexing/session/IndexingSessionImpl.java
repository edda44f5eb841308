package atg.textsearch.indexing.session;

import atg.core.i18n.LayeredResourceBundle;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.service.dynamo.LangLicense;
import atg.service.util.CurrentDate;
import atg.textsearch.indexing.IndexingInfo;
import atg.textsearch.indexing.IndexingListener;
import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.executor.ExecuteJob;
import atg.textsearch.indexing.executor.ExecuteJobListener;
import atg.textsearch.indexing.executor.IndexingExecutor;
import atg.textsearch.indexing.executor.IndexingExecutorImpl;
import atg.textsearch.indexing.job.IndexingJob;
import atg.textsearch.indexing.job.IndexingJobState;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * This class is responsible for the overall management of the indexing; it provides
 * a session-like capability for indexing that can be nested within its own lifecycle
 */
public class IndexingSessionImpl
        extends GenericService
        implements IndexingSession, ExecuteJobListener {
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/session/IndexingSessionImpl.java#3 $$Change: 1174377 $";

    /** +++++++++++++++++++Begin Resource & Property ++++++++++++++++++++++++++ */
    static final String INDEX_COMPLETED_MSG = "index.completed.msg";

    /** MY_RESOURCE_NAME="atg.textsearch.Resources" */
    static final String MY_RESOURCE_NAME = "atg.textsearch.Resources";

    /** property: ResourceBundle - The resource bundle. mResourceBundle */
    private ResourceBundle mResourceBundle;

    public ResourceBundle getResourceBundle( ) {
        return mResourceBundle;
    }

    public void setResourceBundle( ResourceBundle pResourceBundle ) {
        mResourceBundle = pResourceBundle;
    }

    /** property: CurrentDate */
    private CurrentDate mCurrentDate;

    /** get mCurrentDate - The current date service. mCurrentDate */
    public CurrentDate getCurrentDate( ) {
        return mCurrentDate;
    }

    /** set mCurrentDate - The current date service. mCurrentDate */
    public void setCurrentDate( CurrentDate pCurrentDate ) {
        mCurrentDate = pCurrentDate;
    }

    /** +++++++++++++++++++End Resource & Property ++++++++++++++++++++++++++ */

    /** +++++++++++++++++++Begin Session ++++++++++++++++++++++++++ */
    /** Indicates whether an indexing "session" is currently in progress */
    private boolean bSessionRunning = false;

    @Override
    public boolean isRunning( ) {
        return bSessionRunning;
    }

    @Override
    public void beginSession( ) {
        if( isLoggingDebug( ) )
            logDebug( "Entry IndexingSessionImpl.beginSession" );
        // The flag is set before the executor begins, so isRunning is already true while begin
        // runs.
        bSessionRunning = true;
        if( null != getIndexingExecutor( ) ) {
            getIndexingExecutor( ).begin( );
        }
        if( isLoggingDebug( ) )
            logDebug( "Exit IndexingSessionImpl.beginSession" );
    }

    @Override
    public void endSession( ) {
        bSessionRunning = false;
        if( null != getIndexingExecutor( ) ) {
            getIndexingExecutor( ).end( );
        }
    }

    @Override
    public void cancelSession( ) {
        // Cancelling does the same as ending: the flag is cleared and the executor is ended; no
        // job is stopped here.
        bSessionRunning = false;
        if( null != getIndexingExecutor( ) ) {
            getIndexingExecutor( ).end( );
        }
    }

    /**
     * +++++++++++++++++++End Session ++++++++++++++++++++++++++
     */

    /** Indicates whether indexing is currently in progress */
    private boolean bIndexingRunning = false;
    
    /** Private member to hold reference to IndexingExecutor */
	private IndexingExecutor indexingExecutor;
	
	/**
	 * The property to hold a reference to the indexing listener
	 */
	private IndexingListener mIndexingListener;

    /** get bIndexingRunning - Session level flag that indicates if an indexing operation is in progress. bIndexingRunning */
    @Override
    public synchronized boolean isIndexing( ) {
        return bIndexingRunning;
    }

    /** set bIndexingRunning - Session level flag that indicates if an indexing operation is in progress. bIndexingRunning */
    public synchronized void setIndexing( boolean pIndexing ) {
        bIndexingRunning = pIndexing;
    }

    /** get indexingExecutor - The indexing executor. indexingExecutor */
    @Override
    public IndexingExecutor getIndexingExecutor( ) {
        return indexingExecutor;
    }

    /** set indexingExecutor - The indexing executor. indexingExecutor */
    @Override
    public void setIndexingExecutor( IndexingExecutor indexingExecutor ) {
        this.indexingExecutor = indexingExecutor;
    }

    /** get mIndexingListener - property to hold a reference to the indexing listener. mIndexingListener */
    @Override
    public IndexingListener getIndexingListener( ) {
        return mIndexingListener;
    }

    /** set mIndexingListener - property to hold a reference to the indexing listener. mIndexingListener */
    @Override
    public void setIndexingListener( IndexingListener pIndexingListener ) {
        mIndexingListener = pIndexingListener;
    }

    /** Constructor */
    public IndexingSessionImpl( ) {

        /** Generically set the resource bundle for extracting messages */
        mResourceBundle = LayeredResourceBundle.getBundle( MY_RESOURCE_NAME, LangLicense.getLicensedDefault( ) );
    }

    public void doStartService( ) throws ServiceException {
        /**
         * This method initializes any specific services that will be needed when the service is running.
         */
        if( isLoggingDebug( ) ) {
            logDebug( "IndexingSessionImpl.doStartService setting indexing executor" );
        }
        //Set the Indexing Executor
        setIndexingExecutor( new IndexingExecutorImpl( ) );
    }

    @Override
    public boolean baseline( IndexingOutputConfig pIOC ) {
        // The base session does no indexing of its own for these modes and always reports false.
        return false;
    }

    @Override
    public boolean manual( IndexingOutputConfig pIOC ) {
        return false;
    }

    @Override
    public boolean increment( IndexingOutputConfig pIOC ) {
        return false;
    }

    /**
     * this method takes in a {@link IndexingJob} and executes that via the <code>IndexingExecutor</code>
     * 
     * @param executeJob
     *            The indexing job to be executed
     * @param monitorJob
     *            the job that will monitor the executeJob.  
     */
    public synchronized void index( IndexingJob executeJob, IndexingJob monitorJob ) {
    	// Both the executor check and the busy check are made under this object's lock, so two
    	// callers cannot both pass the busy check and start jobs at once.
    	if( null != getIndexingExecutor( ) ) {
    		// A call made while a job is running is dropped with only a debug message; the job's
    		// indexing info is not touched and the listener is not notified.
    		if( !isIndexing( ) ) {

    			log( "Setting up to perform an indexing operation" );

    			/*
    			 * Tell the session that we are starting indexing.  This will set the isIndexing flag
    			 * 
    			 */
    			indexingStarted( );

    			// Passing this session as the listener makes notifyListener run when the job ends,
    			// and that is what clears the indexing flag again.
    			runIndexingJob( executeJob, monitorJob, this );
    		} else {
    			log( "Session is currently performing an indexing operation" );
    		}
    	} else {

            // Reached only when no executor is set; the message text also names the busy case, but
            // a busy session takes the other branch.
            logError( "Error: no Indexing Executor is configured or session is currently indexing.");
            
            //Clear any existing messages and set as error in indexing info
            executeJob.getIndexingOutputConfig( ).getIndexingInfo( ).clear( );
            // The info is cleared first so the failure message is the only one left; the job and
            // its output config must not be null here.
            executeJob.getIndexingOutputConfig( ).getIndexingInfo( ).setState( IndexingInfo.State.FAIL );
            executeJob.getIndexingOutputConfig( ).getIndexingInfo( ).addMessage( "Error: no Indexing Executor is configured or session is currently indexing." );
            
            //Need to call this so we can update the listener
            indexingStopped( executeJob );
    	}
    }

    /**
     * this method takes in a {@link IndexingJob} and executes that via the <code>IndexingExecutor</code>
     * 
     * @param executeJob
     *            The indexing job to be executed
     */
    public synchronized void index( IndexingJob executeJob ) {
    	index( executeJob, null );
    }
 
    /**
     * this method takes in a {@link IndexingJob} and executes that via the <code>IndexingExecutor</code> without
     * calling the ExecuteJobListener.
     * 
     * @param executeJob
     *            The indexing job to be executed
     */
    public synchronized void indexNoNotify( IndexingJob executeJob ) {
        // Unlike index, this skips the executor null check and the busy check, does not set the
        // indexing flag and attaches no listener, so nothing is notified when the job ends.
        log( "Setting up to perform an indexNoNotify indexing operation" );
            
        runIndexingJob( executeJob, null, null );
        
    }
    private void runIndexingJob(IndexingJob pExecuteJob, IndexingJob pMonitorJob, ExecuteJobListener pExecuteJobListener){
    	
        // Only the executor's index call sets this; a null return there would fail on the
        // attachListener call below.
        ExecuteJob runningJob = null;
        
        //Call the appropriate indexing method based on if we have a monitor job
        if( null != pMonitorJob ) {
            runningJob = getIndexingExecutor( ).index( pExecuteJob, pMonitorJob );
        } else {
            runningJob = getIndexingExecutor( ).index( pExecuteJob );
        }

        // attach the listener (may be null)
        runningJob.attachListener(pExecuteJobListener);

    }

    /**
     * Default implementation of notifyListener. Subclasses should override with more specific business logic.
     * <p>
     * Called by the indexing executor when the job has completed. This method should use the executeJob's state to determine if the job
     * succeded or failed, then handle the postprocessing accordingly
     * 
     * @param pExecuteJob the completed job
     */
    @Override
    public synchronized void notifyListener( ExecuteJob pExecuteJob ) {
        String message = null;
        try {
            /*
             * Set up the message parameters
             */
            Object[] info = new String[3];

            // A failed job reports its own end time; any other state reports the end time of the
            // last job in its chain.
            if( IndexingJobState.FAIL.equals( pExecuteJob.getIndexingJob( ).getIndexingJobState( ) ) ) {
                info[0] = pExecuteJob.getIndexingJob( ).getEndTime( ).toString( );
            } else {
                info[0] = pExecuteJob.getIndexingJob( ).getLastIndexingJobInChain( ).getEndTime( ).toString( );
            }

            // These three values fill the placeholders of the completion message in the resource
            // bundle in order: end time, event label, job state label.
            info[1] = pExecuteJob.getIndexingJob( ).getIndexingEvent( ).getLabel( );
            info[2] = pExecuteJob.getIndexingJob( ).getIndexingJobState( ).getLabel( );

            /*
             * Add a completion message to the indexing info
             */
            message = MessageFormat.format( getResourceBundle( ).getString( INDEX_COMPLETED_MSG ), info );
            pExecuteJob.getIndexingJob( ).getIndexingOutputConfig( ).getIndexingInfo( ).addMessage( message );

        } catch( Exception PEx ) {

            // Any failure while building or adding the message, including a null end time or a
            // missing bundle key, is only logged, so the finally block still runs.
            if( isLoggingError( ) )
                logError( PEx );

        } finally {

            /*
             * Tell the session that the indexing is complete. Updates the running status and
             * notifies the listener
             */
            indexingStopped( pExecuteJob.getIndexingJob( ) );

        }
    }

    /**
     * This method is invoked each type indexing is started and provides a way for
     * the IndexingSession subclass to perform whatever needed setup to get indexing up.
     *
     * Sets the isIndexing flag to true so the API calls can determine whether or not
     * indexing is indeed running
     */
    protected void indexingStarted( ) {
    	// Called while the index lock is held, before the job is handed to the executor, so a
    	// second index call sees the flag even if the job finishes later on another thread.
    	setIndexing( true );
    }

    /**
     * This method is invoked after each type of indexing completes and provides a way for
     * the IndexingSession to perform whatever cleanup is needed.
     *
     * Sets the indexing flag to false
     *
     * @param pExecuteJob IndexingJob that drive the the indexing operation.
     */
    protected void indexingStopped( IndexingJob pExecuteJob ) {

        // Update the indexing status
        setIndexing( false );
        
        // Notify the listener that indexing is complete
        if(null != getIndexingListener()){
        	// The listener gets only the output config of the job, not the job itself; pExecuteJob
        	// must not be null when a listener is set.
        	getIndexingListener().indexingComplete(pExecuteJob.getIndexingOutputConfig());
        }
    }

    /**
     * This method facilitates debug logging and is used as a convenience to reduce typing clutter
     */
    protected void log( String pMessage ) {
        /*
         * log the message if debugging is enabled
         */
        if( isLoggingDebug( ) ) {
            logDebug( pMessage );
        }
    }
}
