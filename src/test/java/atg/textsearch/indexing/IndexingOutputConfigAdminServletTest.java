/*
 * Serves the admin page on an embedded Jetty server from a started example wiring and exercises it
 * over HTTP. Each test posts a form or sends a query string, then checks the returned page or
 * script, the indexing session state and the search tokens table. Posting bulkIndex starts a
 * baseline, and posting a manual request name with its parameters reindexes chosen ids. A value
 * that fails its type check is reported in the errors table and starts no run.
 */
package atg.textsearch.indexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atg.textsearch.ExampleTables;
import atg.textsearch.example.Start;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The admin page through real HTTP requests, served as the start serves it. */
public class IndexingOutputConfigAdminServletTest {

  private Start start;
  private Server server;
  private String pageUrl;

  @Before
  public void serve() throws Exception {
    start = ExampleTables.freshStart();
    start.startComponents();
    // Port 0 lets Jetty choose a free port, and the URL is built from the port the first connector
    // actually bound.
    server = start.serve(0);
    pageUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + start.adminPath();
  }

  @After
  public void stop() throws Exception {
    server.stop();
    start.stopComponents();
  }

  /**
   * When pForm is given it is written as the request body, which turns the request into a POST;
   * otherwise a plain GET is sent. Any status other than 200 fails the test.
   */
  private String request(String pQuery, String pForm) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl + pQuery).openConnection();
    if (pForm != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(pForm.getBytes(StandardCharsets.UTF_8));
      }
    }
    assertEquals(200, connection.getResponseCode());
    try (InputStream in = connection.getInputStream()) {
      // The content type comes first so that the script test can check the media type with
      // startsWith.
      return connection.getContentType() + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void bulkIndexStartsABaselineWhoseStatusTheStatusRequestReturns() throws Exception {
    String page = request("", "bulkIndex=Submit");
    assertTrue(page, page.contains("Baseline indexing started."));
    ExampleTables.awaitIndexed(start);

    String status = request("?renderStatus=true", null);
    assertTrue(status, status.contains("<span id=\"statusSpan\">"));
    assertTrue(status, status.contains("Baseline indexing successfully completed."));
    assertTrue(status, status.contains("id=\"activelyIndexing\" name=\"activelyIndexing\" value=\"false\""));
    assertFalse(status, status.contains("submitBulkButton"));
    // Five token rows, one for each example item.
    assertEquals(5, ExampleTables.rows(start, "SELECT id FROM search_tokens").size());
  }

  @Test
  public void thePageLoadsTheScriptItServes() throws Exception {
    String page = request("", null);
    assertTrue(page, page.contains("src=\"" + start.adminPath() + "?renderJs=true\""));
    assertTrue(page, page.contains("name=\"bulkIndex\""));
    String script = request("?renderJs=true", null);
    assertTrue(script, script.startsWith("application/javascript"));
    assertTrue(script, script.contains("function startCountDown(statusUrl, statusSpanId, refreshSpanId, checkboxId, callback, seconds)"));
  }

  @Test
  public void aManualPostReindexesTheItemsTypedIn() throws Exception {
    // ids is the form-encoded value item2,item4, and only those two items reach the tokens table,
    // which started empty.
    request("", "manualIndexRequestName=ItemsById&ids=item2%2Citem4");
    ExampleTables.awaitIndexed(start);

    assertEquals(Arrays.asList("item2", "item4"), ExampleTables.rows(start, "SELECT id FROM search_tokens ORDER BY id"));
  }

  @Test
  public void aManualValueThatFailsItsTypeShowsInTheErrorsTableAndRunsNothing() throws Exception {
    String page = request("", "manualIndexRequestName=ItemsModifiedSince&since=yesterday");

    assertTrue(page, page.contains("<h2>Errors</h2>"));
    assertTrue(page, page.contains("Timestamp format must be yyyy-mm-dd hh:mm:ss"));
    // The run was refused before it began, so no wait for indexing is needed.
    assertFalse(start.indexingSession.isIndexing());
    assertTrue(start.indexingOutputConfig.getIndexingInfo().getMessages().isEmpty());
    assertEquals(0, ExampleTables.rows(start, "SELECT id FROM search_tokens").size());
  }

  @Test
  public void aManualRequestWithoutParameterDescriptionsStillShowsItsForm() throws Exception {
    // Even with no description keys, the page must still render the ids input.
    start.itemsById.setParameterDescriptionKeys(null);

    String page = request("", null);
    assertTrue(page, page.contains("name=\"ids\""));
  }
}
