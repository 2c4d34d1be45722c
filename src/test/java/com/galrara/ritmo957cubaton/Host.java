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
import java.util.HashMap;
import java.util.Map;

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
    private int startId;

    Host() {
        bindable(AudioService.class, null);
    }

    /** Starts the activity as the launcher does and runs until it is idle. */
    <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        run();
        return controller;
    }

    /** Makes bindings to the service class connect to its one running instance. */
    <T extends Service> T bindable(Class<T> serviceClass, Intent bindIntent) {
        T service = service(serviceClass);
        IBinder binder = service.onBind(bindIntent);
        ComponentName name = new ComponentName(app, serviceClass);
        if (bindIntent == null) {
            shadowApp.setComponentNameAndServiceForBindService(name, binder);
        } else {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent, name, binder);
        }
        return service;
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
            deliver(next);
        }
        throw new AssertionError("The app never became idle");
    }

    /** Hands one started intent to its service as Android does. */
    void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
