/*
 * Quartz job that reads scheduleId and tenantId from the merged job data and runs that schedule
 * through the execution service within the tenant.
 */
package tallario.elements.scheduler

import grails.gorm.multitenancy.Tenants

import org.quartz.JobDataMap
import org.quartz.JobExecutionContext
import org.springframework.beans.factory.annotation.Autowired

class ScheduleExecutorJob {

	@Autowired
	private SchedulerJobExecutionService jobExecutionService
	
	def description = 'Executes a schedule'
	
	def execute(JobExecutionContext context) {
		JobDataMap params = context.getMergedJobDataMap()
		String scheduleId = params.get('scheduleId')
		String tenantId = params.get('tenantId')

		// Binds the tenant so the schedule's data access targets it.
		Tenants.withId(tenantId) {
			jobExecutionService.executeSchedule(scheduleId, context)
		}
	}
}
