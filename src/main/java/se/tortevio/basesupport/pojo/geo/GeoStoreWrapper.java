/*
 * Serializable Lombok bean that pairs a store map with its routing data so both travel as one
 * object, with generated accessors, equality, toString and constructors.
 */
package se.tortevio.basesupport.pojo.geo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import se.tortevio.basesupport.pojo.geo.routing.Routing;

@Setter
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GeoStoreWrapper implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private GeoStore geoStore;
	private Routing routing;
	
}
