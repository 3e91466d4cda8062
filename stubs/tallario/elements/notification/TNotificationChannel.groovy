/*
 * Stand-in for the larger program's notification channel entity (not served), per tenant.
 */
package tallario.elements.notification

import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

@Entity
class TNotificationChannel implements MultiTenant<TNotificationChannel> {
    String name
}
