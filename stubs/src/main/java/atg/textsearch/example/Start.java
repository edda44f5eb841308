/*
 * Wires the components in Java code, where the container builds each one from its properties files
 * when it is first referenced. startComponents then starts them all eagerly in one fixed list,
 * rather than each as it is resolved.
 */
package atg.textsearch.example;

import atg.adapter.gsa.GSARepository;
import atg.dtm.LocalTransactionManager;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.service.lockmanager.ClientLockManager;
import atg.service.scheduler.Scheduler;
import atg.service.util.CurrentDate;
import atg.textsearch.client.SearchClientImpl;
import atg.textsearch.database.DatabaseClient;
import atg.textsearch.indexing.IndexingAdmin;
import atg.textsearch.indexing.IndexingOutputConfig;
import atg.textsearch.indexing.ManualIndexRequest;
import atg.textsearch.indexing.ManualIndexRequestImpl;
import atg.textsearch.indexing.listener.RepositoryItemPropertiesListenerConfig;
import atg.textsearch.indexing.mirror.RepositoryEndPointsBridger;
import atg.textsearch.indexing.mirror.endpoint.BaseEndPointDescriptorImpl;
import atg.textsearch.indexing.mirror.endpoint.EndPointDescriptorImpl;
import atg.textsearch.indexing.monitor.IndexingLockManagerImpl;
import atg.textsearch.indexing.monitor.lock.IndexingLockImpl;
import atg.textsearch.indexing.schedule.IndexingOutputConfigBaselineScheduleImpl;
import atg.textsearch.indexing.session.DatabaseIndexingSessionImpl;
import atg.textsearch.indexing.session.MySQLIndexingSessionImpl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The start: stands in for the container. It creates the module's components over the example
 * tables, sets their properties, starts them in the container's order (a component before those
 * that use it) and serves the indexing admin page with Jetty on localhost.
 * Settings (system properties): textsearch.jdbc.url, textsearch.jdbc.user,
 * textsearch.jdbc.password, textsearch.port, textsearch.baseline.schedule,
 * textsearch.baseline.enabled, textsearch.mirror.schedule.
 */
public class Start {

  public static final String JDBC_URL = System.getProperty("textsearch.jdbc.url", "jdbc:mariadb://localhost:3306/textsearch");
  public static final String JDBC_USER = System.getProperty("textsearch.jdbc.user", "textsearch");
  public static final String JDBC_PASSWORD = System.getProperty("textsearch.jdbc.password", "textsearch");
  public static final int PORT = Integer.getInteger("textsearch.port", 8080);

  public final Nucleus nucleus = new Nucleus();
  public final DataSource dataSource;
  public final CurrentDate currentDate = new CurrentDate();
  public final ClientLockManager clientLockManager = new ClientLockManager();
  public final IndexingLockImpl lockManagerLock = new IndexingLockImpl();
  public final IndexingLockImpl indexingLock = new IndexingLockImpl();
  public final IndexingLockImpl syncLock = new IndexingLockImpl();
  public final IndexingLockManagerImpl indexingLockManager = new IndexingLockManagerImpl();
  public final MySQLIndexingSessionImpl indexingSession = new MySQLIndexingSessionImpl();
  public final IndexingAdmin indexingAdmin = new IndexingAdmin();
  public final LocalTransactionManager transactionManager = new LocalTransactionManager();
  public final GSARepository itemRepository = new GSARepository();
  public final GSARepository searchRepository = new GSARepository();
  public final GSARepository mirrorRepository = new GSARepository();
  public final ManualIndexRequestImpl itemsById = new ManualIndexRequestImpl();
  public final ManualIndexRequestImpl itemsModifiedSince = new ManualIndexRequestImpl();
  public final RepositoryItemPropertiesListenerConfig listenerConfig = new RepositoryItemPropertiesListenerConfig();
  public final IndexingOutputConfig indexingOutputConfig = new IndexingOutputConfig();
  public final Scheduler scheduler = new Scheduler();
  public final IndexingOutputConfigBaselineScheduleImpl baselineSchedule = new IndexingOutputConfigBaselineScheduleImpl();
  public final EndPointDescriptorImpl mirrorSource = new EndPointDescriptorImpl();
  public final BaseEndPointDescriptorImpl mirrorDestination = new BaseEndPointDescriptorImpl();
  public final RepositoryEndPointsBridger bridger = new RepositoryEndPointsBridger();
  public final DatabaseClient databaseClient = new DatabaseClient();
  public final SearchClientImpl searchClient = new SearchClientImpl();

