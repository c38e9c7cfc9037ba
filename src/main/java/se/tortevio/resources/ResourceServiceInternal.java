/*
 * Adds nothing to ResourceService; an empty extension that gives the service a second type.
 */
package se.tortevio.resources;

public interface ResourceServiceInternal extends ResourceService {
}
