/*
 * Spock specification that boots the whole application and drives the scheduler services end to
 * end, mostly as tenant 'tenant1'. The helpers run work inside that tenant, poll for results that
 * Quartz produces on its own threads, and build schedules, tasks and jobs from short argument
 * lists. Notifications are read back from NotificationService's log through a Logback ListAppender
 * that is attached in setup and detached in cleanup. Direct calls to executeJob or executeSchedule
 * are checked straight after they return, while runs started by triggers are awaited with waitFor.
 */
package tallario.elements.scheduler

import tallario.elements.Application
import tallario.elements.core.ApplicationService
import tallario.elements.core.SystemPropertyService
import tallario.elements.exceptions.ArgsException
import tallario.elements.notification.NotificationService
import tallario.elements.notification.NotificationTemplateService
import tallario.elements.notification.TNotificationChannel
import tallario.elements.security.SecurityService

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import grails.gorm.multitenancy.Tenants
import org.quartz.Scheduler
import org.quartz.impl.matchers.GroupMatcher
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import spock.lang.Specification

// GrailsApp, which main runs, lets the Grails beans override Spring Boot's
@SpringBootTest(classes = Application, properties = 'spring.main.allow-bean-definition-overriding=true')
class SchedulerSpec extends Specification {

    @Autowired ApplicationService applicationService
    @Autowired SecurityService securityService
    @Autowired SystemPropertyService systemPropertyService
    @Autowired NotificationTemplateService notificationTemplateService
    @Autowired SchedulerTaskService schedulerTaskService
    @Autowired SchedulerJobService schedulerJobService
    @Autowired SchedulerScheduleService schedulerScheduleService
    @Autowired SchedulerJobExecutionService schedulerJobExecutionService
    /**
     * The Quartz Scheduler bean itself, used to inspect trigger groups without going through the
     * services.
     */
    @Autowired Scheduler quartzScheduler

    /**
     * Spock builds a new spec instance for each feature, so each feature starts with an empty list
     * of captured events.
     */
    ListAppender<ILoggingEvent> notifications = new ListAppender<>()

    def setup() {
        // A Logback appender drops events until it is started.
        notifications.start()
        (LoggerFactory.getLogger(NotificationService) as Logger).addAppender(notifications)
    }

    /**
     * Without detaching, the shared logger would keep an appender from every finished feature.
     */
    def cleanup() {
        (LoggerFactory.getLogger(NotificationService) as Logger).detachAppender(notifications)
    }

    def tenant(Closure work) {
        // Returns the closure's value, so callers can compute results inside the tenant and check
        // them outside it.
        Tenants.withId('tenant1', work)
    }

    /** Polls until the condition holds, for at most 20 seconds. */
    boolean waitFor(Closure condition) {
        // A 20 second deadline; with 100 ms pauses that allows roughly 200 polls.
        long end = System.currentTimeMillis() + 20000
        // Groovy truth decides, so a non-null object or a non-empty list counts as done.
        while (!tenant(condition)) {
            // Returning false makes the then-block fail instead of hanging the build.
            if (System.currentTimeMillis() > end) return false
            sleep 100
        }
        return true
    }

    List<String> notified() {
        // Keeps only lines that start with 'Notification' and skips any other messages
        // NotificationService logs.
        notifications.list*.formattedMessage.findAll { it.startsWith('Notification') }
    }

    /** A schedule with one APPLICATION job per [command, sequence, stopOnError], returning its id. */
    Long scheduleWith(String name, Map scheduleArgs, List<List> jobs) {
        tenant {
            // Map addition lets scheduleArgs win, so a caller can pass enabled: false to override
            // the default.
            TSchedulerSchedule schedule = schedulerScheduleService.create([name: name, enabled: true, failOnError: true] + scheduleArgs)
            // Task names get the job's index, e.g. 'Nightly-0', 'Nightly-1'.
            jobs.eachWithIndex { List job, int i ->
                TSchedulerTask task = schedulerTaskService.create(type: TaskType.APPLICATION, name: "$name-$i", command: job[0], failOnError: true)
                // job[1] is the sequence and job[2] the stopOnError flag; jobs that share a
                // sequence form one group.
                schedulerScheduleService.addJob(schedule: schedule, task: task, sequence: job[1], successCodes: '0', stopOnError: job[2], failOnError: true)
            }
            schedule.id
        }
    }

