// Stand-in for kotlinx scheduling Task; an abstract Runnable with submission time and blocking flag.
package app.scheduling

abstract class SchedulerTask(@JvmField var submissionTime: Long, @JvmField var taskContext: Boolean) : Runnable
