/*
 * Serializable Lombok bean describing a store map (its world location, rotation, floors and floor
 * links, entrances, exits and provider settings) plus rendering defaults, with generated
 * accessors, equality and constructors.
 */
package se.tortevio.basesupport.pojo.geo;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GeoStore implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Being final and initialized, this field gets no Lombok setter and is left out of the
	 * all-args constructor, so objects built in code always report "1.0".
	 */
	private final String version = "1.0";	// Update on model/version change!
	
	private GeoWorldLocation worldLocation;
	private float storeRotation;
	private List<GeoFloor> floors;
	private List<GeoFloorLink> floorLinks;
	private List<GeoStorePosition> storeEntrances;
	private List<GeoStorePosition> storeExits;
	private GeoProviderSettings providerSettings;
	
	/**
	 * These defaults hold only for the no-arg constructor; the all-args constructor replaces them
	 * with its arguments.
	 */
	private float polygonBuffering = 0.3f;
	private float defaultShelfLength = 1.13f;
	
	private GeoMapType mapType = GeoMapType.MAP_TYPE_2D;
	
	public enum GeoMapType {
		MAP_TYPE_2D,
		MAP_TYPE_2D_BLUEPRINT,
		MAP_TYPE_2_5D_DROP_SHADOW,
		MAP_TYPE_2_5D_PARALLAX_EFFECT
	}
	
}
