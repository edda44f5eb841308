package atg.service.scheduler;

/**
 * Stand-in for the container's scheduled job: a name, a schedule and the target to run.
 */
public class ScheduledJob {

  private final String mJobName;
  private final String mSchedule;
  private final Schedulable mSchedulable;

  public ScheduledJob(String pJobName, String pSchedule, Schedulable pSchedulable) {
    mJobName = pJobName;
    mSchedule = pSchedule;
    mSchedulable = pSchedulable;
  }

  public String getJobName() {
    return mJobName;
  }

  public String getSchedule() {
    return mSchedule;
  }

  public Schedulable getSchedulable() {
    return mSchedulable;
  }
}
