package atg.core.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the container's message helper: the string of the key from the bundle given, or
 * from the bundle named when none is given, formatted with the arguments.
 */
public class ResourceUtils {

  public static String getMsgResource(String pKey, String pBundleName, ResourceBundle pBundle) {
    return getMsgResource(pKey, pBundleName, pBundle, null);
  }

  public static String getMsgResource(String pKey, String pBundleName, ResourceBundle pBundle, Object[] pArgs) {
    ResourceBundle bundle = pBundle != null ? pBundle : ResourceBundle.getBundle(pBundleName);
    String message = bundle.getString(pKey);
    return pArgs == null ? message : MessageFormat.format(message, pArgs);
  }
}
