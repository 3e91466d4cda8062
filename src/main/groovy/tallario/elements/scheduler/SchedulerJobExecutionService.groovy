/*
 * Runs a schedule's jobs in sequence groups, runs each job as an embedded Quartz bean or an
 * external command, and keeps per-run execution records. executeSchedule stamps the schedule,
 * walks the groups from getJobExecutionGroup and runs multi-job groups through
 * ParallelJobExecution and single jobs inline through executeJob. It stops early when a
 * stopOnError job returns a code not in its successCodes. executeJob optionally creates a
 * TSchedulerJobExecution row, feeds progress and final status into it through update, and sends
 * job notifications. The remaining methods query, create, update and delete those records and read
 * their log files.
 */
package tallario.elements.scheduler

import tallario.commons.utils.FileUtils
import tallario.commons.utils.LogUtils
import tallario.commons.utils.ProcessUtils
import tallario.commons.utils.StringUtils
import tallario.elements.core.Elements
import tallario.elements.core.SystemPropertyService
import tallario.elements.exceptions.ArgsException
import tallario.elements.notification.NotificationService

import grails.artefact.Artefact
import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant
import grails.gorm.multitenancy.Tenants

import groovy.json.JsonSlurper
import groovy.text.SimpleTemplateEngine
import groovy.text.Template
import groovy.util.logging.Slf4j

import java.time.LocalDateTime
import java.time.LocalTime

import org.quartz.JobExecutionContext
import org.springframework.beans.factory.annotation.Autowired

@CurrentTenant
@Artefact('Service')
@Slf4j
class SchedulerJobExecutionService {
    
    /**
     * Passed as the first argument of every notificationService.notify call made by this service.
     */
    private static final String SCHEDULER_USERNAME = 'scheduler'
    
    @Autowired private NotificationService notificationService
    @Autowired private SystemPropertyService systemPropertyService
    @Autowired private SchedulerScheduleService schedulerScheduleService
    @Autowired private SchedulerJobService schedulerJobService
    
    /**
     * Returns without notifying when the schedule is missing or disabled; otherwise either
     * notifies an error and returns from inside the loop, or falls through to the success
     * notification once every group has run.
     */
    void executeSchedule(Serializable id, JobExecutionContext context) {
        TSchedulerSchedule schedule = schedulerScheduleService.get(id)
        
        if (!schedule) {
            log.error("${Tenants.currentId()}: Schedule with id '$id' not found")
            return
        }
        
        if (!schedule.enabled) {
            log.warn("Schedule '$schedule.name' is disabled.")
            return
        }

        log.info("Executing schedule '$schedule.name'")
        
        // Stamped and saved with failOnError before any job runs, so the time is recorded even
        // when a job later stops the schedule, and a failed save aborts the run.
        schedule.dateTimeLastExecution = LocalDateTime.now()
        schedule.save(flush: true, failOnError: true)
        
        Map jobGroups = schedulerScheduleService.getJobExecutionGroup(id)
        ParallelJobExecution parallelExecution = new ParallelJobExecution()
        
        for (def jobGroup in jobGroups) {
            List<TSchedulerJob> jobList = jobGroup.value
            
            // A group with more than one job is started on the ParallelJobExecution and polled
            // once per second; a single job runs synchronously on this thread with the Quartz
            // context.
            if (jobList.size() > 1) { //parallel jobs
                
                for (def job in jobList)
                    parallelExecution.execute(job.id)

                while(!parallelExecution.allJobsCompleted())
                    sleep 1000

                // Exit codes are checked only after the whole group has finished, so every
                // parallel job completes even if one fails; the first job in list order that must
                // stop triggers the error notification.
                for (def job in jobList) {
                    String exitCode = parallelExecution.getExitCode(job.id)
                    
                    if (mustStopSchedule(schedule, job, exitCode))
                        return
                }
                
            } else {
                TSchedulerJob job = jobList[0]
                
                String exitCode = executeJob(job.id, context)
                
                if (mustStopSchedule(schedule, job, exitCode))
                    return
            }
        }

        //if schedule has not been stopped
        notifyScheduleSuccess(schedule)
    }
    
