/*
 * Stand-in for the larger program's tallario.elements.security.SecurityService (not served):
 * authorities per tenant, kept in memory.
 */
package tallario.elements.security

import grails.gorm.multitenancy.Tenants

import java.util.concurrent.ConcurrentHashMap

class SecurityService {

    Map<Serializable, Set<String>> authorities = new ConcurrentHashMap<>()

    void createAuthority(String authority) {
        authorities.computeIfAbsent(Tenants.currentId(), { ConcurrentHashMap.newKeySet() }).add(authority)
    }
}
