package link.util.c;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Date helpers.
 */
public class a_2 {

    /** A recorded date (epoch milliseconds, yyyy-MM-dd or yyyy-MM-ddTHH:mm:ss) as epoch milliseconds; 0 when unparsable. */
    public static long c(String date) {
        String value = date == null ? "" : date.trim();
        try {
            if (value.matches("\\d+")) {
                return Long.parseLong(value);
            }
            if (value.length() == 10) {
                return LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
            return LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }
}