    /**
     * A code counts as success when indexOf finds it in successCodes; the schedule stops only if
     * the job also has stopOnError, so failing jobs without it let the next group run.
     */
    private Boolean mustStopSchedule(TSchedulerSchedule schedule, TSchedulerJob job, String exitCode) {
        Boolean isError = exitCode == null || job.successCodes.indexOf(exitCode) == -1
        Boolean mustStop = job.stopOnError && isError
        
        if (mustStop)
            notifyScheduleError(schedule, job, exitCode)
        
        return mustStop
    }
    
    /**
     * Sends only the schedule name, and only when an onSuccess target is configured; the log line
     * is written either way.
     */
    private void notifyScheduleSuccess(TSchedulerSchedule schedule) {
        String scheduleName = schedule.name
        log.info("Schedule '$scheduleName' completed successfully.")
        
        if (schedule.onSuccess) {
            Map params = [
                    schedule: scheduleName
            ]
            notificationService.notify(SCHEDULER_USERNAME, schedule.onSuccess.name, schedulerScheduleService.NOTIFICATION_TEMPLATE_SUCCESS, params)
        }
    }
    
    /**
     * Always logs; notifies only when onError is set, with task, exit code, job id and schedule
     * name as template parameters.
     */
    private void notifyScheduleError(TSchedulerSchedule schedule, TSchedulerJob job, String exitCode) {
        String taskName = job.task.name
        String jobId = job.id
        String scheduleName = schedule.name

        log.error("Task '$taskName' of job '$jobId' terminated with exitCode '$exitCode' and " +
                "is configured to stop the schedule. Schedule '$scheduleName' will be stopped.")

        if (schedule.onError) {
            Map params = [
                    task: taskName,
                    exitCode: exitCode,
                    job: jobId,
                    schedule: scheduleName
            ]
            notificationService.notify(SCHEDULER_USERNAME, schedule.onError.name, schedulerScheduleService.NOTIFICATION_TEMPLATE_ERROR, params)
        }
    }

