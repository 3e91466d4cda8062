/*
 * Keeps cron-based schedule records (TSchedulerSchedule) and their Quartz triggers in step.
 * create, update and delete save the record, then call updateTriggers or unscheduleTriggers. Those
 * methods add one trigger per ';'-separated cron expression to the TALLARIO_TRIGGERS group, named
 * '<tenant>-<scheduleId>-<n>'. Each trigger fires ScheduleExecutorJob with the schedule and tenant
 * ids. installGrailsJobsAsTasks turns each registered Grails job that is not excluded into a
 * non-deletable task, schedule and job link. Cron helpers describe expressions and compute next
 * fire times.
 */
package tallario.elements.scheduler

import com.cronutils.descriptor.CronDescriptor
import com.cronutils.model.Cron
import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinition
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.parser.CronParser

import tallario.commons.utils.DateUtils
import tallario.commons.utils.LogUtils
import tallario.elements.exceptions.ArgsException

import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant
import grails.gorm.multitenancy.Tenants
import grails.plugins.quartz.DefaultGrailsJobClass
import grails.plugins.quartz.GrailsJobClassConstants

import grails.core.GrailsApplication
import groovy.util.logging.Slf4j

import java.time.LocalDateTime

import javax.annotation.PostConstruct

import org.quartz.CronExpression
import org.quartz.CronScheduleBuilder
import org.quartz.CronTrigger
import org.quartz.JobDataMap
import org.quartz.Scheduler
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.TriggerKey
import org.quartz.impl.matchers.GroupMatcher
import org.springframework.beans.factory.annotation.Autowired

@Slf4j
@CurrentTenant
class SchedulerScheduleService {

    /**
     * Quartz group for every trigger this service builds; unscheduleTriggers and listAllTriggers
     * only search this group.
     */
    private static final String TALLARIO_TRIGGERS_GROUP = 'TALLARIO_TRIGGERS'
    private static final String NOTIFICATION_TEMPLATE_SUCCESS = 'SCHEDULE_COMPLETE_SUCCESS'
    private static final String NOTIFICATION_TEMPLATE_ERROR   = 'SCHEDULE_COMPLETE_ERROR'

    /**
     * Names of Grails jobs that installGrailsJobsAsTasks skips; it is created in init, so
     * excludeJob only works after the bean is constructed.
     */
    private List<String> exclusions

    @Autowired GrailsApplication grailsApplication
    @Autowired Scheduler quartzScheduler
    @Autowired SchedulerTaskService schedulerTaskService
    @Autowired SchedulerJobService schedulerJobService

    @PostConstruct
    void init() {
        exclusions = []
    }

    void excludeJob(String jobName) {
        exclusions.add(jobName)
    }

    /**
     * Add Grails Jobs to Scheduler as new TSchedulerSchedule instances and related Tasks (created by the same Job name in Grails).
     * Such Schedules and Tasks are created as not deletable. Excluded jobs are skipped.
     */
    void installGrailsJobsAsTasks() {
        // These names join any added earlier through excludeJob. Repeated calls append duplicates,
        // which leaves the 'in' check below unchanged.
        excludeJob('ScheduleExecutor')
        excludeJob('JobExecutor')
        excludeJob('EmailSender')

        for (job in grailsApplication.jobClasses) {
            if (job.name in exclusions) continue

            // Used only when Grails reports the generic 'Grails Job' description, giving for
            // example 'quartz.job.CleanupJob'.
            String description = "quartz.job.${job.name}"
            TSchedulerTask task = schedulerTaskService.create(
                    type          : TaskType.EMBEDDED,
                    name          : job.name,
                    description   : (job.description == 'Grails Job') ? description : job.description,
                    command       : job.fullName,
                    deletable     : false,
                    failOnError   : true
            )

            // All cron expressions of the job's triggers are stored in one schedule, separated by
            // '; '.
            String cron = getCronExpressionsFromGrailsJob(job)
            // Triggers are not built here; create also leaves 'enabled' false by default, so no
            // Quartz trigger exists until the schedule is enabled and updated.
            TSchedulerSchedule schedule = create(
                    cron          : cron,
                    name          : job.name,
                    deletable     : false,
                    updateTriggers: false,
                    failOnError   : true
            )

            // Sequence 0 puts the task in the first group returned by getJobExecutionGroup.
            addJob(
                    schedule   : schedule,
                    task       : task,
                    sequence   : 0,
                    successCodes: '0',
                    deletable  : false,
                    failOnError: true
            )
            log.info("Added grails job '$job.name' as new schedule")
        }
    }

