package atg.service.dynamo;

import java.util.Locale;

/**
 * Stand-in for the container's language setting: the JVM's default locale. It gates nothing.
 */
public class LangLicense {

  public static Locale getLicensedDefault() {
    return Locale.getDefault();
  }
}