    /**
     * Returns the task's exit code as a string; a disabled job returns an empty string without
     * creating an execution record.
     */
    String executeJob(Serializable id, JobExecutionContext context, ParallelJobExecution parallelExecution=null) {
        TSchedulerJob job = schedulerJobService.get(id)
        TSchedulerSchedule schedule = job.schedule
        TSchedulerTask task = job.task
        String exitCode

        if (!job.enabled) {
            log.info("Job '$job.id' is 'disabled', task '$task.name' will not be executed.")
            return ''
        }

        log.info("Executing job '$job.id', task '$task.name', command: '$task.command'")

        job.dateTimeLastExecution = LocalDateTime.now()
        // Saved without failOnError, unlike the schedule stamp in executeSchedule.
        job.save(flush: true)

        TSchedulerJobExecution jobExecutionLog
        // With logExecution off, jobExecutionLog stays null, so no record is written, application
        // progress is not reported and no final status is stored.
        if (job.logExecution) {
            // Copies names, command, variables and successCodes into the record at start time, and
            // failOnError makes a failed insert throw before the task runs.
            jobExecutionLog =
                    create(
                            job:                job,
                            scheduleName:       schedule.name,
                            taskName:           task.name,
                            taskType:           task.type,
                            taskCommand:        task.command,
                            scheduleVariables:  schedule.variables,
                            jobVariables:       job.variables,
                            status:             JobExecutionStatus.RUNNING,
                            dateTimeStarted:    LocalDateTime.now(),
                            stopOnError:        job.stopOnError,
                            successCodes:       job.successCodes,
                            failOnError:        true,
                    )
        }

        try {
            switch (task.type) {
                // Merged variables are put into the Quartz mergedJobDataMap after removing the two
                // id keys, overriding any existing entries with the same names.
                case TaskType.EMBEDDED:
                    Map params = schedulerJobService.mergeVariables(job)
                    //scheduleId and jobId are not required in the merged map
                    context.mergedJobDataMap.remove('scheduleId')
                    context.mergedJobDataMap.remove('jobId')
                    context.mergedJobDataMap.putAll(params)
                    // The progress closure maps the callback's record id and counters onto the
                    // execution record's recordId, recordCount, recordSuccess and recordError.
                    exitCode = executeEmbeddedQuartzJob(job, jobExecutionLog, context) { jobExecutionId, recordId, count, success, error ->
                        update(id: jobExecutionId, recordId: recordId, recordCount: count, recordSuccess: success, recordError: error)
                    }
                    break
                case TaskType.APPLICATION:
                    exitCode = executeApplication(job, jobExecutionLog) { jobExecutionId, recordId, count, success, error ->
                        update(id: jobExecutionId, recordId: recordId, recordCount: count, recordSuccess: success, recordError: error)
                    }
                    break
            }
        } catch (Exception e) {
            // Any exception from either task type is logged, appended to the execution's log file,
            // and marked ERROR on the record; exitCode keeps whatever value it had.
            String exception = LogUtils.logStackTrace(e)
            log.error(exception)
            String logDir = systemPropertyService.getDirectory('SCHEDULER_LOG_DIR')
            String fileException
            try {
                File logFile = getLogFile(job, jobExecutionLog.id, jobExecutionLog.dateTimeStarted, logDir)
                logFile.append(exception)
            } catch (Exception fe) {
                fileException = "Error creating log in '$logDir': $fe.message"
                log.error(LogUtils.logStackTrace(fe))
            } finally {
                if (jobExecutionLog) {
                    // The file-writing error, when there is one, replaces the exception message;
                    // either is cut to 500 characters.
                    update(
                            id:             jobExecutionLog.id,
                            exitMessage:    StringUtils.truncateIfLonger(
                                                fileException ? fileException : e.message, 500),
                            status:         JobExecutionStatus.ERROR
                    )
                }
            }
        }

        if (jobExecutionLog) {
            JobExecutionStatus status
            // Uses the successCodes snapshot stored on the record, and overwrites any ERROR status
            // set in the catch block when the code is found there.
            if (exitCode != null && jobExecutionLog.successCodes.indexOf(exitCode) != -1) {
                status = JobExecutionStatus.SUCCESS
                notifyJobSuccess(job, exitCode)
            } else {
                status = JobExecutionStatus.ERROR
                notifyJobError(job, exitCode)
            }
            update(id: jobExecutionLog.id, dateTimeEnded: LocalDateTime.now(), exitCode: exitCode, status: status)
        }
        
        // Hands the result to the coordinator that executeSchedule later reads with getExitCode.
        if (parallelExecution) {
            parallelExecution.done(id, exitCode)
        }
        
        return exitCode
    }
    
    /**
     * Always logs; notifies the onSuccess target only when one is set.
     */
    void notifyJobSuccess(TSchedulerJob job, String exitCode) {
        String taskName = job.task.name
        String jobId = job.id
        String scheduleName = job.schedule.name
            log.info("Task '$taskName' of job '$jobId' in schedule '$scheduleName' completed successfully.")

        if (job.onSuccess) {
            Map params = [
                    task: taskName,
                    exitCode: exitCode,
                    job: jobId,
                    schedule: scheduleName
            ]
            notificationService.notify(SCHEDULER_USERNAME, job.onSuccess.name, schedulerJobService.NOTIFICATION_TEMPLATE_SUCCESS, params)
        }
    }
    
    /**
     * Always logs the exit code; notifies the onError target only when one is set.
     */
    void notifyJobError(TSchedulerJob job, String exitCode) {
        String taskName = job.task.name
        String jobId = job.id
        String scheduleName = job.schedule.name
            log.error("Task '$taskName' of job '$jobId' in schedule '$scheduleName' terminated with exitCode '$exitCode'.")

        if (job.onError) {
            Map params = [
                    task: taskName,
                    exitCode: exitCode,
                    job: jobId,
                    schedule: scheduleName
            ]
            notificationService.notify(SCHEDULER_USERNAME, job.onError.name, schedulerJobService.NOTIFICATION_TEMPLATE_ERROR, params)
        }
    }

    /**
     * The task command is a bean name looked up via Elements.getBean and executed synchronously; a
     * null or empty context.result becomes '0', so a result of 3 returns '3'.
     */
    String executeEmbeddedQuartzJob(TSchedulerJob job, TSchedulerJobExecution jobExecution, JobExecutionContext context, Closure progress) {
        String quartzJobClass = job.task.command
        def quartzJob = Elements.getBean(quartzJobClass)
        quartzJob.execute(context)
        return (context.result as String) ?: '0'
    }

