package com.mivorio.dev137436.app217442;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the device's part for the app's services under Robolectric: a page that binds AudioService
 * gets the one real AudioService, and the services the app starts are run, as a device runs them.
 */
final class ServiceHost {

    private final Application app;
    final ServiceController<AudioService> audio;

    ServiceHost(Application app) {
        this.app = app;
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    /** Runs the services started so far, and those they start in turn, until none is left. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException {
        PlaylistManagerTest.idleAll();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else {
                Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().startCommand(0, 1);
            }
            PlaylistManagerTest.idleAll();
        }
    }
}
