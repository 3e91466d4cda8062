/*
 * Stand-in for the larger program's tallario.elements.notification.NotificationTemplateService
 * (not served): templates per tenant, kept in memory.
 */
package tallario.elements.notification

import grails.gorm.multitenancy.Tenants

import java.util.concurrent.ConcurrentHashMap

class NotificationTemplateService {

    private Map<String, Map> templates = new ConcurrentHashMap<>()

    Map create(Map args) {
        if (args.failOnError && (!args.name || !args.translations)) {
            throw new IllegalArgumentException("A notification template needs a name and translations: $args")
        }
        Map template = [name: args.name, availableParams: args.availableParams, translations: args.translations]
        templates[key(args.name)] = template
        return template
    }

    Map get(String name) {
        templates[key(name)]
    }

    private String key(String name) {
        "${Tenants.currentId()}:$name"
    }
}
