package atg.repository;

/**
 * Stand-in for the container's item change listener.
 */
public interface PropertiesChangedListener {

  void propertiesChanged(PropertiesChangedEvent pEvent);
}
