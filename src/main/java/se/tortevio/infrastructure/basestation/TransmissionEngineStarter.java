/*
 * A thread that boots one transmission engine. run logs the basestation's name and address and
 * then calls boot, so boot runs on a separate thread only when start is used.
 */
package se.tortevio.infrastructure.basestation;

import java.beans.ConstructorProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.entity.infra.Basestation;

public class TransmissionEngineStarter extends Thread {

	private static final Logger log = LogManager.getLogger(TransmissionEngineStarter.class);
	private final TransmissionEngine engine;

	@Override
	public void run() {
		Basestation bs = this.engine.getBasestation();
		log.info("L80211 : Booting basestation " + bs.getName().getName() + " at " + bs.getAddress());
		engine.boot();
	}

	@ConstructorProperties(value = "engine")
	public TransmissionEngineStarter(TransmissionEngine engine) {
		this.engine = engine;
	}

}
