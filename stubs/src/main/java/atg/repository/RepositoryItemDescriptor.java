package atg.repository;

/**
 * Stand-in for the container's item descriptor.
 */
public interface RepositoryItemDescriptor {
}
