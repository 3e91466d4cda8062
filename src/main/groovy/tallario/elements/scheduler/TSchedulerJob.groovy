/*
 * GORM entity recording one job in a scheduler schedule, tying a task to its run settings,
 * last-run time and optional success and error notification channels. It owns its execution
 * records, and rows are kept per tenant.
 */
package tallario.elements.scheduler

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import tallario.elements.notification.TNotificationChannel
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

import java.time.LocalDateTime

@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TSchedulerJob implements MultiTenant<TSchedulerJob> {

    TSchedulerJob parent
    TSchedulerTask task
    Integer sequence
    String successCodes
    String variables
    Boolean stopOnError
    Boolean logExecution
    Boolean enabled
    Boolean deletable
    LocalDateTime dateTimeLastExecution
    TNotificationChannel onSuccess
    TNotificationChannel onError

    TSchedulerSchedule schedule

    /**
     * Deleting the owning schedule also deletes its jobs.
     */
    static belongsTo = [schedule: TSchedulerSchedule]

    static hasMany = [
        executions: TSchedulerJobExecution
    ]

    /**
     * Only these five properties may be null; every other property is required on validation.
     */
    static constraints = {
        parent nullable: true
        variables nullable: true
        dateTimeLastExecution nullable: true
        onSuccess nullable: true
        onError nullable: true
    }
}
