/*
 * Tracks jobs triggered by id: execute registers an incomplete entry and fires a job carrying this
 * tracker and the current tenant, while done records completion and exit code.
 */
package tallario.elements.scheduler

import grails.gorm.multitenancy.Tenants

class ParallelJobExecution {

    Map<Serializable, ParallelJob> jobs = [:]

    synchronized void execute(Serializable id) {
        // Stored under the string form so lookups in done and getExitCode match.
        jobs.put(id as String, new ParallelJob())

        JobExecutorJob.triggerNow([
                jobId: id,
                tenantId: Tenants.currentId(),
                parallelExecution: this,
        ])
    }

    synchronized void done(Serializable id, String exitCode) {
        String stringId = id as String
        jobs[stringId].complete = true
        jobs[stringId].exitCode = exitCode
    }

    synchronized Boolean allJobsCompleted() {
        for (job in jobs) {
            if (!job.value.complete)
                return false
        }
        return true
    }

    synchronized String getExitCode(Serializable id) {
        String stringId = id as String
        jobs[stringId].exitCode
    }

}
