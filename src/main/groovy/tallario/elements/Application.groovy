/*
 * The start of the Grails application that loads this plugin: boots Grails and GORM, whose
 * plugin manager finds the plugin descriptor and its artefacts.
 */
package tallario.elements

import grails.boot.GrailsApp
import grails.boot.config.GrailsAutoConfiguration

import org.springframework.boot.autoconfigure.EnableAutoConfiguration

@EnableAutoConfiguration
class Application extends GrailsAutoConfiguration {
    static void main(String[] args) {
        GrailsApp.run(Application, args)
    }
}
