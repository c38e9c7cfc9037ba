/*
 * Serializable bean for a polygon on the store map. Because the polygon is closed, the last edge
 * runs from the last corner back to corners.get(0); with four corners, edges.get(3) joins corners
 * 3 and 0, so edges holds as many entries as corners.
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
 * A closed polygon; edges.get(i) describes the edge from corners.get(i) to the next corner.
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GeoStorePolygon implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<GeoStorePosition> corners;
	private List<GeoEdgeData> edges;
	
}
