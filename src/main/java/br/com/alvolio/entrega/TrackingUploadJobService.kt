/*
 * Hands each started job to one background thread, so jobs run one at a time in order, and stops
 * that thread when the service is destroyed.
 */
package br.com.alvolio.entrega

import android.app.job.JobParameters
import android.app.job.JobService
import app.sync.tasks.CallbackDispatchRunnable

import java.util.concurrent.Executors

class TrackingUploadJobService : JobService() {

    private val executor = Executors.newSingleThreadExecutor()

    override fun onStartJob(params: JobParameters): Boolean {
        executor.execute(CallbackDispatchRunnable(this, 21, params))
        return true
    }

    /**
     * Returning true asks the system to reschedule a job that was stopped early.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }
}