    /**
     * Each output line is printed, appended with CRLF to the log file when a log directory and an
     * execution record both exist, and checked for a progress marker.
     */
    String executeApplication(TSchedulerJob job, TSchedulerJobExecution jobExecution, Closure progress) {
        String logDir = systemPropertyService.getDirectory('SCHEDULER_LOG_DIR')
        String taskCommandTemplate = job.task.command
        Map taskParams = schedulerJobService.mergeVariables(job)
        JsonSlurper slurper = new JsonSlurper()
        File logFile
        
        // The log file is created before the process starts, so it exists even when the command
        // writes nothing.
        if (logDir && jobExecution) {
            logFile = getLogFile(job, jobExecution.id, jobExecution.dateTimeStarted, logDir)
        }
        
        String taskCommand = buildCommand(taskCommandTemplate, taskParams)
        Integer exitCode = ProcessUtils.execute(taskCommand) { String line ->
            println(line)
            
            if (logDir && jobExecution) {
                logFile.append(line + '\r\n')
            }
            
            if (isProgressString(line)) {
                String progressString = stripProgressString(line)
                // For a line like 'x PROGRESS{"id":7,"count":100,"success":98,"error":2}' the JSON
                // after the marker is parsed and progress receives 7, 100, 98, 2.
                Map progressRecord = slurper.parseText(progressString)

                if (jobExecution) {
                    progress(jobExecution.id, progressRecord.id, progressRecord.count, progressRecord.success, progressRecord.error)
                } else {
                    return null
                }
                
            } else {
                return null
            }
        }

        // The process's Integer exit code becomes a string, e.g. 0 becomes '0', for comparison
        // with successCodes.
        return exitCode as String
    }
    
    /**
     * Braces are stripped and the template split on whitespace; tokens starting with $ name
     * required variables. For 'run.sh ${dir} $days' with params [dir:'/tmp'], the names are dir
     * and days, and days is reported missing. Values that are false by Groovy truth, such as 0 or
     * '', also count as missing.
     */
    private String buildCommand(String commandTemplate, Map params) {
        List commandParams = commandTemplate.replaceAll('\\{','').replaceAll('\\}','').tokenize().findAll{it.startsWith('$')}
        List missingParams = []
        
        for (def param in commandParams) {
            String paramName = param.drop(1)
            if (!params[paramName]) {
                missingParams.add(paramName)
            }
        }
        
        if (missingParams) {
            throw new ArgsException("Cannot execute. Task requires the following variables ${commandParams} but ${missingParams} have not been configured.")
        }
        
        // Only after validation passes is the template rendered with SimpleTemplateEngine,
        // substituting values from params.
        SimpleTemplateEngine engine = new SimpleTemplateEngine()
        Template tpl = engine.createTemplate(commandTemplate)
        String command = tpl.make(params).toString()
        
        return command
    }
    
    private File getLogFile(TSchedulerJob job, Serializable jobExecId, LocalDateTime dateTimeStarted, String logDir) {
        // The path is plain concatenation, so logDir must end with a separator; getExecutionLog
        // rebuilds the same name to read the file back.
        String logFilename = FileUtils.serializeLogFilename(dateTimeStarted, jobExecId, job.task.name)
        String logPathname = logDir + logFilename
        File logFile = new File(logPathname)
        // createNewFile leaves an existing file untouched, so the exception trace in executeJob
        // appends to the same file the process output went to.
        logFile.createNewFile()
        return logFile
    }
    
    /**
     * The marker may appear anywhere in the line, not only at its start; it counts only when JSON
     * follows it.
     */
    private Boolean isProgressString(String line) {
        return line.contains('PROGRESS') && stripProgressString(line).trim().startsWith('{')
    }
    
    private String stripProgressString(String line) {
        // Groovy's String minus removes the first occurrence, so 'ts PROGRESS {..}' yields '
        // {..}'.
        return line.substring(line.indexOf('PROGRESS')) - 'PROGRESS'
    }

