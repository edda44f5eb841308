package atg.service.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the container's scheduler: runs each added job at its schedule, a string
 * "every N seconds|minutes|hours", on a ScheduledExecutorService.
 */
public class Scheduler {

  private static final Pattern EVERY = Pattern.compile("every\\s+(\\d+)\\s+(second|minute|hour)s?", Pattern.CASE_INSENSITIVE);

  private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "scheduler");
    thread.setDaemon(true);
    return thread;
  });
  private final Map<ScheduledJob, ScheduledFuture<?>> mJobs = new ConcurrentHashMap<ScheduledJob, ScheduledFuture<?>>();

  public void addScheduledJob(ScheduledJob pJob) {
    Matcher matcher = EVERY.matcher(pJob.getSchedule().trim());
    // Calendar and one-off schedules, which the container's scheduler accepts, throw here.
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Unknown schedule " + pJob.getSchedule());
    }
    TimeUnit unit = TimeUnit.valueOf(matcher.group(2).toUpperCase() + "S");
    long period = Long.parseLong(matcher.group(1));
    mJobs.put(pJob, mExecutor.scheduleWithFixedDelay(
        () -> pJob.getSchedulable().doScheduledTask(this, pJob), period, period, unit));
  }

  public void removeScheduledJob(ScheduledJob pJob) {
    ScheduledFuture<?> future = mJobs.remove(pJob);
    if (future != null) {
      future.cancel(false);
    }
  }
}
