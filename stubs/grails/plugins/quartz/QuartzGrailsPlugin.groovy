/*
 * Stand-in for the Grails Quartz plugin (not served), on the real Quartz. Its 'Job' artefact handler
 * is listed in META-INF/grails.factories; the plugin adds grailsApplication.jobClasses, each job class
 * as a bean named by its full class name, the 'quartzScheduler' bean (RAM store, thread count from
 * quartz.threadPool.threadCount) running those beans, each job as a durable job with its cron
 * triggers in DEFAULT_TRIGGERS_GROUP, and triggerNow(Map), schedule(Trigger) and
 * unschedule(name, group) on every job class.
 */
package grails.plugins.quartz

import grails.plugins.Plugin

import groovy.lang.ExpandoMetaClass

import org.quartz.CronScheduleBuilder
import org.quartz.Job
import org.quartz.JobBuilder
import org.quartz.JobDataMap
import org.quartz.JobExecutionContext
import org.quartz.JobKey
import org.quartz.Scheduler
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.TriggerKey
import org.quartz.impl.StdSchedulerFactory
import org.quartz.spi.JobFactory
import org.quartz.spi.TriggerFiredBundle
import org.springframework.context.ApplicationContext

class QuartzGrailsPlugin extends Plugin {

    def version = '6.2.3'

    @Override
    Closure doWithSpring() { {->
        for (DefaultGrailsJobClass jobClass in grailsApplication.getArtefacts(DefaultGrailsJobClass.JOB)) {
            "${jobClass.fullName}"(jobClass.clazz)
        }
        Properties properties = new Properties()
        properties['org.quartz.scheduler.instanceName'] = 'quartzScheduler'
        properties['org.quartz.scheduler.skipUpdateCheck'] = 'true'
        properties['org.quartz.threadPool.threadCount'] = config.getProperty('quartz.threadPool.threadCount', '10')
        quartzSchedulerFactory(StdSchedulerFactory, properties)
        quartzScheduler(quartzSchedulerFactory: 'getScheduler')
    } }

    @Override
    void doWithApplicationContext() {
        Scheduler scheduler = applicationContext.getBean('quartzScheduler', Scheduler)
        scheduler.jobFactory = new BeanJobFactory(applicationContext: applicationContext)
        ExpandoMetaClass applicationMetaClass = new ExpandoMetaClass(grailsApplication.getClass(), false, true)
        applicationMetaClass.getJobClasses = { -> grailsApplication.getArtefacts(DefaultGrailsJobClass.JOB) as List }
        applicationMetaClass.initialize()
        grailsApplication.metaClass = applicationMetaClass

        for (DefaultGrailsJobClass jobClass in grailsApplication.getArtefacts(DefaultGrailsJobClass.JOB)) {
            JobKey jobKey = JobKey.jobKey(jobClass.fullName, GrailsJobClassConstants.DEFAULT_JOBS_GROUP)
            scheduler.addJob(JobBuilder.newJob(BeanJob).withIdentity(jobKey).storeDurably().build(), true)

            for (trigger in jobClass.triggers) {
                scheduler.scheduleJob(TriggerBuilder.newTrigger()
                        .withIdentity(trigger.key, GrailsJobClassConstants.DEFAULT_TRIGGERS_GROUP)
                        .forJob(jobKey)
                        .withSchedule(CronScheduleBuilder.cronSchedule(trigger.value.triggerAttributes.cronExpression))
                        .build())
            }

            MetaClass jobMetaClass = jobClass.clazz.metaClass
            jobMetaClass.static.triggerNow = { Map params ->
                scheduler.triggerJob(jobKey, new JobDataMap(params))
            }
            jobMetaClass.static.schedule = { Trigger trigger ->
                scheduler.scheduleJob(trigger.triggerBuilder.forJob(jobKey).build())
            }
            jobMetaClass.static.unschedule = { String name, String group ->
                scheduler.unscheduleJob(TriggerKey.triggerKey(name, group))
            }
        }
        scheduler.start()
    }

    @Override
    void onShutdown(Map<String, Object> event) {
        applicationContext.getBean('quartzScheduler', Scheduler).shutdown()
    }
}

/**
 * Gives Quartz, for each job, a Job running the bean named by the job's key.
 */
class BeanJobFactory implements JobFactory {
    ApplicationContext applicationContext

    Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) {
        new BeanJob(bean: applicationContext.getBean(bundle.jobDetail.key.name))
    }
}

class BeanJob implements Job {
    def bean

    void execute(JobExecutionContext context) {
        bean.execute(context)
    }
}
