/*
 * Serializable Lombok bean holding per-edge data: an optional shelf length and a linkability flag,
 * with generated accessors, equality and constructors.
 */
package se.tortevio.basesupport.pojo.geo;

import java.io.Serializable;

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
public class GeoEdgeData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Float shelfLength;
	/**
	 * Objects from the no-arg constructor start linkable.
	 */
	private boolean linkable = true;
	
}
