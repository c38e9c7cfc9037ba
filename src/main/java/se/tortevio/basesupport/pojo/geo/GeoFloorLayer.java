/*
 * Serializable bean of four floats placing an image on a floor: x and y give the corner, and width
 * and height give the size. Lombok generates value equality over all four.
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
 * Placement of an image layer on a floor: its corner and its size in store coordinates.
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GeoFloorLayer implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private float x;
	private float y;
	private float width;
	private float height;
	
}
