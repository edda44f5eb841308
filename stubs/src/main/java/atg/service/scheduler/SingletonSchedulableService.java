package atg.service.scheduler;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

/**
 * Stand-in for the container's scheduled component: on start it adds its job to its scheduler,
 * on stop it removes it.
 */
public abstract class SingletonSchedulableService extends GenericService implements Schedulable {

  private Scheduler mScheduler;
  private String mSchedule;
  private String mJobName;
  private String mThreadMethod;
  private ScheduledJob mJob;

  public Scheduler getScheduler() {
    return mScheduler;
  }

  public void setScheduler(Scheduler pScheduler) {
    mScheduler = pScheduler;
  }

  public String getSchedule() {
    return mSchedule;
  }

  public void setSchedule(String pSchedule) {
    mSchedule = pSchedule;
  }

  public String getJobName() {
    return mJobName;
  }

  public void setJobName(String pJobName) {
    mJobName = pJobName;
  }

  public String getThreadMethod() {
    return mThreadMethod;
  }

  public void setThreadMethod(String pThreadMethod) {
    mThreadMethod = pThreadMethod;
  }

  @Override
  public void doStartService() throws ServiceException {
    if (getScheduler() != null && getSchedule() != null) {
      mJob = new ScheduledJob(getJobName(), getSchedule(), this);
      // The job runs in every JVM that starts this service, while the container's singleton
      // service lets one server at a time run it.
      getScheduler().addScheduledJob(mJob);
    }
  }

  @Override
  public void doStopService() throws ServiceException {
    if (mJob != null) {
      getScheduler().removeScheduledJob(mJob);
      mJob = null;
    }
  }
}
