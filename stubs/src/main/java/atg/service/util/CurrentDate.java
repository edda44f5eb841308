package atg.service.util;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Stand-in for the container's clock service: the time now.
 */
public class CurrentDate {

  public Date getTimeAsDate() {
    return new Date();
  }

  public Timestamp getTimeAsTimestamp() {
    return new Timestamp(System.currentTimeMillis());
  }
}
