/*
 * Stand-in for the larger program's tallario.elements.core.ApplicationService (not served). Keeps
 * the closures plugins register and, once the application is ready (after BootStrap has run), runs
 * the install closures for every tenant, then the beforeInit and the afterInit closures. Keeps the
 * pretty printers and features it is given.
 */
package tallario.elements.core

import tallario.elements.tenants.TenantService

import groovy.util.logging.Slf4j

import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.ApplicationListener

@Slf4j
class ApplicationService implements ApplicationListener<ApplicationReadyEvent> {

    TenantService tenantService

    Map<Class, String> prettyPrinters = [:]
    List<Map> features = []

    private List<Closure> installClosures = []
    private List<Closure> beforeInitClosures = []
    private List<Closure> afterInitClosures = []

    void onPluginInstall(Closure closure) { installClosures << closure }

    void beforeInit(Closure closure) { beforeInitClosures << closure }

    void afterInit(Closure closure) { afterInitClosures << closure }

    void registerPrettyPrinter(Class clazz, String template) {
        prettyPrinters[clazz] = template
    }

    void registerFeature(Map feature) {
        features << feature
    }

    void onApplicationEvent(ApplicationReadyEvent event) {
        tenantService.eachTenant { String tenantId ->
            installClosures*.call(tenantId)
            log.info("Installed plugins for tenant '$tenantId'")
        }
        beforeInitClosures*.call()
        afterInitClosures*.call()
        log.info("Application initialised: ${prettyPrinters.size()} pretty printers, ${features.size()} features")
    }
}
