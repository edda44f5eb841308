package atg.core.text;

import java.text.DateFormat;
import java.util.Date;

/**
 * Stand-in for the container's date formatter, over a java.text.DateFormat.
 */
public class DateFormatter {

  private final DateFormat mFormat;

  public DateFormatter(DateFormat pFormat) {
    mFormat = pFormat;
  }

  public synchronized String formatDate(Date pDate) {
    return mFormat.format(pDate);
  }
}
