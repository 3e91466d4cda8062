/*
 * Quartz job that reads jobId, tenantId and the optional parallelExecution from the merged job
 * data and runs that job through the execution service within the tenant.
 */
package tallario.elements.scheduler

import grails.gorm.multitenancy.Tenants

import org.quartz.JobDataMap
import org.quartz.JobExecutionContext
import org.springframework.beans.factory.annotation.Autowired

class JobExecutorJob {

	@Autowired
	private SchedulerJobExecutionService jobExecutionService

	def description = 'Executes a job'

	def execute(JobExecutionContext context) {
		JobDataMap params = context.getMergedJobDataMap()
		String jobId = params.get('jobId')
		String tenantId = params.get('tenantId')
		ParallelJobExecution parallelExecution = params.get('parallelExecution')

		// Binds the tenant so the job's data access targets it.
		Tenants.withId(tenantId) {
			jobExecutionService.executeJob(jobId, context, parallelExecution)
		}
	}
}
