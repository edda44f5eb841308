package atg.textsearch.indexing.schedule;

import atg.service.scheduler.SingletonSchedulableService;
import atg.textsearch.indexing.IndexingOutputConfig;

/**
 * The BaseIndexingOutputConfigScheduleImpl can be started on a schedule and provides methods to set and reference
 * IndexingOutputConfigs. It may be extended to perform a scheduled baseline index and/or scheduled incremental index.
 * 
 *
 */
public abstract class BaseIndexingOutputConfigScheduleImpl extends SingletonSchedulableService {

	/** The class version string. */
	public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/schedule/BaseIndexingOutputConfigScheduleImpl.java#2 $$Change: 1174377 $";
	
	/**
	 * The IndexingOutputConfig that will be utilized in the doScheduledTask method. It should be declared in the 
	 * properties to be wired to the BaseIndexingOutputConfigScheduleImpl.
	 */
	private IndexingOutputConfig mIndexingOutputConfig = null;
	
	/** 
	 * getIndexingOutputConfig returns the IndexingOutputConfig assigned to this scheduled service
	 */
	public IndexingOutputConfig getIndexingOutputConfig() {
		// Returns null until the property is wired; callers such as doScheduledTask must check for
		// null before use.
		return mIndexingOutputConfig;
	}
	
	/**
	 * setIndexingOutputConfig sets the IndexingOutputConfig to be used in the doScheduledTask() method
	 */
	public void setIndexingOutputConfig(IndexingOutputConfig pIndexingOutputConfig) {
		// Null is accepted here and is only reported later, when a scheduled run finds no config
		// to index.
		mIndexingOutputConfig = pIndexingOutputConfig;
	}
	
	/**
	 * The enabled flag represents whether this scheduled service will take action or not. 
	 */
	private boolean mEnabled = false;
	
	/**
	 * Indicates if this schedule is enabled. If not active, no baseline indexing will be performed as 
	 * defined by this scheduler.
	 * 
	 */
	public boolean isEnabled() {
		// Defaults to false, so a scheduled job does nothing until enabled is set to true
		// explicitly.
		return mEnabled;
	}

	/**
	 * setEnabled sets the enabled property for the scheduled service
	 * @param pEnabled true means this scheduled service will take action, otherwise false
	 */
	public void setEnabled(boolean pEnabled) {
		// Takes effect on the next scheduled run; a task that is already running is not stopped.
		mEnabled = pEnabled;
	}
	
	

}
