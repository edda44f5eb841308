package atg.repository;

/**
 * Stand-in for the container's repository item.
 */
public interface RepositoryItem {

  String getRepositoryId();

  String getItemDisplayName();

  Object getPropertyValue(String pPropertyName);
}