    String getCronExpressionsFromGrailsJob(DefaultGrailsJobClass job) {
        // Example: triggers with '0 0 * * * ?' and '0 30 2 * * ?' give '0 0 * * * ?; 0 30 2 * *
        // ?', which cronExpressionsToList later splits back. Triggers without a cron expression
        // are left out.
        job.triggers.collect { it.value.triggerAttributes.cronExpression }.findAll().join('; ')
    }

    private DetachedCriteria<TSchedulerSchedule> buildQuery(Map filters) {
        // Starts from an unrestricted criteria. Each where returns a new DetachedCriteria, so
        // every filter must be reassigned to query.
        def query = TSchedulerSchedule.where{ null }

        if (filters.id != null) query = query.where { id == filters.id }
        if (filters.deletable != null) query = query.where { deletable == filters.deletable }

        if (filters.find) {
            // '*' acts as a user wildcard and becomes SQL '%'. The term is also wrapped in '%', so
            // 'night*job' matches '%night%job%' case-insensitively in cron or name.
            String search = filters.find.replaceAll('\\*', '%')
            query = query.where {
                or {
                    ilike('cron', "%${search}%")
                    ilike('name', "%${search}%")
                }
            }
        }

        return query
    }

    TSchedulerSchedule get(Serializable id) {
        // Eagerly join the related associations
        Map fetch = [jobs: 'join', onSuccess: 'join', onError: 'join']
        // Returns null when no schedule has this id; update, delete and getJobExecutionGroup
        // dereference the result directly.
        buildQuery(id: id).get(fetch: fetch)
    }

    /**
     * The fetch entry is written into the caller's params map.
     */
    List<TSchedulerSchedule> listAll(Map filters = [:], Map params = [:]) {
        // Eagerly join the related associations
        params.fetch = [jobs: 'join', onSuccess: 'join', onError: 'join']

        def query = buildQuery(filters)
        query.list(params)
    }

    Integer countAll(Map filters = [:]) {
        def query = buildQuery(filters)
        query.count()
    }

    List<TSchedulerSchedule> list(Map filters = [:], Map params = [:]) {
        // list and count hide non-deletable (system) schedules unless the caller asks otherwise,
        // while listAll and countAll apply no such default. The caller's filters map is modified.
        if (filters.deletable == null) filters.deletable = true
        listAll(filters, params)
    }

    Integer count(Map filters = [:]) {
        if (filters.deletable == null) filters.deletable = true
        countAll(filters)
    }

    TSchedulerSchedule create(Map args = [:]) {
        // Defaults: validation errors are kept on the object instead of thrown, and new schedules
        // start disabled, so updateTriggers schedules nothing for them yet.
        if (args.failOnError == null) args.failOnError = false
        if (args.enabled == null) args.enabled = false
        if (args.deletable == null) args.deletable = true
        if (args.updateTriggers == null) args.updateTriggers = true

        TSchedulerSchedule obj = new TSchedulerSchedule(args)
        obj.save(flush: true, failOnError: args.failOnError)

        // Triggers change only if the save passed validation, so an invalid record never reaches
        // Quartz.
        if (!obj.hasErrors() && args.updateTriggers) {
            updateTriggers(obj)
        }
        return obj
    }

    TSchedulerSchedule update(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')
        if (args.failOnError == null) args.failOnError = false
        if (args.updateTriggers == null) args.updateTriggers = true

        TSchedulerSchedule obj = get(id)
        // Binds every entry of args, including id, onto the loaded record before saving.
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)

