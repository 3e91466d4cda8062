/*
 * Stand-in for the larger program's tallario.commons.utils.DateUtils (not served).
 */
package tallario.commons.utils

import java.time.LocalDateTime
import java.time.ZoneId

class DateUtils {

    static LocalDateTime toLocalDateTime(Date date) {
        LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault())
    }
}