    Long applicationJob(String name, String command, Map jobArgs = [:]) {
        tenant {
            TSchedulerSchedule schedule = schedulerScheduleService.create(name: name, variables: 'who=schedule', failOnError: true)
            TSchedulerTask task = schedulerTaskService.create(type: TaskType.APPLICATION, name: name, command: command, failOnError: true)
            // jobArgs are added last, so they can override enabled, successCodes or variables.
            schedulerJobService.create([schedule: schedule, task: task, sequence: 0, successCodes: '0', failOnError: true] + jobArgs).id
        }
    }

    void "start-up installs every tenant and initialises the application"() {
        expect:
        ['tenant1', 'tenant2'].every { String tenantId ->
            Tenants.withId(tenantId) {
                // The log directory has to exist on disk for each tenant, not only be configured.
                File logDir = new File(systemPropertyService.getDirectory('SCHEDULER_LOG_DIR'))
                // Non-deletable schedules are the ones the install step created.
                List<TSchedulerSchedule> system = schedulerScheduleService.listAll(deletable: false)
                'ROLE_SCHEDULER' in securityService.authorities[tenantId] && logDir.directory &&
                        ['SCHEDULE_COMPLETE_SUCCESS', 'SCHEDULE_COMPLETE_ERROR', 'JOB_COMPLETE_SUCCESS', 'JOB_COMPLETE_ERROR']
                                .every { notificationTemplateService.get(it) } &&
                        schedulerTaskService.listAll(deletable: false)*.command == ['tallario.elements.example.ExampleReportJob'] &&
                        system*.name == ['ExampleReport'] && system[0].cron == '0 0 2 * * ?' && system[0].jobs.size() == 1
            }
        }
        // Pretty printers and features are registered once for the application, not per tenant.
        applicationService.prettyPrinters.keySet() == [TSchedulerTask, TSchedulerSchedule] as Set
        applicationService.features.size() == 5
    }

    void "tasks are created, found by their filters, updated and deleted"() {
        when:
        Map found = tenant {
            TSchedulerTask task = schedulerTaskService.create(type: TaskType.APPLICATION, name: 'Cleanup', description: 'Removes old files', command: 'rm -f /tmp/x')
            schedulerTaskService.update(id: task.id, description: 'Removes stale files')
            // The 'deleted' entry calls a closure on the spot, so the delete runs only after the
            // earlier entries have been read.
            [
                    byFind   : schedulerTaskService.list(find: 'stale*files')*.name,
                    byType   : schedulerTaskService.list(type: TaskType.EMBEDDED)*.name,
                    system   : schedulerTaskService.list(type: TaskType.EMBEDDED, deletable: false)*.name,
                    countFind: schedulerTaskService.count(find: 'CLEANUP'),
                    deleted  : { schedulerTaskService.delete(task.id); schedulerTaskService.get(task.id) }()
            ]
        }

        // 'stale*files' matches only the updated description, and 'CLEANUP' finds the name in
        // another case.
        then:
        found == [byFind: ['Cleanup'], byType: [], system: ['ExampleReport'], countFind: 1, deleted: null]
    }

