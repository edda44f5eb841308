/*
 * Only three of the container's lookups.
 */
package atg.repository;

/**
 * Stand-in for the container's repository.
 */
public interface Repository {

  RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException;

  RepositoryView getView(String pName) throws RepositoryException;

  RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException;
}
