/*
 * Stand-in for the Grails Quartz plugin's job class (the plugin is not served): a class whose name
 * ends in 'Job' and that has an execute method, with its description and the cron triggers read
 * from its 'static triggers = { cron name: ..., cronExpression: ... }'.
 */
package grails.plugins.quartz

import grails.core.ArtefactHandlerAdapter
import org.codehaus.groovy.runtime.InvokerHelper
import org.grails.core.AbstractGrailsClass

class DefaultGrailsJobClass extends AbstractGrailsClass {

    static final String JOB = 'Job'

    DefaultGrailsJobClass(Class clazz) {
        super(clazz, JOB)
    }

    /**
     * AbstractGrailsClass gives the job's meta class, but Groovy callers read this object's properties.
     */
    @Override
    MetaClass getMetaClass() {
        InvokerHelper.getMetaClass(DefaultGrailsJobClass)
    }

    String getDescription() {
        getPropertyValue('description') ?: 'Grails Job'
    }

    /**
     * Trigger name to [triggerAttributes: [name: ..., cronExpression: ...]].
     */
    Map<String, Map> getTriggers() {
        Map<String, Map> triggers = [:]
        Closure declared = getStaticPropertyValue('triggers', Closure)
        if (declared) {
            Closure reader = (Closure) declared.clone()
            reader.delegate = new Expando(cron: { Map attributes -> triggers[attributes.name] = [triggerAttributes: attributes] })
            reader.resolveStrategy = Closure.DELEGATE_FIRST
            reader.call()
        }
        return triggers
    }
}

class JobArtefactHandler extends ArtefactHandlerAdapter {

    JobArtefactHandler() {
        super(DefaultGrailsJobClass.JOB, DefaultGrailsJobClass, DefaultGrailsJobClass, DefaultGrailsJobClass.JOB)
    }

    @Override
    boolean isArtefactClass(Class clazz) {
        clazz != null && clazz.name.endsWith(DefaultGrailsJobClass.JOB) && clazz.methods.any { it.name == 'execute' }
    }
}