    /**
     * Returns a message text when the record is missing or the file cannot be read, and null when
     * no log directory is configured.
     */
    String getExecutionLog(Serializable jobExecId) {
        TSchedulerJobExecution jobExec = get(jobExecId)
        
        if (!jobExec) {
            return "No execution found for id: '$jobExecId'"
        }
        
        String logDir = systemPropertyService.getDirectory('SCHEDULER_LOG_DIR')
        String taskName = jobExec.job.task.name
        File logFile

        if (logDir) {
            String logFileName = FileUtils.serializeLogFilename(jobExec.dateTimeStarted, jobExec.id, taskName)
            try {
                logFile = new File(logDir+logFileName)
                return logFile.getText('UTF-8')
            } catch (Exception e) {
                return "Error reading file '${logFile.absolutePath}': $e.message"
            }
        }
        
        return null
    }

    /**
     * Each present filter narrows the query further, so all given conditions must hold together.
     */
    private DetachedCriteria<TSchedulerJobExecution> buildQuery(Map filters) {
        def query = TSchedulerJobExecution.where {
            //no conditions, filters are added below
        }
        
        if (filters) {
            if (filters.id != null)
                query = query.where { eq 'id', filters.id }
    
            if (filters.schedule) {
                query = query.where {
                    // Matches executions whose job belongs to the schedule with the given id.
                    job {
                        schedule {
                            eq 'id', filters.schedule
                        }
                    }
                } 
            }
        
            if (filters.status)
                query = query.where { eq 'status', filters.status }
        
            if (filters.dateFrom) {
                // dateFrom and dateTo are dates widened to the start and the end of the day, so
                // equal values select every execution started on that day.
                LocalDateTime dateFrom = LocalDateTime.of(filters.dateFrom, LocalTime.MIN)
                query = query.where { ge 'dateTimeStarted', dateFrom }
            }
        
            if (filters.dateTo) {
                LocalDateTime dateTo = LocalDateTime.of(filters.dateTo, LocalTime.MAX)
                query = query.where { le 'dateTimeStarted', dateTo }
            }

            if (filters.find) {
                String search = filters.find.replaceAll('\\*','%')
                query = query.where {
                    or {
                        ilike('scheduleName', "%${search}%")
                        ilike('taskName', "%${search}%")
                    }
                }
            }
        }
        
        return query
    }
    
    TSchedulerJobExecution get(Serializable id) {
        // The job association is fetched by join so callers can read job fields such as task name.
        Map fetch = [job: 'join']
        return buildQuery(id: id).get(fetch: fetch)
    }

    List<TSchedulerJobExecution> listAll(Map filters=[:], Map params=[:]) {
        // Sorts by id unless told otherwise and sets fetch on the caller's params map.
        if (!params.sort) {
            params.sort = 'id'
        }
        
        params.fetch = [job: 'join']
        buildQuery(filters).list(params)
    }

    Integer countAll(Map filters=[:]) {
        // Uses the same filters as listAll, so counts match listed rows.
        buildQuery(filters).count()
    }

    /**
     * Same as listAll()
     */
    List<TSchedulerJobExecution> list(Map filters=[:], Map params=[:]) {
        listAll(filters, params)
    }
    
    /**
     * Same as countAll()
     */
    Integer count(Map filters=[:]) {
        countAll(filters)
    }

    TSchedulerJobExecution create(Map args=[:]) {
        // Defaults failOnError to false, so a validation failure returns an unsaved object instead
        // of throwing.
        if (args.failOnError == null) {
            args.failOnError = false
        }
        
        if (args.deletable == null) {
            // New records are deletable unless the caller says otherwise.
            args.deletable = true
        }
        
        TSchedulerJobExecution obj = new TSchedulerJobExecution(args)
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }

    TSchedulerJobExecution update(Map args=[:]) {
        // Requires an id; the other entries are bound onto the loaded record through properties,
        // and failOnError defaults to false as in create.
        Serializable id = ArgsException.requireArgument(args, 'id')
        if (args.failOnError == null) {
            args.failOnError = false
        }
        
        TSchedulerJobExecution obj = get(id)
        // Only the keys present in args are bound, so the progress updates from executeJob leave
        // status and times unchanged.
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }
    
    void delete(Serializable id) {
        get(id).delete(flush: true, failOnError: true)
    }
    
}
