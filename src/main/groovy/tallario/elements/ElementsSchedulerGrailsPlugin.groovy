/*
 * Grails plugin descriptor for the scheduler module, which turns on Spring scheduling and loads
 * after the elements and notification plugins; its lifecycle hooks are all empty, so it registers
 * no beans or dynamic methods.
 */
package tallario.elements

import grails.plugins.Plugin

import org.springframework.scheduling.annotation.EnableScheduling

@EnableScheduling
class ElementsSchedulerGrailsPlugin extends Plugin {
	static final String NAME = 'elements-scheduler'
	def version = '1.0.0-SNAPSHOT'
	
	/**
	 * Grails loads the named plugins before this one.
	 */
	def loadAfter = ['elements', 'elements-notification']
	/**
	 * Requires Grails 3.3.8 or higher.
	 */
	def grailsVersion = "3.3.8 > *"
	def pluginExcludes = [
		"grails-app/views/error.gsp"
	]

	def title = "Elements Scheduler"
	def author = "Jane Doe, John Roe"
	def authorEmail = "jane.doe@mail.example, john.roe@mail.example"
	def description = 'Elements Scheduler'
	def profiles = ['web']
	def documentation = "https://www.project.example/docs"

	@Override
	Closure doWithSpring() { {->
	} }

	@Override
	void doWithDynamicMethods() {
	}

	@Override
	void doWithApplicationContext() {
	}

	@Override
	void onChange(Map<String, Object> event) {
	}

	@Override
	void onConfigChange(Map<String, Object> event) {
	}

	@Override
	void onShutdown(Map<String, Object> event) {
	}
}
