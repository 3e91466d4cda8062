/*
 * Hooks scheduler setup into the application lifecycle: per-tenant install when the plugin is
 * installed, initialisation before startup, then feature registration and trigger refresh
 * afterwards.
 */
package tallario.elements.scheduler

import tallario.elements.core.ApplicationService

import grails.artefact.Artefact

@Artefact('Bootstrap')
class BootStrap {
	ApplicationService applicationService
	SchedulerInitService schedulerInitService

    def init = { servletContext ->
		applicationService.onPluginInstall { String tenantId ->
			schedulerInitService.install(tenantId)
		}

		applicationService.beforeInit {
			schedulerInitService.init()
		}

		applicationService.afterInit {
			schedulerInitService.registerFeatures()
			// Runs only after startup completes, following feature registration.
			schedulerInitService.refreshTriggers()
		}
    }
    def destroy = {
    }
}
