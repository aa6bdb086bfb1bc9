/*
 * Runs a one-off background job that asks SystemTimeManager to fetch and store the system UTC
 * date, logging the request and its result. The companion run() enqueues it as unique work named
 * "SystemTimeUpdate". The job waits 15 seconds and runs only on a connected network. Inside
 * doWork, the shared Global._Credentials is loaded from the database manager when missing, before
 * the fetch. Any exception is logged and becomes a retry under linear backoff.
 */
package com.obrovio.core.worker

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.obrovio.core.globals.Global
import com.obrovio.core.managers.AMPLogManager
import com.obrovio.core.managers.SystemTimeManager
import com.obrovio.data.services.token.Credentials

import java.util.concurrent.TimeUnit

class SystemTimeUpdateWorker(val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        return try {
            AMPLogManager.info("fetchAndStoreSystemUtcDate - Petición")

            // Fills the shared credentials only when unset, so a value already held by Global is
            // kept; this must happen before the fetch.
            if (Global._Credentials == null) {
                Global._Credentials = getCredentials(context)
            }

            val fetchAndStoreDate = SystemTimeManager.getInstance(context).fetchAndStoreSystemUtcDate()
            AMPLogManager.info("fetchAndStoreSystemUtcDate - $fetchAndStoreDate")

            Result.success()
        } catch (e: Exception) {
            AMPLogManager.warn(Global.getStackTraceLog("fetchAndStoreSystemUtcDate", e))

            // Retry makes WorkManager reschedule with the linear 1-minute backoff from run():
            // about 1, 2, then 3 minutes after successive failures.
            Result.retry()
        }
    }

    private fun getCredentials(context: Context): Credentials {
        return Global.getDatabaseManager(context).credentials
    }

    companion object {
        fun run(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val updateRequest = OneTimeWorkRequestBuilder<SystemTimeUpdateWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setInitialDelay(15, TimeUnit.SECONDS)
                .build()

            // REPLACE cancels any pending or running SystemTimeUpdate request and enqueues this
            // one, so repeated calls restart the 15-second delay instead of stacking jobs.
            WorkManager.getInstance(context)
                .beginUniqueWork("SystemTimeUpdate", ExistingWorkPolicy.REPLACE, updateRequest)
                .enqueue()
        }
    }
}
