/*
 * Stand-in for the service and BootStrap parts of Grails' own plugins (grails-plugin-services and
 * grails-plugin-core are not served): each Service artefact becomes a bean named by its property
 * name, each 'Bootstrap' artefact a bean, both with properties filled by name, and every BootStrap's
 * init closure runs once the application has started.
 */
package org.grails.plugins.services

import grails.plugins.Plugin

class ServicesGrailsPlugin extends Plugin {

    def version = '6.2.3'

    @Override
    Closure doWithSpring() { {->
        for (serviceClass in grailsApplication.getArtefacts('Service')) {
            "${serviceClass.propertyName}"(serviceClass.clazz) { bean -> bean.autowire = 'byName' }
        }
        for (bootstrapClass in grailsApplication.getArtefacts('Bootstrap')) {
            "${bootstrapClass.fullName}"(bootstrapClass.clazz) { bean -> bean.autowire = 'byName' }
        }
    } }

    @Override
    void onStartup(Map<String, Object> event) {
        for (bootstrapClass in grailsApplication.getArtefacts('Bootstrap')) {
            // There is no servlet context outside a web container.
            applicationContext.getBean(bootstrapClass.fullName).init.call(null)
        }
    }
}
