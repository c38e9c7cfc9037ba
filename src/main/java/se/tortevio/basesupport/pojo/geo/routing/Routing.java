/*
 * Serializable bean for the walking graph of a store. Each int[] in edges holds two indexes into
 * nodes, so {0, 3} links nodes.get(0) with nodes.get(3).
 */
package se.tortevio.basesupport.pojo.geo.routing;

import java.io.Serializable;
import java.util.List;

import se.tortevio.basesupport.pojo.geo.GeoStorePosition;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The walkable routes of a store: the nodes, and the edges as pairs of node indexes.
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class Routing implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<GeoStorePosition> nodes;
	private List<int[]> edges;
	
}
