/*
 * GORM entity holding one tenant-scoped scheduler task, serialized to JSON without persistence
 * metadata.
 */
package tallario.elements.scheduler

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.MultiTenant
import grails.gorm.annotation.Entity

@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class TSchedulerTask implements MultiTenant<TSchedulerTask> {
	TaskType	type
	String		name
	String		description
	Boolean 	deletable
	String 		command

	/**
	 * Description and command may be null; command is capped at 5000 characters.
	 */
	static constraints = {
		description nullable: true
		command nullable: true, maxSize: 5000
	}
	static transients = []

	String toString() {
		// A null id, before saving, prints as "(unsaved)".
		return "tallario.elements.scheduler.TSchedulerTask : ${id?:'(unsaved)'}"
	}
	
}
