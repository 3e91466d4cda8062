/*
 * Provides create, read, update and delete operations on TSchedulerTask records, scoped to the
 * current tenant through GORM multitenancy. Every read goes through buildQuery, which turns a
 * filter map into a DetachedCriteria. The list and count methods default to deletable tasks, while
 * listAll and countAll apply only the filters given. Writes flush immediately.
 */
package tallario.elements.scheduler

import tallario.elements.exceptions.ArgsException

import grails.gorm.DetachedCriteria
import grails.gorm.multitenancy.CurrentTenant

@CurrentTenant
class SchedulerTaskService {

    /**
     * Each present filter adds an AND condition. Name and find are skipped when empty, the others
     * only when null, so an empty map matches every task.
     */
    private DetachedCriteria<TSchedulerTask> buildQuery(Map filters) {
        def query = TSchedulerTask.where {}

        if (filters.id != null) {
            query = query.where {
                eq('id', filters.id)
            }
        }

        if (filters.name) {
            query = query.where {
                eq('name', filters.name)
            }
        }

        if (filters.deletable != null) {
            query = query.where {
                eq('deletable', filters.deletable)
            }
        }

        if (filters.type != null) {
            query = query.where {
                eq('type', filters.type)
            }
        }

        if (filters.find) {
            // '*' in the search text is a wildcard
            String search = filters.find.replaceAll('\\*', '%')
            query = query.where {
                or {
                    or {
                        ilike('name', "%${search}%")
                        ilike("description", "%${search}%")
                    }
                    ilike("command", "%${search}%")
                }
            }
        }

        return query
    }

    TSchedulerTask get(Serializable id) {
        Map fetch = [:]
        return buildQuery(id: id).get(fetch: fetch)
    }

    List<TSchedulerTask> listAll(Map filters = [:], Map params = [:]) {
        // This writes the default sort into the caller's map.
        if (!params.sort) {
            params.sort = 'id'
        }

        def query = buildQuery(filters)
        return query.list(params)
    }

    Integer countAll(Map filters = [:]) {
        def query = buildQuery(filters)
        return query.count()
    }

    List<TSchedulerTask> list(Map filters = [:], Map params = [:]) {
        // This mutates the caller's map, hiding non-deletable tasks unless deletable is passed
        // explicitly, for example as false.
        if (filters.deletable == null) {
            filters.deletable = true
        }
        return listAll(filters, params)
    }

    Integer count(Map filters = [:]) {
        if (filters.deletable == null) {
            filters.deletable = true
        }
        return countAll(filters)
    }

    TSchedulerTask create(Map args = [:]) {
        // When failOnError is false, a validation failure returns the unsaved object with its
        // errors instead of throwing.
        if (args.failOnError == null) {
            args.failOnError = false
        }

        if (args.deletable == null) {
            // If not specified it is a user created object,
            // therefore it should be deletable
            args.deletable = true
        }

        TSchedulerTask obj = new TSchedulerTask(args)
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }

    TSchedulerTask update(Map args = [:]) {
        Serializable id = ArgsException.requireArgument(args, 'id')

        if (args.failOnError == null) {
            args.failOnError = false
        }

        TSchedulerTask obj = get(id)
        obj.properties = args
        obj.save(flush: true, failOnError: args.failOnError)
        return obj
    }

    void delete(Serializable id) {
        TSchedulerTask obj = get(id)
        // Deletion always throws on failure, whatever the caller passes.
        obj.delete(flush: true, failOnError: true)
    }
}
