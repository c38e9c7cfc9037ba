/*
 * Implements EntityManagerFactory around one Hibernate factory shared by every instance. The first
 * constructor call builds that factory and publishes itself as the singleton; later constructions,
 * and getSingleton, reuse the same underlying factory. Every interface method forwards to it, so
 * all instances behave identically.
 */
package se.tortevio.jpa;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.Query;
import javax.persistence.SynchronizationType;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

import se.tortevio.dbaccess.PricerConnectionProvider;

/**
 * The JPA factory of the server: Hibernate over the DBConnectionManager pool (through
 * PricerConnectionProvider), with every entity under se.tortevio and the MySQL InnoDB dialect. The
 * schema is never generated. The first instance becomes the singleton that the thread-bound
 * entity managers of EntitiyManagerHandlerImpl come from.
 */
public class PricerEntityManagerFactory implements EntityManagerFactory {

	private static final Logger log = LogManager.getLogger(PricerEntityManagerFactory.class);

	/**
	 * Volatile so that the unlocked read in getSingleton sees a fully constructed instance
	 * published by another thread.
	 */
	private static volatile PricerEntityManagerFactory singleton;

	/**
	 * Shared across instances: every instance after the first copies the singleton's reference
	 * instead of building a new one.
	 */
	private final EntityManagerFactory emf;

	public PricerEntityManagerFactory() {
		// The class lock makes the check and the build atomic, so two threads constructing at once
		// still build only one factory.
		synchronized (PricerEntityManagerFactory.class) {
			if (singleton != null) {
				emf = singleton.emf;
				return;
			}
			// If build throws, singleton stays null and the next construction or getSingleton call
			// tries again.
			emf = build();
			singleton = this;
		}
	}

	/**
	 * The null check runs without a lock; when two threads both see null, the constructor's lock
	 * still lets only one of them build.
	 */
	public static PricerEntityManagerFactory getSingleton() {
		if (singleton == null) {
			// The new object itself is dropped; creating it is what sets singleton.
			new PricerEntityManagerFactory();
		}
		return singleton;
	}

	private static EntityManagerFactory build() {
		log.debug("D52160 : Creating the entity manager factory.");
		Map<String, Object> properties = new HashMap<>();
		properties.put("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
		properties.put("hibernate.connection.provider_class", PricerConnectionProvider.class.getName());
		properties.put("hibernate.hbm2ddl.auto", "none");

		// The Spring factory bean is used by hand here, outside any application context, so
		// nothing calls its lifecycle methods automatically.
		LocalContainerEntityManagerFactoryBean factoryBean = new LocalContainerEntityManagerFactoryBean();
		factoryBean.setPersistenceUnitName("pricer");
		factoryBean.setPackagesToScan("se.tortevio");
		factoryBean.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
		factoryBean.setJpaPropertyMap(properties);
		// Builds the factory from the settings above; it must come after every setter, or those
		// settings are not applied.
		factoryBean.afterPropertiesSet();
		// Returns the provider's own factory, not Spring's proxy around it.
		return factoryBean.getNativeEntityManagerFactory();
	}

	@Override
	public EntityManager createEntityManager() {
		return emf.createEntityManager();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public EntityManager createEntityManager(Map map) {
		return emf.createEntityManager(map);
	}

	@Override
	public EntityManager createEntityManager(SynchronizationType synchronizationType) {
		return emf.createEntityManager(synchronizationType);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public EntityManager createEntityManager(SynchronizationType synchronizationType, Map map) {
		return emf.createEntityManager(synchronizationType, map);
	}

	@Override
	public CriteriaBuilder getCriteriaBuilder() {
		return emf.getCriteriaBuilder();
	}

	@Override
	public Metamodel getMetamodel() {
		return emf.getMetamodel();
	}

	@Override
	public boolean isOpen() {
		return emf.isOpen();
	}

	@Override
	public void close() {
		// Closes the shared factory, so closing any one instance also closes it for the singleton
		// and every other instance.
		emf.close();
	}

	@Override
	public Map<String, Object> getProperties() {
		return emf.getProperties();
	}

	@Override
	public Cache getCache() {
		return emf.getCache();
	}

	@Override
	public PersistenceUnitUtil getPersistenceUnitUtil() {
		return emf.getPersistenceUnitUtil();
	}

	@Override
	public void addNamedQuery(String name, Query query) {
		emf.addNamedQuery(name, query);
	}

	@Override
	public <T> T unwrap(Class<T> cls) {
		return emf.unwrap(cls);
	}

	@Override
	public <T> void addNamedEntityGraph(String graphName, EntityGraph<T> entityGraph) {
		emf.addNamedEntityGraph(graphName, entityGraph);
	}
}
