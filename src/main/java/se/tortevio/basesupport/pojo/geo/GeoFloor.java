/*
 * Serializable bean for one floor of the store map, keyed by its floor number. It holds the
 * boundary polygon, the shelf and obstacle polygons, and two image layers placed by GeoFloorLayer;
 * Lombok generates value equality over all of these fields.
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

/**
 * One floor of the store: its boundary, the shelves and obstacles on it, and its map and blueprint layers.
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GeoFloor implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int floor;
	private String name;
	private GeoStorePolygon boundary;
	private List<GeoStorePolygon> shelves;
	private List<GeoStorePolygon> obstacles;
	private GeoFloorLayer mapLayer;
	private GeoFloorLayer blueprintLayer;
	
}
