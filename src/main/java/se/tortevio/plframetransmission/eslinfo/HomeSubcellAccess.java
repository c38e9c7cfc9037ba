/*
 * Declares access to a home Subcell: update and init both return the accessor for chaining, and
 * reads give either the Subcell or its id string.
 */
package se.tortevio.plframetransmission.eslinfo;

import se.tortevio.plframetransmission.Subcell;

public interface HomeSubcellAccess {
	
	HomeSubcellAccess updateHomeSubcell(Subcell subcell);
	HomeSubcellAccess initHomeSubcell(Subcell subcell);

	Subcell getHomeSubcell();
	String getHomeSubcellId();

}
