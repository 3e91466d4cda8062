/*
 * Stand-in for the larger program's tallario.elements.core.SystemPropertyService (not served):
 * named directories per tenant, kept in memory.
 */
package tallario.elements.core

import grails.gorm.multitenancy.Tenants

import java.util.concurrent.ConcurrentHashMap

class SystemPropertyService {

    private Map<String, String> directories = new ConcurrentHashMap<>()

    void setDirectory(String name, String path) {
        directories[key(name)] = path
    }

    /**
     * Ends with a file separator, since callers append file names to it; null when unset.
     */
    String getDirectory(String name) {
        String path = directories[key(name)]
        (path == null || path.endsWith(File.separator)) ? path : path + File.separator
    }

    private String key(String name) {
        "${Tenants.currentId()}:$name"
    }
}
