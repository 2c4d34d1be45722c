package com.galrara.ritmo957cubaton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app around its code: it starts the activity the user picks, hands
 * each started intent to its service (one instance per service, IntentServices on their worker
 * thread), connects bindings to the running service, and runs the main thread until nothing is
 * left to do.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent.FilterComparison> bindings = new ArrayList<>();
    private int startId;

    Host() {
        bindable(AudioService.class, new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, app, AudioService.class), true);
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class), false);
    }

    /** Starts the activity as the launcher does and runs until it is idle. */
    <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        run();
        return controller;
    }

    /**
     * Makes bindings to the service class connect to its one running instance: those with the
     * given intent, or any binding when byDefault. Robolectric lists a binding's intent among the
     * started services; Android starts nothing for it, so run skips it.
     */
    private void bindable(Class<? extends Service> serviceClass, Intent bindIntent, boolean byDefault) {
        IBinder binder = service(serviceClass).onBind(bindIntent);
        ComponentName name = new ComponentName(app, serviceClass);
        bindings.add(new Intent.FilterComparison(bindIntent));
        if (byDefault) {
            shadowApp.setComponentNameAndServiceForBindService(name, binder);
        } else {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent, name, binder);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /** Delivers started intents and main thread work until none is left. */
    void run() {
        for (int round = 0; round < 200; ++round) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowApp.getNextStartedService();
            if (next == null) {
                return;
            }
            if (!bindings.contains(new Intent.FilterComparison(next))) {
                deliver(next);
            }
        }
        throw new AssertionError("The app never became idle");
    }

    /** Runs the main thread until the condition holds, while background work goes on. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Hands one started intent to its service as Android does. */
    void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            service.onStartCommand(intent, 0, ++startId);
            settle(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until an IntentService has handled every intent it was handed. */
    void settle(Service service) throws ReflectiveOperationException {
        if (service instanceof IntentService) {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
        }
    }
}
