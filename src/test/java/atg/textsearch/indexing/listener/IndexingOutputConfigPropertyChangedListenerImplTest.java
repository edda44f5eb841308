/*
 * Checks the listeners that the started example wiring registers on the items repository. Updating
 * an indexable property stamps the item in the modified table, while a change to modificationTime
 * alone does not, and the next incremental run rewrites the stamped item's tokens. Adding an item
 * stamps it, removing one deletes its modified and tokens rows, and stopListeners ends the
 * stamping.
 */
package atg.textsearch.indexing.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.repository.MutableRepositoryItem;
import atg.textsearch.ExampleTables;
import atg.textsearch.example.Start;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/** Item changes made through the items repository, as the listeners that startListeners registers see them. */
public class IndexingOutputConfigPropertyChangedListenerImplTest {

  /**
   * JUnit builds a new test instance for every test, so each test gets a fresh wiring whose
   * components the rule starts before it and stops after it.
   */
  @Rule
  public final ExampleTables.Started example = new ExampleTables.Started();

  private final Start start = example.start;

  /**
   * Loads the item for update, sets one property and writes it back, so the change passes through
   * the repository's listeners.
   */
  private void rename(String pId, String pProperty, Object pValue) throws Exception {
    MutableRepositoryItem item = start.itemRepository.getItemForUpdate(pId, "item");
    item.setPropertyValue(pProperty, pValue);
    start.itemRepository.updateItem(item);
  }

  private java.util.List<String> modifiedIds() throws Exception {
    return ExampleTables.rows(start, "SELECT id FROM search_modified ORDER BY id");
  }

  @Test
  public void anIndexableUpdateIsStampedAndReachesTheTokensOnTheNextIncrementalRun() throws Exception {
    rename("item1", "name", "Racing bicycle");
    rename("item2", "modificationTime", new Timestamp(0));

    assertEquals(Arrays.asList("item1"), modifiedIds());
    assertTrue(start.indexingAdmin.increment(start.indexingOutputConfig));
    ExampleTables.awaitIndexed(start);
    // Only item1 gets a token row, because the tokens table starts empty and only item1 was
    // stamped; its tokens are the new name followed by the description.
    assertEquals(Arrays.asList("item1 Racing bicycle A light road bicycle with carbon wheels"),
        ExampleTables.rows(start, "SELECT id, tokens FROM search_tokens"));
  }

  @Test
  public void anInsertIsStampedAndADeleteRemovesTheModifiedAndTokensRows() throws Exception {
    MutableRepositoryItem item = start.itemRepository.createItem("item9", "item");
    item.setPropertyValue("name", "Compass");
    start.itemRepository.addItem(item);
    // Token rows for item3 and item4 and a modified row for item3 are inserted directly, so the
    // removal below has rows of its own to delete.
    ExampleTables.update(start, "INSERT INTO search_tokens VALUES ('item3', 'Kettle'), ('item4', 'Teapot')",
        "INSERT INTO search_modified VALUES ('item3', NOW())");

    start.itemRepository.removeItem("item3", "item");

    assertEquals(Arrays.asList("item9"), modifiedIds());
    assertEquals(Arrays.asList("item4"), ExampleTables.rows(start, "SELECT id FROM search_tokens"));
  }

  @Test
  public void stopListenersDetaches() throws Exception {
    start.indexingOutputConfig.stopListeners();

    rename("item1", "name", "Racing bicycle");

    assertEquals(0, modifiedIds().size());
  }
}
