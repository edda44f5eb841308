package atg.servlet;

import java.util.Locale;

/**
 * Stand-in for the container's request helpers: no request is bound to the calling thread, so
 * there is no user locale.
 */
public class ServletUtil {

  public static Locale getUserLocale() {
    return null;
  }
}
