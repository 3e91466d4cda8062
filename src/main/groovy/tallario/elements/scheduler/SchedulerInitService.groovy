/*
 * Sets up the scheduler module at install time, at application start and whenever triggers must be
 * rebuilt. install grants the scheduler role, records and creates a per-tenant log directory, and
 * stores four notification templates (success and error, for whole schedules and for single job
 * tasks) under names taken from the schedule and job services. The single-quoted template texts
 * keep their ${...} placeholders literal, to be filled later from the listed availableParams. init
 * and registerFeatures only register display formats and menu entries, while refreshTriggers
 * clears every trigger before rebuilding them from each tenant's schedules.
 */
package tallario.elements.scheduler

import tallario.commons.utils.FileUtils
import tallario.elements.core.ApplicationService
import tallario.elements.core.SystemPropertyService
import tallario.elements.notification.NotificationTemplateService
import tallario.elements.security.SecurityService
import tallario.elements.tenants.TenantService

import groovy.util.logging.Slf4j

@Slf4j
class SchedulerInitService {

    ApplicationService applicationService
    SecurityService securityService
    TenantService tenantService
    SystemPropertyService systemPropertyService
    SchedulerScheduleService schedulerScheduleService
    SchedulerJobService schedulerJobService
    NotificationTemplateService notificationTemplateService

    void install(String tenantId) {
        securityService.createAuthority('ROLE_SCHEDULER')

        // The path is built by plain string concatenation, so privateDir must end with a
        // separator: a privateDir of '/data/t1/' gives '/data/t1/scheduler/logs'.
        String logDir = tenantService.privateDir + 'scheduler/logs'

        // Stores the path under the SCHEDULER_LOG_DIR key so other code can look the directory up
        // by name rather than rebuilding it.
        systemPropertyService.setDirectory('SCHEDULER_LOG_DIR', logDir)

        // Creates the directory on disk after its path has been recorded.
        FileUtils.createDir(logDir)

        // Template notification for successful execution
        notificationTemplateService.create(
            failOnError: true,
            name: schedulerScheduleService.NOTIFICATION_TEMPLATE_SUCCESS, availableParams: [
            'schedule',
            'fullname'
        ],
            translations: [
                [
                    language: 'en',
                    subject: 'Schedule "${schedule}" completed successfully',
                    body: '''
Dear ${fullname},

the schedule "${schedule}" has completed successfully.

No further action is required,
it is safe to delete this notification.

Please do not reply, replies to this message are not monitored.
                        '''
                ],
            ]
        )

        // Template notification for errors
        notificationTemplateService.create(
            failOnError: true,
            name: schedulerScheduleService.NOTIFICATION_TEMPLATE_ERROR,
            availableParams: [
                'fullname',
                'schedule',
                'job',
                'task',
                'exitCode'
            ],
            translations: [[
                language: 'en',
                subject: 'ERROR executing schedule "${schedule}"',
                body: '''
Dear ${fullname},

the schedule "${schedule}" ended with ERROR and has been interrupted.

job: ${job}
task: ${task} 
exitCode: ${exitCode}

Manual actions may be required before to successfully execute the schedule.

Please do not reply, replies to this message are not monitored.
                        '''
            ]])

        // Template notification used for successful job's task execution
        notificationTemplateService.create(
                failOnError: true,
                name: schedulerJobService.NOTIFICATION_TEMPLATE_SUCCESS,
                availableParams: [
                    'fullname',
                    'schedule',
                    'job',
                    'task'
                ],
                translations: [[
                    language: 'en',
                    subject: 'Task "${task}" of job "${job}" in schedule "${schedule}" completed successfully.',
                    body: '''
Dear ${fullname},

the task "${task}" has completed successfully.

No further action is required,
it is safe to delete this notification.

Please do not reply, replies to this message are not monitored.
                        '''
                ]])

        // Template notification used for job's task errors
        notificationTemplateService.create(
                failOnError: true,
                name: schedulerJobService.NOTIFICATION_TEMPLATE_ERROR,
                availableParams: [
                    'fullname',
                    'schedule',
                    'job',
                    'task',
                    'exitCode'
                ],
                translations: [[
                    language: 'en',
                    subject: 'Task "${task}" of job "${job}" in schedule "${schedule}" terminated with exit code "${exitCode}".',
                    body: '''
Dear ${fullname},

the task "${task}" terminated with exit code "${exitCode}".

schedule: ${schedule}
job: ${job}
task: ${task}
exitCode: ${exitCode}

Manual actions may be required before to successfully execute the job.

Please do not reply, replies to this message are not monitored.
                        '''
                ]])

        // Runs after the role, log directory and notification templates have been set up.
        schedulerScheduleService.installGrailsJobsAsTasks()
    }

    void init() {
        // The format is a single-quoted string, so its ${...} expressions reach
        // registerPrettyPrinter unevaluated, with it as the object to display.
        applicationService.registerPrettyPrinter(TSchedulerTask, '${it.name} (${it.type})')
        // Non-deletable schedules are tagged as system: a schedule named 'Backup' with deletable
        // false shows as 'Backup (system)', and a deletable one shows as just 'Backup'.
        applicationService.registerPrettyPrinter(TSchedulerSchedule, '${it.name}${it.deletable ? "" : " (system)"}')
    }

    void registerFeatures() {
        // Top-level entry; the four entries below attach to it through parent 'scheduler'.
        applicationService.registerFeature(
                controller: 'scheduler',
                authorities: ['ROLE_SCHEDULER'])

        // Task, schedule and job-execution screens share the ROLE_SCHEDULER authority created in
        // install.
        applicationService.registerFeature(
                parent: 'scheduler',
                controller: 'schedulerTask',
                icon: 'fa-server',
                authorities: ['ROLE_SCHEDULER'])
        applicationService.registerFeature(
                parent: 'scheduler',
                controller: 'schedulerSchedule',
                icon: 'fa-clock',
                authorities: ['ROLE_SCHEDULER'])
        applicationService.registerFeature(
                parent: 'scheduler',
                controller: 'schedulerJobExecution',
                icon: 'fa-rocket',
                authorities: ['ROLE_SCHEDULER'])

        // Unlike its siblings, the trigger screen requires ROLE_SUPERADMIN rather than
        // ROLE_SCHEDULER.
        applicationService.registerFeature(
                parent: 'scheduler',
                controller: 'schedulerTrigger',
                icon: 'fa-bolt',
                authorities: ['ROLE_SUPERADMIN'])
    }

    void refreshTriggers() {
        // Clearing every trigger first means that triggers left by schedules that were since
        // deleted or changed do not survive the rebuild.
        schedulerScheduleService.unscheduleAllTriggers()

        // listAll takes no tenant argument, so each pass relies on the tenant context that
        // eachTenant sets up to return only that tenant's schedules.
        tenantService.eachTenant { String tenantId ->
            List<TSchedulerSchedule> schedules = schedulerScheduleService.listAll()

            for (schedule in schedules) {
                // Each schedule's triggers are recreated from its current settings.
                schedulerScheduleService.updateTriggers(schedule)
            }
        }
    }

}
