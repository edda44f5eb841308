/*
 * Checks the bridger that keeps example_item_mirror in step with example_item. Starting the
 * components copies the items across only when the two row counts differ. Inserts, updates and
 * deletes made through the repository are copied as they happen. A scheduled task copies only the
 * rows whose modificationTime moved, and a failed full sync still lets the next sync run.
 */
package atg.textsearch.indexing.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import atg.repository.MutableRepositoryItem;
import atg.textsearch.ExampleTables;
import atg.textsearch.example.Start;
import atg.textsearch.indexing.mirror.exception.EndPointSyncException;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The mirror of the items table. */
public class RepositoryEndPointsBridgerTest {

  private static final String ITEMS = "SELECT id, name, description, modificationTime FROM example_item ORDER BY id";
  private static final String MIRROR = "SELECT id, name, description, modificationTime FROM example_item_mirror ORDER BY id";

  private Start start;

  @Before
  public void wire() throws Exception {
    start = ExampleTables.freshStart();
  }

  /**
   * Every test starts the components, so every test has them stopped here.
   */
  @After
  public void stopComponents() throws Exception {
    start.stopComponents();
  }

  private List<String> rows(String pSql) throws Exception {
    return ExampleTables.rows(start, pSql);
  }

  @Test
  public void startSyncsTheMirrorWhenTheCountsDiffer() throws Exception {
    // One stale mirror row against five items makes the counts differ, so starting replaces the
    // mirror's contents with the items.
    ExampleTables.update(start, "INSERT INTO example_item_mirror (id, name) VALUES ('stale', 'Stale')");
    start.startComponents();

    assertEquals(rows(ITEMS), rows(MIRROR));
  }

  @Test
  public void startLeavesTheMirrorWhenTheCountsAreEqual() throws Exception {
    // Five mirror rows under a different name give equal counts, so starting leaves them as they
    // are even though their contents differ.
    ExampleTables.update(start, "INSERT INTO example_item_mirror (id, name) SELECT id, 'Other' FROM example_item");
    start.startComponents();

    assertEquals(5, rows("SELECT id FROM example_item_mirror WHERE name = 'Other'").size());
  }

  @Test
  public void insertsUpdatesAndDeletesThroughTheItemsRepositoryAreMirrored() throws Exception {
    start.startComponents();
    MutableRepositoryItem added = start.itemRepository.createItem("item9", "item");
    added.setPropertyValue("name", "Compass");
    start.itemRepository.addItem(added);
    MutableRepositoryItem changed = start.itemRepository.getItemForUpdate("item1", "item");
    changed.setPropertyValue("description", "A light road bicycle");
    start.itemRepository.updateItem(changed);
    start.itemRepository.removeItem("item2", "item");

    assertEquals(rows(ITEMS), rows(MIRROR));
    // One item added and one removed leave five rows.
    assertEquals(5, rows(MIRROR).size());
  }

  @Test
  public void aScheduledIncrementalUpdateCopiesTheItemsWhoseModificationTimeMoved() throws Exception {
    start.startComponents();
    // The short pause puts item3's millisecond NOW(3) timestamp after the moment the components
    // started.
    Thread.sleep(20);
    // item4's name changes but its modificationTime does not, so the scheduled task must skip it
    // and the mirror keeps Teapot.
    ExampleTables.update(start, "UPDATE example_item SET name = 'Tea kettle', modificationTime = NOW(3) WHERE id = 'item3'",
        "UPDATE example_item SET name = 'Unseen' WHERE id = 'item4'");

    start.bridger.doScheduledTask(start.scheduler, null);

    assertEquals(rows("SELECT id, name FROM example_item WHERE id <> 'item4' ORDER BY id"),
        rows("SELECT id, name FROM example_item_mirror WHERE id <> 'item4' ORDER BY id"));
    assertEquals("item4 Teapot", rows("SELECT id, name FROM example_item_mirror WHERE id = 'item4'").get(0));
  }

  @Test
  public void aFullSyncThatFailsReleasesTheSyncLock() throws Exception {
    start.startComponents();
    // The mirror has no colour column, so this sync throws; the next sync succeeding shows that
    // the sync lock was released.
    start.mirrorDestination.setPropertiesToSync(new String[] { "name", "colour" });
    try {
      start.bridger.doSync();
      fail("the mirror has no colour column");
    } catch (EndPointSyncException expected) {
    }

    start.mirrorDestination.setPropertiesToSync(new String[] { "name", "description", "modificationTime" });
    assertTrue(start.bridger.doSync());
    assertEquals(rows(ITEMS), rows(MIRROR));
  }
}
