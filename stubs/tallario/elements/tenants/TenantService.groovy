/*
 * Stand-in for the larger program's tallario.elements.tenants.TenantService (not served): the
 * tenants are the data sources under 'dataSources' in application.yml.
 */
package tallario.elements.tenants

import grails.core.GrailsApplication
import grails.gorm.multitenancy.Tenants

class TenantService {

    GrailsApplication grailsApplication

    String getPrivateDir() {
        grailsApplication.config.getProperty('elements.privateDir') + Tenants.currentId() + '/'
    }

    void eachTenant(Closure closure) {
        for (String tenantId in grailsApplication.config.getProperty('dataSources', Map).keySet()) {
            Tenants.withId(tenantId) { closure(tenantId) }
        }
    }
}
