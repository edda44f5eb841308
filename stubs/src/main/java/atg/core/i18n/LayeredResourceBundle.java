package atg.core.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Stand-in for the container's layered bundles: the plain bundle of that name.
 */
public class LayeredResourceBundle {

  public static ResourceBundle getBundle(String pName, Locale pLocale) {
    return ResourceBundle.getBundle(pName, pLocale);
  }
}
