/*
 * Stand-in for the larger program's tallario.commons.utils.ProcessUtils (not served): runs a
 * command through the shell, hands each output line (stdout and stderr) to the closure as it
 * comes, and returns the exit code.
 */
package tallario.commons.utils

class ProcessUtils {

    static Integer execute(String command, Closure onLine) {
        Process process = new ProcessBuilder('sh', '-c', command).redirectErrorStream(true).start()
        process.inputStream.eachLine('UTF-8') { String line -> onLine(line) }
        process.waitFor()
    }
}