    void "jobs are created, merged with their schedule's variables, found, run now and deleted"() {
        given:
        Long jobId = applicationJob('Greeting', 'echo hello ${who} ${greeting}', [variables: 'who=job\ngreeting=hi'])

        when:
        Map found = tenant {
            // The job is loaded before the update; mergeVariables reads its variables and those of
            // its schedule.
            TSchedulerJob job = schedulerJobService.get(jobId)
            schedulerJobService.update(id: jobId, successCodes: '0;1')
            [
                    merged: schedulerJobService.mergeVariables(job),
                    byFind: schedulerJobService.list(find: 'greet*')*.id,
                    count : schedulerJobService.count(schedule: job.schedule.id)
            ]
        }
        // triggerNow hands the run to Quartz, so its result is polled for below.
        tenant { schedulerJobService.triggerNow(jobId) }

        then:
        found == [merged: [who: 'schedule', greeting: 'hi'], byFind: [jobId], count: 1]
        waitFor { schedulerJobExecutionService.list(find: 'Greeting').find { it.job.id == jobId && it.status == JobExecutionStatus.SUCCESS } }
        // The command was single-quoted, so Groovy left ${who} and ${greeting} for the service to
        // fill; output lines end in CRLF.
        tenant { schedulerJobExecutionService.getExecutionLog(schedulerJobExecutionService.list(find: 'Greeting')[0].id) } == 'hello schedule hi\r\n'

        when:
        tenant { schedulerJobService.delete(jobId) }

        then:
        tenant { schedulerJobService.get(jobId) } == null
    }

    void "schedules keep cron triggers while enabled and a fired trigger runs them"() {
        given:
        java.time.LocalDateTime soon = java.time.LocalDateTime.now().plusSeconds(3)
        // Quartz fields are second, minute, hour, day, month, '?' for weekday, and year, so the
        // trigger fires once, about 3 seconds from now.
        String once = "$soon.second $soon.minute $soon.hour $soon.dayOfMonth $soon.monthValue ? $soon.year"
        Long scheduleId = scheduleWith('Once', [cron: once, enabled: false], [['echo tick', 0, false]])

        // Trigger names have the form 'tenantId-scheduleId-n'; a disabled schedule must have none.
        expect:
        tenant { schedulerScheduleService.listAllTriggers() }.every { !it.key.name.startsWith("tenant1-$scheduleId-") }

        when:
        tenant { schedulerScheduleService.update(id: scheduleId, enabled: true) }

        // Enabling the schedule registers its first trigger, suffix 1.
        then:
        tenant { schedulerScheduleService.listAllTriggers()*.key*.name }.contains("tenant1-$scheduleId-1".toString())
        waitFor { schedulerJobExecutionService.count(find: 'Once', status: JobExecutionStatus.SUCCESS) > 0 }

        when:
        tenant { schedulerScheduleService.delete(scheduleId) }

        then:
        tenant { schedulerScheduleService.get(scheduleId) } == null
        // Deleting the schedule must also remove its triggers.
        tenant { schedulerScheduleService.listAllTriggers() }.every { !it.key.name.startsWith("tenant1-$scheduleId-") }

        when: 'a schedule is updated while one whose id starts with its id, such as 7 and 70, has a trigger'
        List<Long> ids = Tenants.withId('tenant2') {
            Long first = schedulerScheduleService.create(name: 'First', failOnError: true).id
            Long later = first
            // Creates schedules until one has an id that starts with the first id's digits, e.g. 7
            // and 70, which may mean many rows.
            while (!"$later".startsWith("$first") || later == first)
                later = schedulerScheduleService.create(name: 'Later', failOnError: true).id
            // The longer id is scheduled first, so the update of the shorter one comes after its
            // trigger exists.
            schedulerScheduleService.update(id: later, cron: '0 0 3 * * ?', enabled: true)
            schedulerScheduleService.update(id: first, cron: '0 0 4 * * ?', enabled: true)
            [first, later]
        }

        // Both triggers must still be there.
        then:
        schedulerScheduleService.listAllTriggers()*.key*.name.containsAll(ids.collect { "tenant2-$it-1".toString() })
    }

