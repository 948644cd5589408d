package com.garnevia.laguiwanfalsoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the phone's part for the tests and the start example: it delivers the service intents
 * that the app starts to real service instances, registers the binders that the app binds, and
 * gives Robolectric's MediaPlayer a duration for each track.
 */
final class Phone {
    static final int DURATION = 65000;
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /** AsyncTasks started and not yet finished in the background. */
    private static final AtomicInteger tasks = new AtomicInteger();

    final ActivityController<Audio481803> controller;
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    private Phone(Intent launch) {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            POOL.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                binder(AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garnevia.laguiwanfalsoffline.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), binder(AudioCacheService.class));
        controller = Robolectric.buildActivity(Audio481803.class, launch);
    }

    static Phone start() {
        return start(null);
    }

    static Phone start(Intent launch) {
        Phone phone = new Phone(launch);
        phone.controller.setup();
        phone.run();
        return phone;
    }

    Audio481803 activity() {
        return controller.get();
    }

    /** The binder that the real service hands out; AudioService answers every other binding. */
    private android.os.IBinder binder(Class<? extends Service> type) {
        return service(type).onBind(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            ServiceController<T> c = Robolectric.buildService(type);
            service = c.create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Delivers every started service intent and waits for the work it starts, until none is left. */
    void run() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 200; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent, round);
        }
    }

    /** Delivers one started service intent to its service and waits for an IntentService's work. */
    void deliver(Intent intent, int startId) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, startId);
            if (service instanceof IntentService) {
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until it and the AsyncTasks are idle (ten seconds at most). */
    static void idle() {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (tasks.get() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (tasks.get() == 0) {
                    return;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
