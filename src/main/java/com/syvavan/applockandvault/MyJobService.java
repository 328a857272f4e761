package com.syvavan.applockandvault;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * On API 26+ background service starts are restricted, so MainService is started from a job:
 * after a break-in is stored and on boot.
 */
public class MyJobService extends JobService {
    private static final int JOB_ID = 1;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Command 9 mails pending break-ins; starting the service also brings back the lock.
        startService(MainService.createCommandIntent(this, 9));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Schedules the one-off job to run at once.
     */
    public static class JobStarter {
        private Context context;

        public JobStarter(Context context) {
            this.context = context.getApplicationContext();
        }

        public void start() {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, MyJobService.class))
                    .setOverrideDeadline(0)
                    .build();
            scheduler.schedule(job);
        }
    }
}
