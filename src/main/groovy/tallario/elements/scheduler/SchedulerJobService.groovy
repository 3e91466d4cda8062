package tallario.elements.scheduler

import tallario.commons.utils.StringUtils
import tallario.elements.exceptions.ArgsException

import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant
import grails.gorm.multitenancy.Tenants

@CurrentTenant
class SchedulerJobService {

    static final String NOTIFICATION_TEMPLATE_SUCCESS = 'JOB_COMPLETE_SUCCESS'
    static final String NOTIFICATION_TEMPLATE_ERROR = 'JOB_COMPLETE_ERROR'

    /**
     * @param Map [
     *      id: Serializable,
     *      schedule: Serializable,
     *      find: String,
     *      deletable: Boolean
     * ]
     */
    private DetachedCriteria<TSchedulerJob> buildQuery(Map filters) {
        def query = TSchedulerJob.where {}

        if (filters.id != null)
            query = query.where { id == filters.id }

        if (filters.deletable != null)
            query = query.where { deletable == filters.deletable }

        // Unlike id and deletable, which are checked against null so that false is still applied,
        // schedule uses Groovy truth, so an empty or zero value adds no filter.
        if (filters.schedule)
            query = query.where { schedule { id == filters.schedule } }

        if (filters.find) {
            // Each `*` in the search text becomes the SQL wildcard `%` and the whole term is
            // wrapped in `%`, so "rep*rt" becomes "%rep%rt%". It is matched case-insensitively
            // against the task's name or its description.
            String search = filters.find.replaceAll(/\*/, '%')

            query = query.where {
                task { ilike('name', "%${search}%") } ||
                task { ilike('description', "%${search}%") }
            }
        }

        return query
    }

    TSchedulerJob get(Serializable id) {
        // Eager-joins the related associations so one query loads the job together with its
        // parent, task, executions and success/error targets.
        Map fetch = [parent:'join', task:'join', executions:'join', onSuccess:'join', onError:'join']
        buildQuery(id: id).get(fetch: fetch)
    }

    List<TSchedulerJob> listAll(Map filters=[:], Map params=[:]) {
        // The caller's params map is changed in place, and results default to ascending sequence
        // order.
        if (!params.sort) params.sort = 'sequence'
        if (!params.order) params.order = 'asc'

        // Any fetch setting passed by the caller is replaced by these joins.
        params.fetch = [parent:'join', task:'join', executions:'join', onSuccess:'join', onError:'join']

        def query = buildQuery(filters)
        query.list(params)
    }

    Integer countAll(Map filters=[:]) {
        def query = buildQuery(filters)
        query.count()
    }

    List<TSchedulerJob> list(Map filters=[:], Map params=[:]) {
        // Unless the caller says otherwise, list and count see only deletable jobs, while listAll
        // and countAll include every job.
        if (filters.deletable == null) filters.deletable = true
        listAll(filters, params)
    }

    Integer count(Map filters=[:]) {
        if (filters.deletable == null) filters.deletable = true
        countAll(filters)
    }

    TSchedulerJob create(Map args=[:]) {
        // The defaults are written into the caller's args map, and by default a failed save does
        // not throw, so callers must check the returned object's errors.
        if (args.failOnError == null) args.failOnError = false
        if (args.deletable == null) args.deletable = true
        if (args.enabled == null) args.enabled = true
        if (args.stopOnError == null) args.stopOnError = false
        if (args.logExecution == null) args.logExecution = true

        TSchedulerJob obj = new TSchedulerJob(args)
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }

    TSchedulerJob update(Map args=[:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')
        if (args.failOnError == null) args.failOnError = false

        TSchedulerJob obj = get(id)
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }
    
    void delete(Serializable id) {
        TSchedulerJob obj = get(id)
        obj.delete(flush: true, failOnError: true)
    }

    Map mergeVariables(TSchedulerJob job) {
        Map scheduleVars = StringUtils.parseVariablesString(job.schedule.variables)
        Map jobVars = StringUtils.parseVariablesString(job.variables)
        // In a Groovy map sum the right-hand map wins on equal keys, so schedule variables
        // override job variables with the same name.
        return jobVars + scheduleVars
    }

    /**
     * Executes the job immediately.
     * @param id the ID of the job
     */
    void triggerNow(Serializable id) {
        // Reads the current tenant id now and passes it to JobExecutorJob along with the job id.
        Map params = [jobId: id, tenantId: Tenants.currentId(), triggerNow: true]
        JobExecutorJob.triggerNow(params)
    }

}
