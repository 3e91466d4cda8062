/*
 * Stand-in for the larger program's tallario.commons.utils.LogUtils (not served).
 */
package tallario.commons.utils

class LogUtils {

    static String logStackTrace(Throwable e) {
        StringWriter writer = new StringWriter()
        e.printStackTrace(new PrintWriter(writer))
        writer.toString()
    }
}
