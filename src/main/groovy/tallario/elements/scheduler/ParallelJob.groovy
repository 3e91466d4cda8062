/*
 * What ParallelJobExecution keeps for one job it started: whether it is done and its exit code.
 */
package tallario.elements.scheduler

class ParallelJob {
    Boolean complete = false
    String exitCode
}
