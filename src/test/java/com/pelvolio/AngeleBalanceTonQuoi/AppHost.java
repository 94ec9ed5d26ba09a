/*
 * Test helper that stands in for the Android system. The constructor sets the MediaPlayer info and
 * binds AudioService and AudioCacheService in advance; service creates each service once and
 * caches its controller; run and runUntil deliver started-service intents and advance the main
 * looper; close destroys everything that was created. Build it inside a Robolectric test so
 * RuntimeEnvironment has an application, and call close at the end.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric leaves to its caller: it creates the app's services, hands
 * their binders to bindService, delivers the intents given to startService, and registers media
 * for Robolectric's MediaPlayer (every source plays for 3 s after a 50 ms preparation).
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so binding and starting reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Intents compared by filterEquals (action, data, type, component and categories, but not
     * extras); started intents equal to one of these are skipped.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<Intent.FilterComparison>();
    /**
     * Pre-incremented before each onStartCommand, so the first startId is 1.
     */
    private int startId;

    AppHost() {
        // Every data source gets a 3000 ms duration and a 50 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 50));
        // This START intent names AudioService as its component, which is what serviceClass reads.
        bindable(new Intent("com.pelvolio.AngeleBalanceTonQuoi.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate once, the first time the class is asked for.
            service = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, service);
        }
        return (T) service.get();
    }

    /**
     * Destroys the services, as the system does when the app ends, so their worker threads end.
     */
    void close() {
        for (ServiceController<? extends Service> service : services.values()) {
            // The HashMap decides the order, so the destroy order is unspecified.
            service.destroy();
        }
    }

    private void bindable(Intent intent) {
        Class<? extends Service> serviceClass = serviceClass(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
        bindIntents.add(new Intent.FilterComparison(intent));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Needs an explicit component; an intent without one throws NullPointerException here.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delivers the started services' intents and runs the main looper, for the given time of
     * the main looper's clock (each round moves it on by 20 ms).
     */
    void run(long millis) {
        runUntil(() -> false, millis);
    }

    /**
     * As run, until the condition holds; false when the time ran out first.
     */
    boolean runUntil(Callable<Boolean> condition, long millis) {
        // The deadline is wall-clock time: each round idles the looper for 20 ms and then sleeps 5
        // ms, so how many rounds fit depends on how fast they run.
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                Intent intent;
                // Keeps draining until the queue is empty, including intents that services queue
                // while this loop delivers others.
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    // Intents equal to a bound one are dropped without an onStartCommand call.
                    if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
                    }
                }
                // The main looper's clock moves on with the time that passes here
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // Checked after the idle, so the condition sees what this round's intents and
                // messages did; even a condition that already holds costs one 20 ms idle.
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() >= end) {
                    return false;
                }
                // A short wall-clock pause that gives the services' worker threads time before the
                // next round.
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // Wraps the condition's exceptions and InterruptedException as unchecked, so tests
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
