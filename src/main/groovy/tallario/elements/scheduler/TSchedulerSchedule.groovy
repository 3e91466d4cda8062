/*
 * Persists a tenant-scoped scheduling entry as a GORM domain class: a cron expression, name,
 * variables text, enabled and deletable flags, and the time it last ran. Each entry owns a
 * collection of TSchedulerJob records and may point to notification channels used on success or on
 * error.
 */
package tallario.elements.scheduler

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import tallario.elements.notification.TNotificationChannel
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity
import java.time.LocalDateTime

/**
 * Jackson skips these persistence and metaclass properties, so JSON output carries only schedule
 * data.
 */
@Entity
@JsonIgnoreProperties(
    [
        'dirtyPropertyNames', 'errors', 'dirty', 'attached',
        'version', 'properties', 'metaClass', 'tenantId', 'dbo'
    ]
)
class TSchedulerSchedule implements MultiTenant<TSchedulerSchedule> {
    static hasMany = [
        jobs: TSchedulerJob,
    ]

    String cron
    String name
    String variables
    Boolean enabled
    Boolean deletable

    LocalDateTime dateTimeLastExecution

    TNotificationChannel onSuccess
    TNotificationChannel onError

    static constraints = {
        cron(nullable: true)
        variables(nullable: true)
        dateTimeLastExecution(nullable: true)
        onSuccess(nullable: true)
        onError(nullable: true)
    }

    /**
     * GORM does not map these names to columns.
     */
    static transients = [
        'onSuccessId', 'onErrorId'
    ]

    /**
     * Groovy generates only getX for Boolean wrapper properties, so these add is-style accessors.
     */
    Boolean isEnabled() { enabled }
    Boolean isDeletable() { deletable }

    String toString() {
        // While id is null, before the first save, this prints '(unsaved)'.
        return "tallario.elements.scheduler.TSchedulerSchedule : ${id ?: '(unsaved)'}"
    }
}
