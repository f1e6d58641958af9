/*
 * Stateless static forwarders that take a service object and call one framework method on it: a
 * color lookup, the application context, or a job-finished report with a reschedule flag.
 * Arguments pass straight through and each result comes back unchanged, so the calls can be made
 * in any order.
 */
package com.torlano.tatouvu.model;

import android.app.job.JobParameters;
import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.measurement.AppMeasurementJobService;
import com.torlano.tatouvu.tools.FcmListenerService;

/**
 * Static helpers forwarding framework calls on service instances.
 */
public final class ApiModelHelper {

    public static int colorFor(FcmListenerService service, int colorId) {
        return service.getColor(colorId);
    }

    public static Context applicationContextOf(JobInfoSchedulerService jobService) {
        return jobService.getApplicationContext();
    }

    public static void finishJob(JobInfoSchedulerService service, JobParameters jobParameters, boolean wantsReschedule) {
        service.jobFinished(jobParameters, wantsReschedule);
    }

    /**
     * Overload for the measurement job service; which of the two finishJob methods runs is chosen
     * at compile time from the static type of the first argument.
     */
    public static void finishJob(AppMeasurementJobService service, JobParameters jobParameters, boolean wantsReschedule) {
        service.jobFinished(jobParameters, wantsReschedule);
    }
}
