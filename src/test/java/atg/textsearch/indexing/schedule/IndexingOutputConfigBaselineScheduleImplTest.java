/*
 * Checks the scheduled baseline task: once enabled it runs a baseline that fills the tokens table,
 * while a disabled task, or an enabled one with no output config, does nothing.
 */
package atg.textsearch.indexing.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.textsearch.ExampleTables;
import atg.textsearch.example.Start;

import org.junit.Rule;
import org.junit.Test;

/** The scheduled baseline. */
public class IndexingOutputConfigBaselineScheduleImplTest {

  @Rule
  public final ExampleTables.Started example = new ExampleTables.Started();

  private final Start start = example.start;

  @Test
  public void anEnabledScheduleRunsABaseline() throws Exception {
    start.baselineSchedule.setEnabled(true);

    start.baselineSchedule.doScheduledTask(start.scheduler, null);
    ExampleTables.awaitIndexed(start);

    assertEquals(5, ExampleTables.rows(start, "SELECT id FROM search_tokens").size());
  }

  @Test
  public void aDisabledScheduleOrOneWithoutConfigRunsNothing() throws Exception {
    // No setEnabled call precedes this one, so this call must do nothing.
    start.baselineSchedule.doScheduledTask(start.scheduler, null);
    start.baselineSchedule.setEnabled(true);
    start.baselineSchedule.setIndexingOutputConfig(null);
    start.baselineSchedule.doScheduledTask(start.scheduler, null);

    // No messages and no token rows cover both calls; since neither call starts a run, no wait is
    // needed.
    assertTrue(start.indexingOutputConfig.getIndexingInfo().getMessages().isEmpty());
    assertEquals(0, ExampleTables.rows(start, "SELECT id FROM search_tokens").size());
  }
}
