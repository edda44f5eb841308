/*
 * Drives IndexingAdmin.baseline into each refusal it can make and checks the one validation
 * message it leaves on the output config, a type paired with a bundle text. The refusals are a
 * session that is already indexing, a wiring whose components were never started, and a write lock
 * held by another owner on either lock name. The lock tests also read the admin's private indexing
 * counter to confirm that a refused run leaves it at zero.
 */
package atg.textsearch.indexing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atg.textsearch.ExampleTables;
import atg.textsearch.example.Start;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

/** The baselines IndexingAdmin refuses, and the message each leaves. */
public class IndexingAdminTest {

  private Start start;

  @Before
  public void wire() throws Exception {
    start = ExampleTables.freshStart();
  }

  /**
   * baseline must return false and leave exactly one message, a two-element array holding the type
   * and the bundle text for pKey.
   */
  private void assertRefused(String pType, String pKey) {
    assertFalse(start.indexingAdmin.baseline(start.indexingOutputConfig));
    assertEquals(1, start.indexingOutputConfig.getValidationMessages().size());
    assertArrayEquals(new String[] { pType, IndexingAdmin.sResourceBundle.getString(pKey) },
        start.indexingOutputConfig.getValidationMessages().get(0));
  }

  /**
   * Reads the private AtomicInteger by reflection; zero means no run is counted as holding the
   * admin.
   */
  private int heldLocks() throws Exception {
    Field count = IndexingAdmin.class.getDeclaredField("mIndexingCount");
    count.setAccessible(true);
    return ((AtomicInteger) count.get(start.indexingAdmin)).get();
  }

  @Test
  public void refusesWhileTheSessionIsIndexing() throws Exception {
    start.startComponents();
    start.indexingSession.setIndexing(true);

    assertRefused("info", IndexingAdmin.INDEXING_RUNNING);
  }

  @Test
  public void refusesWhenTheSessionIsNotRunning() throws Exception {
    assertRefused("warning", IndexingAdmin.INDEXING_SESSION_NOT_RUNNING);
  }

  @Test
  public void refusesWhenTheLockCannotBeHadAndRunsOnceItIsFree() throws Exception {
    start.startComponents();
    Object otherOwner = new Object();
    // Another owner holds the write lock on IndexingLockManager, so the admin cannot get it.
    start.clientLockManager.acquireWriteLock("IndexingLockManager", otherOwner, 0);

    assertRefused("error", IndexingAdmin.INDEXING_RUN_ERROR);
    assertEquals(0, heldLocks());

    start.clientLockManager.releaseWriteLock("IndexingLockManager", otherOwner);
    assertTrue(start.indexingAdmin.baseline(start.indexingOutputConfig));
    ExampleTables.awaitIndexed(start);
    assertEquals(0, heldLocks());
    // Succeeding here shows that the finished run released the manager lock.
    assertTrue(start.clientLockManager.acquireWriteLock("IndexingLockManager", otherOwner, 0));
    start.stopComponents();
  }

  @Test
  public void aRefusedSessionLockReleasesTheManagerLockAndLeavesNoBaselineMark() throws Exception {
    start.startComponents();
    Object otherOwner = new Object();
    // This time the lock on ItemIndexing is held instead, so the refusal comes after the manager
    // lock was taken, and that lock must still be released.
    start.clientLockManager.acquireWriteLock("ItemIndexing", otherOwner, 0);

    assertRefused("error", IndexingAdmin.INDEXING_RUN_ERROR);
    start.clientLockManager.releaseWriteLock("ItemIndexing", otherOwner);
    // An incremental run being accepted after the refusal shows that nothing from the refused
    // baseline was left behind.
    assertTrue(start.indexingAdmin.increment(start.indexingOutputConfig));
    ExampleTables.awaitIndexed(start);

    assertEquals(0, heldLocks());
    assertTrue(start.clientLockManager.acquireWriteLock("IndexingLockManager", otherOwner, 0));
    start.stopComponents();
  }

  @Test
  public void aSecondAcquireThatIsRefusedLeavesTheHolderAbleToRelease() throws Exception {
    assertTrue(start.indexingLockManager.acquireLockOnSelf());
    // The holder's second acquire is refused, yet the single release below frees the lock for any
    // owner.
    assertFalse(start.indexingLockManager.acquireLockOnSelf());

    start.indexingLockManager.releaseLockOnSelf();
    assertTrue(start.clientLockManager.acquireWriteLock("IndexingLockManager", new Object(), 0));
  }
}
