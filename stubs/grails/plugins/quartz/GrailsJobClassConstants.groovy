/*
 * Stand-in for the Grails Quartz plugin's constants (the plugin is not served).
 */
package grails.plugins.quartz

class GrailsJobClassConstants {
    static final String DEFAULT_TRIGGERS_GROUP = 'GRAILS_TRIGGERS'
    static final String DEFAULT_JOBS_GROUP = 'GRAILS_JOBS'
}
