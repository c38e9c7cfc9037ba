/*
 * Declares no methods of its own, so it offers exactly the calls of PageConfigurationService.
 */
package se.tortevio.webserver;

public interface PageConfigurationServiceInternal extends PageConfigurationService {
}
