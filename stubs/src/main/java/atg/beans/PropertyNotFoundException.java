package atg.beans;

/**
 * Stand-in for the container's missing bean property failure.
 */
public class PropertyNotFoundException extends Exception {

  public PropertyNotFoundException(String pMessage) {
    super(pMessage);
  }
}
