// Stand-in for Distant Horizons' IDhApiEvent: the marker every DH event listener implements.
package com.seibel.distanthorizons.api.interfaces.events;

public interface IDhApiEvent {
}
