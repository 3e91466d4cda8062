/*
 * Example of a Grails job of the host application (stand-in for the jobs it brings): installed by
 * the scheduler as a non-deletable task and schedule, and run by EMBEDDED tasks naming it.
 */
package tallario.elements.example

import groovy.util.logging.Slf4j

import org.quartz.JobExecutionContext

@Slf4j
class ExampleReportJob {

    def description = 'Writes the example report'

    static triggers = {
        cron name: 'exampleReportTrigger', cronExpression: '0 0 2 * * ?'
    }

    def execute(JobExecutionContext context) {
        String reportName = context.mergedJobDataMap.get('reportName') ?: 'daily'
        log.info("Example report '$reportName' written")
        context.result = 0
    }
}
