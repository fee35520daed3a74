package app.analytics;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.HashSet;

import connector.MeasurementConnector;
import events.EventReceiver;

public final class EventFilter {
    public final MeasurementConnector.MeasurementCallback callback;
    public final HashSet eventNames;

    /**
     * Each new EventFilter registers one more listener on the SDK; callback receives nothing until
     * eventNames gains entries.
     */
    public EventFilter(AppMeasurementSdk appMeasurementSdk, EventReceiver callback) {
        this.callback = callback;
        // Set before the listener is registered, as an event may arrive right away.
        eventNames = new HashSet();
        appMeasurementSdk.registerOnMeasurementEventListener(new FilteredEventForwarder(this));
    }
}
