/*
 * An internal view of GeoStoreService that adds no methods of its own.
 */
package se.tortevio.esl.geo;

public interface GeoStoreServiceInternal extends GeoStoreService {


}
