/*
 * Stand-in for the larger program's tallario.elements.core.Elements (not served): bean lookup in
 * the application context.
 */
package tallario.elements.core

import grails.util.Holders

class Elements {

    static def getBean(String name) {
        Holders.grailsApplication.mainContext.getBean(name)
    }
}