    void "cron helpers give next times and descriptions, and an invalid expression is only logged"() {
        when:
        Map result = tenant {
            // An invalid expression must not throw or leave a trigger named 'broken'.
            schedulerScheduleService.scheduleCronTrigger('broken', 'not a cron', [:])
            [
                    next   : schedulerScheduleService.nextScheduleFireDateTimes('0 0 2 * * ?; nonsense'),
                    human  : schedulerScheduleService.cronExpressionToHuman('0 0 2 * * ?', Locale.ENGLISH),
                    broken : schedulerScheduleService.listAllTriggers()*.key*.name.contains('broken')
            ]
        }

        // One date per ';'-separated expression: the next 02:00 for the valid one.
        then:
        result.next.size() == 2 && result.next[0].hour == 2 && result.next[0].minute == 0
        // The unparsable expression gives LocalDateTime.MIN rather than an exception.
        result.next[1] == java.time.LocalDateTime.MIN
        result.human.contains('2')
        !result.broken

        when:
        tenant {
            schedulerScheduleService.scheduleCronTrigger('kept', '0 0 3 * * ?', [scheduleId: 0, tenantId: 'tenant1'])
            // Removes the trigger by name from TALLARIO_TRIGGERS, the group scheduleCronTrigger is
            // expected to use.
            schedulerScheduleService.unscheduleTrigger('kept', 'TALLARIO_TRIGGERS')
        }
        int left = tenant { schedulerScheduleService.listAllTriggers() }.count { it.key.name == 'kept' }
        tenant { schedulerScheduleService.unscheduleAllTriggers() }

        then:
        left == 0
        // GRAILS_TRIGGERS is where the Quartz plugin puts the job classes' own cron triggers, so
        // unscheduleAllTriggers has to clear it as well.
        ['GRAILS_TRIGGERS', 'TALLARIO_TRIGGERS'].every { quartzScheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals(it)).empty }
    }

    void "a schedule runs its groups in order, a parallel group completely, and notifies success"() {
        given:
        String marker = File.createTempFile('parallel', '.txt').absolutePath
        TNotificationChannel channel = tenant { new TNotificationChannel(name: 'operators').save(flush: true, failOnError: true) }
        Long scheduleId = scheduleWith('Nightly', [onSuccess: channel], [
                ["sleep 1; echo a >> $marker", 0, false],
                ["sleep 1; echo b >> $marker", 0, false],
                ["test `wc -l < $marker` -eq 2", 1, true]])

        when:
        tenant { schedulerScheduleService.triggerNow(scheduleId) }

        // The sequence-1 job's test command succeeds only when the file has 2 lines, i.e. after
        // both parallel jobs have finished.
        then:
        waitFor { schedulerJobExecutionService.list(find: 'Nightly', status: JobExecutionStatus.SUCCESS).size() == 3 }
        // The notification can come after the executions are recorded, so it is awaited
        // separately.
        waitFor { notified() }
        notified() == ["Notification to channel 'operators' for user 'scheduler': Schedule \"Nightly\" completed successfully"]
        // A finished schedule records when it last ran.
        tenant { schedulerScheduleService.get(scheduleId).dateTimeLastExecution } != null
    }

    void "a failing job with stopOnError stops the schedule and notifies the error"() {
        given:
        TNotificationChannel channel = tenant { new TNotificationChannel(name: 'on-call').save(flush: true, failOnError: true) }
        // 'exit 4' is not a success code and has stopOnError, so the sequence-1 job must never
        // start.
        Long scheduleId = scheduleWith('Broken', [onError: channel], [['exit 4', 0, true], ['echo never', 1, false]])

        // A null context runs the schedule on the test thread, without Quartz.
        when:
        tenant { schedulerJobExecutionService.executeSchedule(scheduleId, null) }

        // Exactly one execution, the failed one, holding its exit code as a string.
        then:
        tenant { schedulerJobExecutionService.list(find: 'Broken')*.exitCode } == ['4']
        notified() == ["Notification to channel 'on-call' for user 'scheduler': ERROR executing schedule \"Broken\""]
    }

    void "an embedded job runs the named job bean with the merged variables"() {
        given:
        Long jobId = tenant {
            TSchedulerSchedule schedule = schedulerScheduleService.create(name: 'Reports', variables: 'reportName=weekly', failOnError: true)
            TSchedulerTask task = schedulerTaskService.create(type: TaskType.EMBEDDED, name: 'Report', command: 'tallario.elements.example.ExampleReportJob', failOnError: true)
            // For EMBEDDED tasks the command is the job bean's name, which is its full class name.
            schedulerJobService.create(schedule: schedule, task: task, sequence: 0, successCodes: '0', failOnError: true).id
        }

        when:
        tenant { schedulerJobService.triggerNow(jobId) }

        then:
        waitFor { schedulerJobExecutionService.list(find: 'Report', status: JobExecutionStatus.SUCCESS).find { it.job.id == jobId }?.exitCode == '0' }
    }

    void "an application job records its output, progress, exit code and status"() {
        given:
        Long jobId = applicationJob(name, command, [successCodes: '0;3'])

        when:
        String exitCode = tenant { schedulerJobExecutionService.executeJob(jobId, null) }
        TSchedulerJobExecution execution = tenant { schedulerJobExecutionService.list(find: name)[0] }

        then:
        exitCode == code
        execution.status == status
        execution.recordCount == recordCount
        // The 'Failing' row shows that stderr is captured in the same log as stdout.
        tenant { schedulerJobExecutionService.getExecutionLog(execution.id) } == log

        where:
        name       | command                                                                  || code | status                       | recordCount | log
        'Progress' | 'echo \'PROGRESS{"id":7,"count":10,"success":9,"error":1}\'; exit 3' || '3'  | JobExecutionStatus.SUCCESS | 10          | 'PROGRESS{"id":7,"count":10,"success":9,"error":1}\r\n'
        'Failing'  | 'echo failed >&2; exit 2'                                                || '2'  | JobExecutionStatus.ERROR   | null        | 'failed\r\n'
    }

    void "a job missing a command variable is refused, recorded as an error and stops its schedule"() {
        given:
        Long scheduleId = scheduleWith('Needs days', [:], [['echo ${days}', 0, true], ['echo never', 1, false]])

        when:
        tenant { schedulerJobExecutionService.executeSchedule(scheduleId, null) }
        List<TSchedulerJobExecution> executions = tenant { schedulerJobExecutionService.list(find: 'Needs days') }

        then:
        executions.size() == 1
        executions[0].status == JobExecutionStatus.ERROR
        // No exit code, because the command was never run.
        executions[0].exitCode == null
        executions[0].exitMessage.contains('[days] have not been configured')
        // The log holds the stack trace, which names the exception class.
        tenant { schedulerJobExecutionService.getExecutionLog(executions[0].id) }.contains(ArgsException.name)
    }

    void "a disabled job is not run"() {
        given:
        Long jobId = applicationJob('Disabled', 'echo no', [enabled: false])

        expect:
        tenant { schedulerJobExecutionService.executeJob(jobId, null) } == ''
        tenant { schedulerJobExecutionService.count(find: 'Disabled') } == 0
    }

    void "execution records are listed by their filters and deleted"() {
        given:
        Long jobId = applicationJob('Audit', 'echo audit')
        tenant { schedulerJobExecutionService.executeJob(jobId, null) }

        when:
        Map found = tenant {
            // 'aud*' uses the same wildcard search as the other list filters.
            TSchedulerJobExecution execution = schedulerJobExecutionService.listAll(find: 'aud*')[0]
            Map result = [
                    scheduleFilter: schedulerJobExecutionService.count(schedule: execution.job.schedule.id),
                    errorFilter   : schedulerJobExecutionService.count(find: 'Audit', status: JobExecutionStatus.ERROR),
                    today         : schedulerJobExecutionService.count(find: 'Audit', dateFrom: java.time.LocalDate.now(), dateTo: java.time.LocalDate.now()),
                    tomorrow      : schedulerJobExecutionService.count(find: 'Audit', dateFrom: java.time.LocalDate.now().plusDays(1)),
            ]
            schedulerJobExecutionService.delete(execution.id)
            // Read after the delete in the same tenant block.
            result + [deleted: schedulerJobExecutionService.get(execution.id) == null]
        }

        then:
        found == [scheduleFilter: 1, errorFilter: 0, today: 1, tomorrow: 0, deleted: true]
    }
}
