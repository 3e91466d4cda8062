/*
 * State of one job execution record.
 */
package tallario.elements.scheduler

enum JobExecutionStatus {
	RUNNING,
	SUCCESS,
	ERROR
}