  /** Creates the components and sets their properties. */
  public Start() throws SQLException, IOException {
    MariaDbDataSource mariaDb = new MariaDbDataSource(JDBC_URL);
    mariaDb.setUser(JDBC_USER);
    mariaDb.setPassword(JDBC_PASSWORD);
    dataSource = mariaDb;

    name(lockManagerLock, "/atg/textsearch/IndexingLockManagerLock");
    lockManagerLock.setIndexingLockName("IndexingLockManager");
    name(indexingLock, "/atg/textsearch/example/ItemIndexingLock");
    indexingLock.setIndexingLockName("ItemIndexing");
    name(syncLock, "/atg/textsearch/example/ItemMirrorSyncLock");
    syncLock.setIndexingLockName("ItemMirrorSync");
    name(indexingLockManager, "/atg/textsearch/IndexingLockManager");
    indexingLockManager.setClientLockManager(clientLockManager);
    indexingLockManager.setIndexingLock(lockManagerLock);

    name(indexingSession, "/atg/textsearch/MySQLIndexingSession");
    indexingSession.setDataSource(dataSource);
    indexingSession.setCurrentDate(currentDate);
    loadSqlSettings(indexingSession, "atg/textsearch/indexing/session/mysql.properties");
    name(indexingAdmin, "/atg/textsearch/IndexingAdmin");
    indexingAdmin.setIndexingLockManager(indexingLockManager);

    repository(itemRepository, "/atg/textsearch/example/ItemRepository", "item", "example_item");
    repository(searchRepository, "/atg/textsearch/SearchRepository", "searchTokens", "search_tokens");
    searchRepository.getTables().put("searchModified", "search_modified");
    repository(mirrorRepository, "/atg/textsearch/example/MirrorRepository", "itemMirror", "example_item_mirror");

    manualRequest(itemsById, "ItemsById", "ids", "STRING", "i.id IN ({0})");
    manualRequest(itemsModifiedSince, "ItemsModifiedSince", "since", "TIMESTAMP", "i.modificationTime >= {0}");

    listenerConfig.setRepositoryItemName("item");
    listenerConfig.setRepositoryItemToIndexRQL("id = ?0");
    listenerConfig.setModifiableProperties(new String[] { "name", "description" });
    listenerConfig.setInsertOnChange(true);
    listenerConfig.setUpdateOnChange(true);
    listenerConfig.setDeleteOnChange(true);

    IndexingOutputConfig ioc = indexingOutputConfig;
    name(ioc, "/atg/textsearch/example/ItemIndexingOutputConfig");
    // This Nucleus is empty, so nothing can be looked up by name through it, unlike the
    // container's.
    ioc.setNucleus(nucleus);
    ioc.setIndexingAdmin(indexingAdmin);
    ioc.setIndexingSession(indexingSession);
    ioc.setIndexingLock(indexingLock);
    ioc.setRepository(itemRepository);
    ioc.setRepositoryItemName("item");
    ioc.setItemTableName("example_item");
    ioc.setItemTablePrimaryKey("id");
    ioc.setPropertiesForIndexingSQL("SELECT i.id, CONCAT_WS(CHAR(32), i.name, i.description) FROM example_item i WHERE 1 = 1");
    ioc.setPropertiesForIncrementalIndexingSQL("SELECT i.id, CONCAT_WS(CHAR(32), i.name, i.description)"
        + " FROM example_item i JOIN search_modified m ON m.id = i.id");
    ioc.setSearchIndexName("search_tokens_idx");
    ioc.setSearchTokensTableName("search_tokens");
    ioc.setSearchTokensTableColumnNames("id, tokens");
    ioc.setSearchModifiedTableName("search_modified");
    ioc.setSearchIndexSeedOnColumnName("id");
    ioc.setSearchRepository(searchRepository);
    ioc.setSearchItemDescriptorName("searchTokens");
    ioc.setModifiedItemDescriptorName("searchModified");
    ioc.setModifiedItemPropertyName("modified");
    ioc.setManualIndexRequests(new ManualIndexRequest[] { itemsById, itemsModifiedSince });
    ioc.setRepositoryItemPropertiesListenerConfigs(new RepositoryItemPropertiesListenerConfig[] { listenerConfig });

    name(baselineSchedule, "/atg/textsearch/example/ItemBaselineSchedule");
    baselineSchedule.setScheduler(scheduler);
    baselineSchedule.setSchedule(System.getProperty("textsearch.baseline.schedule", "every 1 hours"));
    baselineSchedule.setJobName("ItemBaseline");
    baselineSchedule.setIndexingOutputConfig(ioc);
    baselineSchedule.setEnabled(Boolean.getBoolean("textsearch.baseline.enabled"));

    name(mirrorSource, "/atg/textsearch/example/ItemMirrorSource");
    mirrorSource.setRepository(itemRepository);
    mirrorSource.setRepositoryItemDescriptorName("item");
    mirrorSource.setRepositoryItemID("id");
    mirrorSource.setCurrentDate(currentDate);
    mirrorSource.setIndexingLockManager(indexingLockManager);
    mirrorSource.setIndexingLock(syncLock);
    name(mirrorDestination, "/atg/textsearch/example/ItemMirrorDestination");
    mirrorDestination.setRepository(mirrorRepository);
    mirrorDestination.setRepositoryItemDescriptorName("itemMirror");
    mirrorDestination.setRepositoryItemID("id");
    mirrorDestination.setPropertiesToSync(new String[] { "name", "description", "modificationTime" });
    mirrorDestination.setDeleteSQL("DELETE FROM example_item_mirror");
    name(bridger, "/atg/textsearch/example/ItemMirrorBridger");
    bridger.setSource(mirrorSource);
    bridger.setDestination(mirrorDestination);
    bridger.setTransactionManager(transactionManager);
    bridger.setScheduler(scheduler);
    bridger.setSchedule(System.getProperty("textsearch.mirror.schedule", "every 30 seconds"));
    bridger.setJobName("ItemMirror");
    bridger.setIncrementalUpdatesEnabled(true);

    name(databaseClient, "/atg/textsearch/DatabaseClient");
    databaseClient.setDataSource(dataSource);
    databaseClient.setSearchSQL("SELECT id FROM search_tokens WHERE MATCH (tokens) AGAINST (?)");
    name(searchClient, "/atg/textsearch/SearchClient");
    searchClient.setDatabaseClient(databaseClient);
  }

