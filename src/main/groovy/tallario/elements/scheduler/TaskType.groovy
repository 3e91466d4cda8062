/*
 * How a task runs: EMBEDDED as a Quartz job bean of the application, APPLICATION as an outside
 * command.
 */
package tallario.elements.scheduler

enum TaskType {
	EMBEDDED,
	APPLICATION
}
