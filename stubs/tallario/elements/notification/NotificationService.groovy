/*
 * Stand-in for the larger program's tallario.elements.notification.NotificationService (not
 * served): fills the tenant's template in English and delivers it to the channel by logging it.
 */
package tallario.elements.notification

import groovy.text.SimpleTemplateEngine
import groovy.util.logging.Slf4j

@Slf4j
class NotificationService {

    NotificationTemplateService notificationTemplateService

    void notify(String user, String channelName, String templateName, Map params) {
        Map translation = notificationTemplateService.get(templateName).translations.find { it.language == 'en' }
        SimpleTemplateEngine engine = new SimpleTemplateEngine()
        Map binding = [fullname: user] + params
        String subject = engine.createTemplate(translation.subject).make(binding)
        String body = engine.createTemplate(translation.body).make(binding)
        log.info("Notification to channel '$channelName' for user '$user': $subject")
        log.info(body)
    }
}
