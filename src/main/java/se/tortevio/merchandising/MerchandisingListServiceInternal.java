/*
 * Internal merchandising list service view, adding no methods to the public one.
 */
package se.tortevio.merchandising;

public interface MerchandisingListServiceInternal extends MerchandisingListService {
}
