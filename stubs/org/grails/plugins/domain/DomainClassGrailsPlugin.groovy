/*
 * Stand-in for Grails' domain class plugin (grails-plugin-domain-class is not served): each domain
 * class binds 'new Domain(map)' and 'domain.properties = map' through the data binder of
 * grails-databinding, which sets the entries that name a property and leaves the others.
 */
package org.grails.plugins.domain

import grails.databinding.SimpleDataBinder
import grails.databinding.SimpleMapDataBindingSource
import grails.databinding.converters.ValueConverter
import grails.plugins.Plugin

class DomainClassGrailsPlugin extends Plugin {

    def version = '6.2.3'

    @Override
    void doWithDynamicMethods() {
        SimpleDataBinder binder = new SimpleDataBinder()
        // An enum bound to a String property, such as an execution's taskType, is stored by its name
        binder.registerConverter([canConvert: { it instanceof Enum }, convert: { ((Enum) it).name() },
                                  getTargetType: { String }] as ValueConverter)
        for (domainClass in grailsApplication.getArtefacts('Domain')) {
            Class clazz = domainClass.clazz
            clazz.metaClass.constructor = { Map source ->
                Object obj = clazz.getDeclaredConstructor().newInstance()
                binder.bind(obj, new SimpleMapDataBindingSource(source))
                return obj
            }
            clazz.metaClass.setProperties = { Map source ->
                binder.bind(delegate, new SimpleMapDataBindingSource(source))
            }
        }
    }
}
