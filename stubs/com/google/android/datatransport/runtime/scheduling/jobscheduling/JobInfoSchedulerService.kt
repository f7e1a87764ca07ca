// Stand-in for datatransport's JobInfoSchedulerService; it is an android.app.job.JobService (only jobFinished is used).
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobService

abstract class JobInfoSchedulerService : JobService()
