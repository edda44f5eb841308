package atg.repository;

/**
 * Stand-in for the container's query builder.
 */
public interface QueryBuilder {

  Query createUnconstrainedQuery() throws RepositoryException;
}
