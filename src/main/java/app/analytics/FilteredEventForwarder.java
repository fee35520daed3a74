/*
 * Passes on only events whose name is in the filter's eventNames set. It sends the filter's
 * callback, with code 2, a bundle holding the name under "events". That name is replaced by the
 * result of zzgo.zza whenever that result is non-null.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.android.gms.measurement.internal.zzgo;

import events.EventReceiver;

public final class FilteredEventForwarder implements AppMeasurementSdk.OnEventListener {
    public final EventFilter filter;

    public FilteredEventForwarder(EventFilter eventFilter) {
        filter = eventFilter;
    }

    @Override
    public final void onEvent(String origin, String eventName, Bundle params, long timestamp) {
        if (!filter.eventNames.contains(eventName)) {
            return;
        }
        Bundle payload = new Bundle();
        String event = zzgo.zza(eventName);
        if (event == null) {
            event = eventName;
        }
        payload.putString("events", event);
        ((EventReceiver) filter.callback).accept(2, payload);
    }
}
