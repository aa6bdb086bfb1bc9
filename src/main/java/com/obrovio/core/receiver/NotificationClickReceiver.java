package com.obrovio.core.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

/**
 * Brings the app's existing task to the front when a notification is tapped, or starts the launch
 * activity in a new task when none is found.
 */
public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
	public void onReceive(Context context, Intent intent) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int runningTaskId = 0;
						
		// Before API 21 the running tasks of all apps are scanned; from 21 on only this app's own
		// tasks are listed by getAppTasks.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
			for(ActivityManager.RunningTaskInfo task : recentTasks) {
				if(task.topActivity.getPackageName().equals(context.getPackageName()) == true) {
					runningTaskId = task.id;
					break;
				}
			}
			
			// A task id of 0 means no task of this package was found in the scan.
			if(runningTaskId > 0) {
				activityManager.moveTaskToFront(runningTaskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
				return;
			} else {
				PackageManager manager = context.getPackageManager();
				Intent launchIntent = manager.getLaunchIntentForPackage(context.getPackageName());
				// NEW_TASK is required because a receiver context is not an activity.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntent);
			}
		} else {
			List<AppTask> runningTasks = activityManager.getAppTasks();
			if(runningTasks.size() > 0){
				// Only the first of this app's tasks is brought forward; any others stay where
				// they are.
				AppTask task = runningTasks.get(0);
				task.moveToFront();
			} else {
				PackageManager manager = context.getPackageManager();
				Intent launchIntent = manager.getLaunchIntentForPackage(context.getPackageName());
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntent);
			}
		}
	}
}
