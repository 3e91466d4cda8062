/*
 * Stand-in for the larger program's tallario.commons.utils.FileUtils (not served): the members the
 * scheduler calls.
 */
package tallario.commons.utils

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class FileUtils {

    static void createDir(String path) {
        new File(path).mkdirs()
    }

    /**
     * One name per execution, e.g. 20261224_103000_5_Report.log; characters a file name cannot
     * hold become '_'.
     */
    static String serializeLogFilename(LocalDateTime started, Serializable id, String name) {
        String stamp = started.format(DateTimeFormatter.ofPattern('yyyyMMdd_HHmmss'))
        "${stamp}_${id}_${name}.log".replaceAll(/[^\w.\-]/, '_')
    }
}
