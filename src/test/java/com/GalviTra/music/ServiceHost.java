/*
 * Gives Robolectric tests working services: start() and runUntil() drain the intents Robolectric
 * recorded and hand each to one cached instance per service class. New binds are answered with
 * AudioCacheService's binder. The live, connected and startId fields last as long as this host, so
 * one host should serve a whole test. The constructor has to run before the app registers
 * receivers or binds, because it clears the shared broadcast manager and takes over binds to the
 * cache service.
 */
package com.GalviTra.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the system's part for the app's services, which Robolectric only records: each intent that
 * the app starts goes to the live instance of its service, created on its first intent; a bind to
 * AudioCacheService connects to that instance's onBind binder; and the main looper is idled while
 * the services work.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName cacheService = new ComponentName(app, AudioCacheService.class);
    /**
     * Keyed by class name and filled only through service(), so an intent and a bind reach the
     * same instance of a class.
     */
    private final Map<String, Service> live = new HashMap<>();
    /**
     * Connections already answered; deliver() sees the bound list on every pass, and this set
     * makes each connection get onServiceConnected only once.
     */
    private final Set<ServiceConnection> connected = new HashSet<>();
    /**
     * Pre-incremented before each onStartCommand and shared by all services here, so the first
     * delivered intent gets 1 and the next gets 2.
     */
    private int startId;

    ServiceHost() {
        // Each test is a new process: no receiver of an earlier test's services is left.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Robolectric would answer the bind itself with no binder; run() answers it instead.
        shadowOf(app).declareComponentUnbindable(cacheService);
    }

    /** The live instance of a service, created as the system creates it on its first intent. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent builds the service and runs its onCreate only on the first request for
        // that class; later requests return the same object.
        return (T) live.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
    }

    /** Records the local broadcasts of the given actions, in the order they are delivered. */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter matches only when every category of the intent is in the filter, so this
        // lets broadcasts that carry the default category be recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The list fills whenever the manager dispatches to this receiver, so callers read it
        // after start() or runUntil() has let that happen.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Starts a service with an intent, as the app would, and delivers it. */
    void start(Intent intent) {
        app.startService(intent);
        deliver();
    }

    /** Delivers what the app starts and binds, idling the main looper, until done holds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // The services may work off the main thread, so the loop polls against a 10-second
        // wall-clock limit.
        long deadline = System.currentTimeMillis() + 10000L;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the services did not get there in time");
            }
            // The short sleep gives background threads time to move between polls.
            Thread.sleep(5L);
        }
    }

    private void deliver() {
        // Each call takes the next recorded intent until none is left, so intents that services
        // start while handling one are delivered in the same pass.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            try {
                // The target class comes from the intent's component, so only intents with an
                // explicit component can be delivered; flags are always 0.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connected.add(connection)) {
                // Every new connection is given the cache service's binder, whichever component it
                // asked for.
                connection.onServiceConnected(cacheService, service(AudioCacheService.class).onBind(new Intent().setComponent(cacheService)));
            }
        }
    }
}
