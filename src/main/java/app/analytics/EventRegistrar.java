/*
 * Keeps the callback and registers an EventForwarder on the given AppMeasurementSdk. The forwarder
 * reads the callback back through this object for each event.
 */
package app.analytics;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import connector.MeasurementConnector;
import events.EventReceiver;

public final class EventRegistrar {
    public final MeasurementConnector.MeasurementCallback callback;

    public EventRegistrar(AppMeasurementSdk appMeasurementSdk, EventReceiver callback) {
        this.callback = callback;
        appMeasurementSdk.registerOnMeasurementEventListener(new EventForwarder(this));
    }
}
