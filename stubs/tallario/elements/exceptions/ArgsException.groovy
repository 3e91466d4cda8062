/*
 * Stand-in for the larger program's tallario.elements.exceptions.ArgsException (not served).
 */
package tallario.elements.exceptions

class ArgsException extends RuntimeException {

    ArgsException(String message) {
        super(message)
    }

    static def requireArgument(Map args, String name) {
        if (args[name] == null) throw new ArgsException("Missing required argument '$name'")
        return args[name]
    }
}
