package atg.core.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the container's file helpers: a whole stream as text.
 */
public class FileUtils {

  public static String readInputString(InputStream pIn, String pCharset) throws IOException {
    return new String(pIn.readAllBytes(), pCharset);
  }
}
