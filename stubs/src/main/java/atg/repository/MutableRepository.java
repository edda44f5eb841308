/*
 * Declares five item writes; the container's interface declares more.
 */
package atg.repository;

/**
 * Stand-in for the container's writable repository.
 */
public interface MutableRepository extends Repository {

  MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException;

  MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException;

  RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException;

  void updateItem(MutableRepositoryItem pItem) throws RepositoryException;

  void removeItem(String pId, String pDescriptorName) throws RepositoryException;
}
