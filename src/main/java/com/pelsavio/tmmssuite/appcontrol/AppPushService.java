package com.pelsavio.tmmssuite.appcontrol;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Runs the app-push tasks (package, upgrade, Knox and shortcut downloads) queued for it, a few at a
 * time; a task tells it with TASK_COMPLETE when it has ended. The service stops when none is left.
 */
public class AppPushService extends Service {
    private static final String TAG = LogTagUtil.getTag(AppPushService.class);
    private static final int MAX_RUNNING = 2;

    public enum Command {
        START,
        TASK_COMPLETE
    }

    private static final LinkedList<AppInstaller> pending = new LinkedList<AppInstaller>();
    private static final Map<Integer, AppInstaller> running = new HashMap<Integer, AppInstaller>();

    public static void start(Context context) {
        Intent intent = new Intent(context, AppPushService.class);
        intent.putExtra("command", Command.START.ordinal());
        context.startService(intent);
    }

    /** Queues the task unless one for the same package is queued or running, and starts the service. */
    public static void queue(Context context, AppInstaller task) {
        synchronized (pending) {
            if (!pending.contains(task) && !running.containsValue(task)) {
                pending.add(task);
            }
        }
        start(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Command command = Command.values()[intent == null ? 0 : intent.getIntExtra("command", 0)];
        synchronized (pending) {
            if (command == Command.TASK_COMPLETE) {
                AppInstaller done = running.remove(intent.getIntExtra("taskId", -1));
                Log.d(TAG, "task complete: " + done);
            }
            while (running.size() < MAX_RUNNING && !pending.isEmpty()) {
                AppInstaller task = pending.poll();
                running.put(task.taskId, task);
                task.start();
            }
            if (running.isEmpty()) {
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
