package atg.repository;

/**
 * Stand-in for the container's view of one item descriptor.
 */
public interface RepositoryView {

  QueryBuilder getQueryBuilder();

  int executeCountQuery(Query pQuery) throws RepositoryException;

  /** The items matching the query, or null when none do. */
  RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException;
}
