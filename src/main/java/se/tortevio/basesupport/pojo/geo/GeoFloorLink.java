/*
 * Serializable bean joining two store positions; Lombok equality compares from and to in order, so
 * a link and its reverse are not equal.
 */
package se.tortevio.basesupport.pojo.geo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A passage between two floors, such as stairs or an elevator, given by its two ends.
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GeoFloorLink implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private GeoStorePosition from;
	private GeoStorePosition to;
	
}