  /** Starts the components, each before those that use it. */
  public void startComponents() throws ServiceException {
    for (GenericService service : new GenericService[] { indexingLockManager, indexingSession, indexingAdmin,
        itemRepository, searchRepository, mirrorRepository, itemsById, itemsModifiedSince, indexingOutputConfig,
        baselineSchedule, bridger, databaseClient, searchClient }) {
      service.doStartService();
    }
  }

  /** Stops the components in the reverse order. */
  public void stopComponents() throws ServiceException {
    // Stops only these three components, where the container stops every running component when it
    // shuts down.
    for (GenericService service : new GenericService[] { bridger, baselineSchedule, indexingOutputConfig }) {
      service.doStopService();
    }
  }

  /** Creates the search tables and the example tables and rows where they are missing. */
  public void createTables() throws SQLException, IOException {
    runScript(dataSource, "atg/textsearch/indexing/session/mysql-search-tables.sql");
    runScript(dataSource, "atg/textsearch/example/example.sql");
  }

  /** Sets a session's indexingOperations and indexingRollbackOperations from its settings file. */
  public static void loadSqlSettings(DatabaseIndexingSessionImpl pSession, String pResource) throws IOException {
    Properties settings = new Properties();
    try (InputStream in = Start.class.getClassLoader().getResourceAsStream(pResource)) {
      settings.load(in);
    }
    Map<String, String> operations = new LinkedHashMap<String, String>();
    Map<String, String> rollbackOperations = new LinkedHashMap<String, String>();
    for (String key : settings.stringPropertyNames()) {
      if (key.startsWith("indexingOperations.")) {
        operations.put(key.substring("indexingOperations.".length()), settings.getProperty(key));
      } else if (key.startsWith("indexingRollbackOperations.")) {
        rollbackOperations.put(key.substring("indexingRollbackOperations.".length()), settings.getProperty(key));
      }
    }
    pSession.setIndexingOperations(operations);
    pSession.setIndexingRollbackOperations(rollbackOperations);
  }

