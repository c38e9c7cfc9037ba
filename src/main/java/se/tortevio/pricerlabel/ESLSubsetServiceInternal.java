/*
 * Adds nothing to ESLSubsetService; it only gives the service a second type.
 */
package se.tortevio.pricerlabel;

public interface ESLSubsetServiceInternal extends ESLSubsetService {

}
