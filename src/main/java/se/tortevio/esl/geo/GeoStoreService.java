/*
 * Contract to load a store map, optionally only a published one, and to save a map together with a
 * widget bundle.
 */
package se.tortevio.esl.geo;

import se.tortevio.basesupport.pojo.geo.GeoStoreWrapper;

public interface GeoStoreService {

	GeoStoreWrapper loadGeoStore(boolean published);

	GeoStoreWrapper saveGeoStore(GeoStoreWrapper storeWrapper, byte[] widgetBundle);

}
