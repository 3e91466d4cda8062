/*
 * Stand-in for the larger program's tallario.commons.utils.StringUtils (not served).
 */
package tallario.commons.utils

class StringUtils {

    /**
     * 'name=value' entries, one per line or separated by ';', into a Map; null or blank gives [:].
     */
    static Map parseVariablesString(String variables) {
        Map result = [:]
        for (entry in (variables ?: '').split(/[;\r\n]/)) {
            int separator = entry.indexOf('=')
            if (separator > 0) result[entry.substring(0, separator).trim()] = entry.substring(separator + 1).trim()
        }
        return result
    }

    static String truncateIfLonger(String text, int max) {
        (text != null && text.length() > max) ? text.substring(0, max) : text
    }
}
