package atg.nucleus.logging;

import atg.nucleus.GenericService;

/**
 * Stand-in for the container's logging factory: a logger named after the class.
 */
public class ClassLoggingFactory {

  private static final ClassLoggingFactory sFactory = new ClassLoggingFactory();

  public static ClassLoggingFactory getFactory() {
    return sFactory;
  }

  public ApplicationLogging getLoggerForClass(Class<?> pClass) {
    GenericService logger = new GenericService();
    logger.setName(pClass.getName());
    return logger;
  }
}
