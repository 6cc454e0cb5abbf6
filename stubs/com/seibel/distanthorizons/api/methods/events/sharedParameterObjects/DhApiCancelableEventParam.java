// Stand-in for Distant Horizons' DhApiCancelableEventParam: the value handed to an event listener.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiCancelableEventParam<T> {
    public final T value;

    public DhApiCancelableEventParam(T value) {
        this.value = value;
    }
}
