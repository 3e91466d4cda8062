/*
 * GORM domain class, scoped per tenant, that stores one run of a scheduler job: when it started
 * and ended, the task settings in use, record counts and exit result.
 */
package tallario.elements.scheduler

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

import java.time.LocalDateTime

/**
 * Hides GORM and Groovy internals, plus the tenant id, when Jackson serializes an execution.
 */
@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TSchedulerJobExecution implements MultiTenant<TSchedulerJobExecution> {

	LocalDateTime dateTimeStarted
	LocalDateTime dateTimeEnded

	String scheduleName
	String taskName
	String taskType
	String taskCommand
	String scheduleVariables
	String jobVariables
	JobExecutionStatus status
	Boolean stopOnError
	String successCodes

	BigDecimal recordId
	BigDecimal recordCount
	BigDecimal recordSuccess
	BigDecimal recordError
	String exitCode
	String exitMessage

	static belongsTo = [ job: TSchedulerJob ]

	static constraints = {
		dateTimeEnded(nullable: true)
		taskCommand(nullable: true)
		scheduleVariables(nullable: true)
		jobVariables(nullable: true)
		recordId(nullable: true)
		recordCount(nullable: true)
		recordSuccess(nullable: true)
		recordError(nullable: true)
		exitCode(nullable: true)
		exitMessage(nullable: true, maxSize: 500)
	}

	static transients = ['jobId']

	/**
	 * Counts missing success or error totals as zero, so 7 successes with no error count gives 7.
	 */
	Integer getRecordProcessed() {
		(recordSuccess ?: 0) + (recordError ?: 0)
	}

	/**
	 * Reads the owning job's id through the association and is not persisted as a column.
	 */
	def getJobId() {
		getAssociationId('job')
	}

	/**
	 * Returns the stored Boolean as is, so an unset flag comes back null rather than false.
	 */
	Boolean isStopOnError() {
		return this.stopOnError
	}
}
