package atg.service.scheduler;

/**
 * Stand-in for the container's scheduler target.
 */
public interface Schedulable {

  void doScheduledTask(Scheduler pScheduler, ScheduledJob pJob);
}
