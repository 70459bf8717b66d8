/*
 * Writes a debug log line, under the application's shared tag, for each of the seven activity
 * lifecycle callbacks the platform delivers when this object is registered with the Application.
 * Each line names the callback and the activity's class, so the log shows the order in which
 * activities are created, started, resumed, paused, saved, stopped and destroyed.
 */
package com.garrobex.blend;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleLogger implements Application.ActivityLifecycleCallbacks {

        final BlendApplication app;

        ActivityLifecycleLogger(BlendApplication app) {
            this.app = app;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // getSimpleName drops the package, so two activities with the same class name in
            // different packages log identically.
            Logger.debug(BlendApplication.TAG, "onActivityCreated: " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Logger.debug(BlendApplication.TAG, "onActivityDestroyed: " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Logger.debug(BlendApplication.TAG, "onActivityPaused: " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logger.debug(BlendApplication.TAG, "onActivityResumed: " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Logger.debug(BlendApplication.TAG, "onActivitySaveInstanceState: " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Logger.debug(BlendApplication.TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Logger.debug(BlendApplication.TAG, "onActivityStopped: " + activity.getClass().getSimpleName());
        }
    }
