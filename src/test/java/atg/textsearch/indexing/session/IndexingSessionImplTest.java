/*
 * Checks how the session runs jobs on its own threads and what it reports afterwards. index sets
 * the indexing flag at once, runs the monitor alongside the job, clears the flag when the job
 * ends, calls the listener once and leaves one completion message in the shared config.
 * indexNoNotify runs the job without touching the flag, the listener or the messages. JUnit builds
 * a new instance for each test, so the session, config and counter start fresh every time.
 */
package atg.textsearch.indexing.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atg.service.util.CurrentDate;
import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.job.IndexingJob;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

/** Jobs run by the session on its executor. */
public class IndexingSessionImplTest {

  private final IndexingOutputConfig config = new IndexingOutputConfig();
  private final IndexingSessionImpl session = new IndexingSessionImpl();
  private final AtomicInteger completions = new AtomicInteger();

  @Before
  public void beginSession() throws Exception {
    session.doStartService();
    session.beginSession();
    session.setIndexingListener(pConfig -> completions.incrementAndGet());
  }

  /** A job that waits for a latch, then succeeds. */
  private class WaitingJob extends IndexingJob {
    final CountDownLatch mRelease;
    final CountDownLatch mDone = new CountDownLatch(1);
    final AtomicInteger mRuns = new AtomicInteger();

    WaitingJob(CountDownLatch pRelease) {
      super(config);
      mRelease = pRelease;
      setCurrentDate(new CurrentDate());
    }

    public void run() {
      process();
    }

    public void process() {
      mRuns.incrementAndGet();
      running();
      try {
        // If nothing releases the latch, await gives up after 10 seconds and the job still
        // succeeds, so a stuck test ends instead of hanging.
        mRelease.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // success comes before mDone is counted down, so a test that waited on mDone sees the job
      // already reported.
      success();
      mDone.countDown();
    }
  }

  @Test
  public void indexRunsTheMonitorWhileTheJobRunsAndNotifiesOnce() throws Exception {
    CountDownLatch monitorRan = new CountDownLatch(1);
    // The job waits on the latch that the monitor counts down, so it can finish before the
    // 10-second timeout only if the monitor runs while the job is still running.
    WaitingJob job = new WaitingJob(monitorRan);
    IndexingJob monitor = new WaitingJob(new CountDownLatch(0)) {
      public void process() {
        monitorRan.countDown();
      }
    };

    session.index(job, monitor);
    assertTrue(session.isIndexing());
    // Polls at most 200 times 50 ms, about 10 seconds, for the run to end.
    for (int i = 0; i < 200 && session.isIndexing(); i++) {
      Thread.sleep(50);
    }

    assertEquals(0, monitorRan.getCount());
    assertFalse(session.isIndexing());
    assertEquals(1, completions.get());
    List<String> messages = config.getIndexingInfo().getMessages();
    assertEquals(1, messages.size());
    assertTrue(messages.get(0), messages.get(0).endsWith("Not defined indexing successfully completed."));
  }

  @Test
  public void indexNoNotifyLeavesTheIndexingFlagAlone() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    WaitingJob job = new WaitingJob(release);

    session.indexNoNotify(job);
    // Gives the executor time to start the job, which then blocks on release.
    Thread.sleep(100);
    assertEquals(1, job.mRuns.get());
    assertFalse(session.isIndexing());
    release.countDown();
    assertTrue(job.mDone.await(10, TimeUnit.SECONDS));
    Thread.sleep(100);

    assertFalse(session.isIndexing());
    assertEquals(0, completions.get());
    assertTrue(config.getIndexingInfo().getMessages().isEmpty());
  }
}
