package atg.textsearch.indexing.schedule;

import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;
import atg.textsearch.indexing.IndexingOutputConfig;

/**
 * The IndexingOutputConfigBaselineScheduleImpl can be started on a schedule, and will perform a scheduled baseline index 
 * from the IndexingOutputConfig which is passed to it via the indexingOutputConfig property. 
 * 
 * @see {@link BaseIndexingOutputConfigScheduleImpl}
 * 
 *
 */
public class IndexingOutputConfigBaselineScheduleImpl extends BaseIndexingOutputConfigScheduleImpl {
	
	/** The class version string. */
	public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/TextSearch/Index/src/classes/atg/textsearch/indexing/schedule/IndexingOutputConfigBaselineScheduleImpl.java#2 $$Change: 1174377 $";
	
	/**
	 * The doScheduledTask will perform a baseline index for the given IndexingOutputConfig if it is enabled.
	 */
	public void doScheduledTask(Scheduler pScheduler, ScheduledJob pJob) {
		vlogDebug("Performing a scheduled baseline index for {0} isEnabled: {1}" , this.getJobName(), this.isEnabled());
		// A disabled job still fires on its schedule, but it only logs at debug level and returns.
		if(this.isEnabled()){
			// A missing config is logged as an error instead of throwing, so the scheduler keeps
			// running later jobs.
			if(null == this.getIndexingOutputConfig()){
				vlogError("Cannot perform a schduled baseline for {0} as IndexingOutputConfig is null.", this.getAbsoluteName());
			} else {
				IndexingOutputConfig ioc = this.getIndexingOutputConfig();
				// The baseline is delegated to the config's own indexing admin, which receives the
				// same config it came from.
				this.getIndexingOutputConfig().getIndexingAdmin().baseline(ioc);
				vlogDebug("Scheduled baseline index sent to indexing admin {0}", this.getJobName());
			}
		} else {
			vlogDebug("Schduled baseline is not active, no baseline will be performed for {0}", this.getAbsoluteName() );
		}
	}
	
	/**
	 * Lists the scheduler settings together with this job's own properties for debug output.
	 */
	@Override
	public String toString() {
		return "IndexingOutputConfigBaselineScheduleImpl [" +
				"mScheduler=" + this.getScheduler() + 
				", mSchedule=" + this.getSchedule() + 
				", mScheduleThreadMethod=" + this.getThreadMethod() +
				", mScheduledJobName=" + this.getJobName() +
				", mIndexingOutputConfig=" + this.getIndexingOutputConfig() +
				", mEnabled=" + this.isEnabled() + 
				"]";
	}

}
