/*
 * Receives each measurement event from the listener that EventRegistrar registers, and hands it to
 * the registrar's callback, cast to EventReceiver, with code 3. The bundle holds the name, the
 * timestamp and the params. Events with a null origin, or a name found in EventNameSets.names, are
 * dropped.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import events.EventReceiver;

public final class EventForwarder implements AppMeasurementSdk.OnEventListener {
    public final EventRegistrar owner;

    public EventForwarder(EventRegistrar eventRegistrar) {
        owner = eventRegistrar;
    }

    @Override
    public final void onEvent(String origin, String eventName, Bundle params, long timestamp) {
        if (origin == null) {
            return;
        }
        if (EventNameSets.names.contains(eventName)) {
            return;
        }
        Bundle payload = new Bundle();
        payload.putString("name", eventName);
        payload.putLong("timestampInMillis", timestamp);
        payload.putBundle("params", params);
        ((EventReceiver) owner.callback).accept(3, payload);
    }
}
