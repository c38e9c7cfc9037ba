/*
 * Reports whether the server is active, as the Spring service named ServerActivityService, built
 * by constructor injection from an infrastructure service and a life-cycle service.
 */
package se.tortevio.pricerlabel;

import java.beans.ConstructorProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.infrastructure.InfrastructureService;

@Service("ServerActivityService")
public class ServerActivityServiceImpl implements ServerActivityService {

	private static final Logger log = LogManager.getLogger(ServerActivityServiceImpl.class);

	private final InfrastructureService infraService;
	private final PLLifeCycleService plLifeCycleService;

	@Override
	public boolean isServerActive() {
		// Active when any ESL is loaded or a subcell is currently transmitting; the subcell check
		// is skipped when an ESL is loaded.
		return plLifeCycleService.isAnyEslLoaded() || infraService.getCurrentTransmittingSubcell() != null;
	}

	@ConstructorProperties({"infraService", "plLifeCycleService"})
	public ServerActivityServiceImpl(final InfrastructureService infraService,
			final PLLifeCycleService plLifeCycleService) {

		this.infraService = infraService;
		this.plLifeCycleService = plLifeCycleService;
	}

}
