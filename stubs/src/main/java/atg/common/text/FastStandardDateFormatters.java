package atg.common.text;

import atg.core.text.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the container's formatter cache: a SimpleDateFormat of the pattern, with the
 * default locale and time zone where none is given.
 */
public class FastStandardDateFormatters {

  private static final FastStandardDateFormatters sInstance = new FastStandardDateFormatters();

  public static FastStandardDateFormatters getInstance() {
    return sInstance;
  }

  public DateFormatter fromFormatString(String pPattern, Locale pLocale, TimeZone pTimeZone) {
    SimpleDateFormat format = new SimpleDateFormat(pPattern, pLocale == null ? Locale.getDefault() : pLocale);
    if (pTimeZone != null) {
      format.setTimeZone(pTimeZone);
    }
    return new DateFormatter(format);
  }
}
