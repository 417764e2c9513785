/*
 * Test helper that stands in for the Android system under Robolectric. The constructor resets
 * process-wide singletons and registers binders for the app's two bound services. service() keeps
 * one ServiceController per class in running, shared by binding, started intents and direct test
 * access. pump() loops over the main looper, the queues of started and stopped services, and the
 * IntentService worker loopers until all are quiet. A test creates one AppHost per simulated
 * process before building activities, then calls pump() after each action.
 */
package com.brabevik.jhopechickenbecky;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part under Robolectric, and no more: creates the services that the app starts
 * or binds, hands bound clients their binders, delivers started intents to the running instance,
 * and gives MediaPlayer's stand-in media info for every track.
 */
final class AppHost
{
    static final int TRACK_MILLIS = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    /** Every intent delivered to a service, in order. */
    final List<Intent> started = new ArrayList<>();
    /**
     * Holds one controller per service class; an entry is removed when its service stops, so the
     * next use creates a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * One counter shared by all services, so each onStartCommand gets a new start id.
     */
    private int startId;

    AppHost()
    {
        // A new process: no receivers or cache maps left from an earlier one
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        // Gives every data source a duration of TRACK_MILLIS and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowApplication shadowApp = shadowOf(app);
        // Registers a binder for these exact intents; the services are created here, before any
        // client binds.
        bindable(shadowApp, new Intent("com.brabevik.jhopechickenbecky.audio.action.START", null, app, AudioService.class));
        bindable(shadowApp, new Intent("com.brabevik.jhopechickenbecky.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    private void bindable(ShadowApplication shadowApp, Intent intent)
    {
        // onBind runs once, and the same binder is handed to every later bind that matches this
        // intent.
        Service service = service(intent.getComponent().getClassName());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type)
    {
        return (S) service(type.getName());
    }

    private Service service(String className)
    {
        try {
            // asSubclass throws ClassCastException if the component names a class that is not a
            // Service.
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(type);
            if (controller == null) {
                // create() runs onCreate once; later calls get the same instance until it stops.
                controller = Robolectric.buildService(type).create();
                running.put(type, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, the started intents and the IntentServices' worker threads until
     * nothing is left to do.
     */
    void pump()
    {
        // The 200-round cap means a service that keeps restarting itself fails the test instead of
        // hanging it.
        for (int round = 0; round < 200; round++) {
            // Main-thread work runs first, since it may start or stop services.
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Stops are handled only when no start is queued, so starts are always delivered
                // first.
                intent = shadowOf(app).getNextStoppedService();
                if (intent == null) {
                    // The loop ends only when no service was destroyed this round and the main
                    // looper is idle; a destroy may post more work, so the loop goes round again.
                    if (!idleWorkers() && shadowOf(Looper.getMainLooper()).isIdle()) {
                        return;
                    }
                    continue;
                }
                // A service stopped from app code is destroyed here, so a later start creates a
                // new instance.
                stop(intent.getComponent());
                continue;
            }
            Service service = service(intent.getComponent().getClassName());
            started.add(intent);
            // Flags 0 marks an ordinary delivery, not a redelivery.
            service.onStartCommand(intent, 0, ++startId);
            // IntentServices handle the intent right away, so their results are posted before the
            // next round.
            idleWorkers();
        }
        throw new IllegalStateException("the app did not settle");
    }

    /**
     * Waits for each IntentService's worker looper to finish what it runs and holds; destroys the
     * services that stopped themselves, and tells whether there were any.
     */
    private boolean idleWorkers()
    {
        boolean destroyed = false;
        // Iterates over a copy, because destroying a service removes it from running during the
        // loop.
        for (ServiceController<? extends Service> controller : running.values().toArray(new ServiceController[0])) {
            Service service = controller.get();
            if (service instanceof IntentService) {
                shadowOf(workerLooper((IntentService) service)).idle();
            }
            // stopSelf alone leaves the service created; destroy runs onDestroy, and removing the
            // entry lets the next use recreate it.
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(service.getClass());
                controller.destroy();
                destroyed = true;
            }
        }
        return destroyed;
    }

    private void stop(ComponentName component)
    {
        // Stopping a service that is not running does nothing.
        ServiceController<? extends Service> controller = running.remove(forName(component.getClassName()));
        if (controller != null) {
            controller.destroy();
        }
    }

    private static Class<?> forName(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(Class<?> type, String name)
    {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // For a static field the instance argument is null, and null is the value written.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads IntentService's private worker looper by reflection; the field is null until onCreate
     * has run.
     */
    static Looper workerLooper(IntentService service)
    {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The activity's own managed dialogs, as on a device, where ShadowActivity keeps them apart:
     * removeDialog() dismisses, and they are saved and restored with the activity's state.
     * robolectric.properties installs it for every test.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) { return reflector(Real.class, realActivity).showDialog(id, args); }

        @Override
        @Implementation
        protected void dismissDialog(int id) { reflector(Real.class, realActivity).dismissDialog(id); }

        @Override
        @Implementation
        protected void removeDialog(int id) { reflector(Real.class, realActivity).removeDialog(id); }

        @ForType(Activity.class)
        interface Real
        {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);
        }
    }
}