  private static void runScript(DataSource pDataSource, String pResource) throws SQLException, IOException {
    String script;
    try (InputStream in = Start.class.getClassLoader().getResourceAsStream(pResource)) {
      script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
    }
    try (Connection connection = pDataSource.getConnection(); Statement statement = connection.createStatement()) {
      for (String sql : script.split(";")) {
        if (!sql.isBlank()) {
          statement.execute(sql);
        }
      }
    }
  }

  /** A manual index request of one parameter, described by example.manual.* keys of the Resources. */
  private static void manualRequest(ManualIndexRequestImpl pRequest, String pName, String pParameter, String pType, String pSql) {
    name(pRequest, "/atg/textsearch/example/" + pName);
    pRequest.setParameterNames(Arrays.asList(pParameter));
    pRequest.setParameterTypes(Arrays.asList(pType));
    pRequest.setSql(pSql);
    String key = "example.manual." + Character.toLowerCase(pName.charAt(0)) + pName.substring(1);
    pRequest.setDescriptionKey(key);
    pRequest.setParameterDescriptionKeys(Collections.singletonMap(pParameter, key + "." + pParameter));
  }

  private void repository(GSARepository pRepository, String pName, String pDescriptor, String pTable) {
    name(pRepository, pName);
    pRepository.setDataSource(dataSource);
    pRepository.setTransactionManager(transactionManager);
    pRepository.getTables().put(pDescriptor, pTable);
  }

  private static void name(GenericService pService, String pAbsoluteName) {
    pService.setAbsoluteName(pAbsoluteName);
    pService.setName(pAbsoluteName.substring(pAbsoluteName.lastIndexOf('/') + 1));
  }

  /** Serves the indexing admin page at /nucleus + its absolute name on localhost (port 0: any free one). */
  public Server serve(int pPort) throws Exception {
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("localhost");
    connector.setPort(pPort);
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler();
    // Serves only this one component's page, while the container's admin server answers for the
    // path of any component.
    context.addServlet(new ServletHolder(indexingOutputConfig.getAdminServlet()), adminPath());
    server.setHandler(context);
    server.start();
    return server;
  }

  public String adminPath() {
    // The container's admin pages sit under /dyn/admin/nucleus followed by the component's
    // absolute name; here the prefix is /nucleus alone.
    return "/nucleus" + indexingOutputConfig.getAbsoluteName();
  }

  public static void main(String[] pArgs) throws Exception {
    Start start = new Start();
    start.createTables();
    start.startComponents();
    Server server = start.serve(PORT);
    System.out.println("Indexing admin page: http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
        + start.adminPath());
    server.join();
  }
}