        if (!obj.hasErrors() && args.updateTriggers) {
            updateTriggers(obj)
        }
        return obj
    }

    void delete(Serializable id) {
        TSchedulerSchedule obj = get(id)
        // The record is deleted first with failOnError, so a failed delete throws before any
        // trigger is removed.
        obj.delete(flush: true, failOnError: true)
        unscheduleTriggers(obj)
    }

    /**
     * Add a job to a Schedule. The remaining args are passed on to the job service.
     * @param schedule An existing TSchedulerSchedule instance (required)
     * @param task An existing TSchedulerTask instance (required)
     * @param sequence The sequence position of the Job
     */
    void addJob(Map args) {
        // The checked values are written back into args, so the job service receives the same map
        // with schedule and task set.
        args.schedule = (TSchedulerSchedule) ArgsException.requireArgument(args, 'schedule')
        args.task = (TSchedulerTask) ArgsException.requireArgument(args, 'task')

        schedulerJobService.create(args)
    }

    /**
     * Returns jobs grouped by sequence in ascending order. Jobs sharing a sequence share a group,
     * for example sequences 0, 0, 1 give {0: [a, b], 1: [c]}.
     */
    Map<Integer, List<TSchedulerJob>> getJobExecutionGroup(Serializable scheduleId) {
        TSchedulerSchedule schedule = get(scheduleId)
        List jobs = schedule.jobs.sort{ it.sequence }
        return jobs.groupBy { it.sequence }
    }

    void triggerNow(Serializable id) {
        Map params = [
                scheduleId  : id,
                tenantId    : Tenants.currentId(),
        ]
        // Fires the executor once, apart from the cron triggers, passing the tenant so the run
        // uses the caller's tenant.
        ScheduleExecutorJob.triggerNow(params)
    }

    void updateTriggers(TSchedulerSchedule schedule) {
        // Existing triggers are always removed first. A schedule whose cron was cleared or that
        // was disabled therefore ends up with no triggers after the early return.
        unscheduleTriggers(schedule)
        if (schedule && (!schedule.cron || !schedule.enabled)) return

        List<String> cronExpressions = schedule.cron.split(';')
        Integer i = 1
        for (cron in cronExpressions) {
            // Numbering starts at 1. Example: cron 'A;B' on schedule 7 in tenant t1 gives triggers
            // t1-7-1 and t1-7-2.
            String triggerName = buildTriggerName(schedule.id) + "-$i"
            JobDataMap params = [
                    scheduleId  : schedule.id,
                    tenantId    : Tenants.currentId(),
            ]
            // Example: name 'Backup' with variables 'x=1' gives 'Backup [x=1]'; without variables
            // only the name and a trailing space remain.
            String description = "${schedule.name} ${schedule.variables ? '[' + schedule.variables + ']' : ''}"
            // scheduleCronTrigger logs failures instead of throwing, so one bad expression does
            // not stop the remaining ones.
            scheduleCronTrigger(triggerName, cron, params, description)
            i++
        }
    }

    /**
     * Finds and unschedule all triggers related to this Schedule
     * @param schedule The Schedule instance
     */
    void unscheduleTriggers(TSchedulerSchedule schedule) {
        GroupMatcher groupMatcher = GroupMatcher.triggerGroupEquals(TALLARIO_TRIGGERS_GROUP)
        Set<TriggerKey> triggerKeys = quartzScheduler.getTriggerKeys(groupMatcher)

        // Prefix match against names built by updateTriggers, which append '-<n>' to this base;
        // the '-' keeps schedule 7 from matching the triggers of schedule 70.
        String triggerBaseName = buildTriggerName(schedule.id)

        for (trigger in triggerKeys) {
            if (trigger.name.startsWith(triggerBaseName + '-')) {
                unscheduleTrigger(trigger.name, TALLARIO_TRIGGERS_GROUP)
            }
        }
    }

    private String buildTriggerName(Serializable scheduleId) {
        // Including the tenant id keeps equal schedule ids in different tenants from sharing
        // trigger names.
        String currentTenantId = Tenants.currentId()
        "$currentTenantId-$scheduleId"
    }

    /**
     * Return a List of DateTime objects with next execution times.
     * @param cronExpressions One or more CRON expressions separated by ';', e.g. '0 * * ? * * *'
     * @return A List of LocalDateTime instances
     */
    List<LocalDateTime> nextScheduleFireDateTimes(String cronExpressions) {
        List result = []

        List<String> cronList = cronExpressionsToList(cronExpressions)
        for (cron in cronList) {
            CronExpression cronExp = null
            try {
                // An expression that fails to parse adds LocalDateTime.MIN, so the result keeps
                // one entry per input expression in the same order.
                cronExp = new CronExpression(cron)
                Date nextFireDate = cronExp.getNextValidTimeAfter(new Date())
                LocalDateTime nextFireDateTime = DateUtils.toLocalDateTime(nextFireDate)
                result.add(nextFireDateTime)
            }
            catch (Exception e) {
                result.add(LocalDateTime.MIN)
            }
        }

        return result
    }

    /**
     * Return a human readable description of a Cron expression
     * @param cronExpressions One or more CRON expressions separated by ';', e.g. '0 * * ? * * *'
     * @return A description in a localized string
     */
    String cronExpressionToHuman(String cronExpressions, Locale locale) {
        List<String> cronList = cronExpressionsToList(cronExpressions)
        List result = []

        for (cron in cronList) {
            String description = getCronDescription(cron, locale)
            result.add(description)
        }

        // Joined with '; ' to mirror the input form; parse errors appear inline as their messages.
        return result.join('; ')
    }

    private List<String> cronExpressionsToList(String cronExpressions) {
        // Null or empty input gives an empty list, so the callers return an empty list or an empty
        // string.
        if (!cronExpressions) return []
        // Each piece is trimmed, so '0 0 * * * ?; 0 0 12 ? * MON' yields two clean expressions.
        return cronExpressions.split(';')*.trim()
    }

    /**
     * Return a human readable description of a Cron expression
     * @param cronExpression A CRON expression, e.g. '0 * * ? * * *'
     * @return A String with the description, localized
     */
    private String getCronDescription(String cronExpression, Locale locale) {
        if (!cronExpression) return ''

        // Parsed with Quartz cron syntax, the same syntax the triggers use.
        CronDefinition cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ)
        CronParser parser = new CronParser(cronDefinition)
        Cron cron = null
        try {
            cron = parser.parse(cronExpression)
        }
        catch (Exception e) {
            // The parser's error message is returned as the description, so callers never get an
            // exception for bad input.
            return e.message
        }

        CronDescriptor descriptor = CronDescriptor.instance(locale)
        descriptor.describe(cron)
    }

    List<CronTrigger> listAllTriggers() {
        GroupMatcher groupMatcher = GroupMatcher.triggerGroupEquals(TALLARIO_TRIGGERS_GROUP)
        Set<TriggerKey> triggerKeyList = quartzScheduler.getTriggerKeys(groupMatcher)

        List results = []

        for (triggerKey in triggerKeyList) {
            // Each key from the group is resolved to its current Trigger; the list holds whatever
            // Trigger type Quartz returns.
            Trigger t = quartzScheduler.getTrigger(triggerKey)
            results.add(t)
        }

        return results
    }

    /**
     * Unschedule all triggers, using the default group name in Grails, and TALLARIO group name
     */
    void unscheduleAllTriggers() {
        // Also clears the Grails default group, which holds triggers registered for Grails jobs
        // outside this service.
        unscheduleAllTriggersInGroup(GrailsJobClassConstants.DEFAULT_TRIGGERS_GROUP)
        unscheduleAllTriggersInGroup(TALLARIO_TRIGGERS_GROUP)
    }

    /**
     * Unschedule all triggers in a group.
     * If there are no triggers in the group, nothing will happen.
     * @param group The name of the group to be filtered
     */
    private void unscheduleAllTriggersInGroup(String group) {
        GroupMatcher groupMatcher = GroupMatcher.triggerGroupEquals(group)
        Set<TriggerKey> triggerKeys = quartzScheduler.getTriggerKeys(groupMatcher)

        for (trigger in triggerKeys) {
            unscheduleTrigger(trigger.name, group)
        }
    }

    /**
     * Schedule a Job with a given Trigger Name and Cron Expression. Errors will be logged
     * @param triggerName The name of the trigger, an existing trigger with the same name is replaced
     * @param cron A Cron Expression
     * @param params Parameters to be stored in the Trigger
     * @param description Description of the trigger
     */
    void scheduleCronTrigger(String triggerName, String cron, Map params = [:], String description = '') {
        try {
            // Any trigger with the same name is removed first, so scheduling again replaces it
            // instead of clashing with an existing key.
            ScheduleExecutorJob.unschedule(triggerName, TALLARIO_TRIGGERS_GROUP)

            CronTrigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(triggerName, TALLARIO_TRIGGERS_GROUP)
                    .withSchedule(CronScheduleBuilder.cronSchedule(cron))
                    .usingJobData(new JobDataMap(params))
                    .withDescription(description)
                    .build()

            ScheduleExecutorJob.schedule(trigger)
        }
        catch (Exception e) {
            // Failures such as an invalid cron string are only logged; the caller gets no signal.
            log.error(LogUtils.logStackTrace(e))
        }
    }

    /**
     * Unschedule a single trigger from a given group. Errors will be logged
     * @param triggerName The name of the trigger
     * @param group The group name where to find the trigger
     */
    void unscheduleTrigger(String triggerName, String group) {
        try {
            // Errors are logged and swallowed, so loops in unscheduleTriggers and
            // unscheduleAllTriggersInGroup continue past a failing trigger.
            ScheduleExecutorJob.unschedule(triggerName, group)
        }
        catch (Exception e) {
            log.error(LogUtils.logStackTrace(e))
        }
    }
}
