package atg.adapter.gsa;

/**
 * Stand-in for the container's property descriptor: a property's name, which is its column's.
 */
public class GSAPropertyDescriptor {

  private final String mName;

  public GSAPropertyDescriptor(String pName) {
    mName = pName;
  }

  public String getName() {
    return mName;
  }

  @Override
  public String toString() {
    return mName;
  }
}
