/*
 * A Spring configuration with two beans, the configuration controller and the connection manager.
 * In a @Configuration class, calls between bean methods go through the container. The manager
 * method's call to dbConfigController therefore reaches the one container-held controller, which
 * exists before getSingleton is asked for the manager.
 */
package se.tortevio.bootloader;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.dbaccess.DBConnectionManager;

/**
 * The database beans. AppConfig and AppConfigPrc build a context of their own from this class
 * and take the configuration controller and the data source from it.
 */
@Configuration
public class DbConfig {

	@Bean
	public DBConfigController dbConfigController() throws InitializationException {
		return new DBConfigController();
	}

	@Bean
	public DBConnectionManager dbConnectionManager() throws InitializationException {
		// The configuration is read first, the pool is built from it.
		dbConfigController();
		return DBConnectionManager.getSingleton();
	}
}
