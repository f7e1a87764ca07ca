/*
 * Hands each scheduled job to CallbackDispatchRunnable on a single background thread, which lasts
 * for the life of the service.
 */
package br.com.alvolio.entrega

import android.app.job.JobParameters
import android.app.job.JobService
import app.sync.tasks.CallbackDispatchRunnable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Job de envio operacional em segundo plano.
class OperationalUploadJobService : JobService() {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onStartJob(params: JobParameters): Boolean {
        // Executa o trabalho fora da thread principal.
        executor.execute(CallbackDispatchRunnable(this, 19, params))
        // Returning true tells the system the job continues after this method returns.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks for the stopped job to be rescheduled.
        return true
    }

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }
}
