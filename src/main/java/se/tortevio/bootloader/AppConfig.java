/*
 * Spring configuration for the full application. It takes the database controller and the data
 * source from a separate context built from DbConfig, and builds JPA, Hibernate-dialect
 * transactions, async and scheduled execution, and file, image, field-generator and password beans
 * on top of them. Once the bean definitions are loaded, it turns each LDAP row in um_configuration
 * into a pair of provider singletons. The LDAP rows are read through getDataSource while bean
 * factory post-processing runs, so the DbConfig context must already be usable by then.
 */
package se.tortevio.bootloader;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.hibernate4.HibernateExceptionTranslator;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.vendor.HibernateJpaDialect;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.TransactionManagementConfigurer;

import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.basesupport.file.EslFileServiceImpl;
import se.tortevio.basesupport.file.FileServiceImpl;
import se.tortevio.basesupport.file.FileServiceInternal;
import se.tortevio.basesupport.file.FileSource;
import se.tortevio.dbaccess.DBConfigController;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.esl.image.impl.EslImage;
import se.tortevio.esl.image.impl.EslImageImpl;
import se.tortevio.esl.usermanagement.providers.ldap.LdapConfiguration;
import se.tortevio.esl.usermanagement.providers.ldap.LdapGroupProvider;
import se.tortevio.esl.usermanagement.providers.ldap.LdapUserProvider;
import se.tortevio.eslalert.EslAlertService;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.factories.ConversionFactoryImpl;
import se.tortevio.eslconfig.factories.GlobalParameterFactory;
import se.tortevio.eslconfig.factories.RulesFactoryImpl;
import se.tortevio.esllicense.EslLicenseService;
import se.tortevio.jpa.PricerEntityManagerFactory;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveService;

@Configuration
@EnableTransactionManagement
@ComponentScan(value = "se.tortevio", excludeFilters = @ComponentScan.Filter(Configuration.class))
@EnableJpaRepositories("se.tortevio.jpa.repositories")
@EnableAsync
@EnableScheduling
@EnableAspectJAutoProxy
public class AppConfig implements TransactionManagementConfigurer, SchedulingConfigurer, AsyncConfigurer {
	
    private static final Logger log = LogManager.getLogger(AppConfig.class);	

	/**
	 * Created when this configuration object is constructed, so DbConfig is loaded before any bean
	 * method here runs; the two beans below are fetched from it by type.
	 */
	private final AnnotationConfigApplicationContext dbCtx = new AnnotationConfigApplicationContext(DbConfig.class);

	@Bean(name="DBConfigController")
	public DBConfigController getDBConfigController()
	{
		return dbCtx.getBean(DBConfigController.class);
	}
	
	/**
	 * The DBConnectionManager from dbCtx serves as the application's DataSource, and
	 * getLdapConfigurations opens its connections through this method.
	 */
	@Bean
	public DataSource getDataSource()
	{
		return dbCtx.getBean(DBConnectionManager.class);
	}
	
    /**
     * DependsOn forces the DBConfigController bean to be created before
     * PricerEntityManagerFactory.
     */
    @Bean
    @DependsOn("DBConfigController")
    public EntityManagerFactory entityManagerFactory() {
    	return new PricerEntityManagerFactory();
    }
	
    @Override
    public PlatformTransactionManager annotationDrivenTransactionManager() {
    	// Spring's configuration proxy routes this call, and the entityManagerFactory() call
    	// inside transactionManager, to the container singletons, so @Transactional methods share
    	// one manager.
    	return transactionManager();
    }

    @Bean
    public PlatformTransactionManager transactionManager() {
    	JpaTransactionManager transactionManager = new JpaTransactionManager(entityManagerFactory());
    	transactionManager.setJpaDialect(new HibernateJpaDialect());
    	return transactionManager;
    }

    @Bean
    public HibernateExceptionTranslator hibernateExceptionTranslator(){
        return new HibernateExceptionTranslator();
    }
    
	@Override
	public Executor getAsyncExecutor() {
		// This executor is not a container bean, so initialize() is called here to build its pool.
		// Its threads are named AsyncExecutor-1, AsyncExecutor-2 and so on, and run at priority 2,
		// below the normal priority of 5.
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setMaxPoolSize(5);
		executor.setThreadNamePrefix("AsyncExecutor-");
		executor.setThreadPriority(2);
		executor.initialize();
		return executor;
	}

	@Override
	public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
		// Only the exception is logged; the method and the arguments are dropped. This handler
		// covers void async methods, whose failures have no caller to reach.
		return (ex, method, params) -> log.error("L45421 : Exception in async method.", ex);
	}
	
	@Override
	public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
		// Scheduled tasks run on the two-thread pool from taskExecutor(), not on the five-thread
		// taskScheduler bean below.
		taskRegistrar.setScheduler(taskExecutor());
	}
	

	@Bean
	public TaskScheduler taskScheduler() {
		ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
		taskScheduler.setPoolSize(5);
		return taskScheduler;
	}
	
	@Bean
	public Executor taskExecutor() {
		return Executors.newScheduledThreadPool(2);
	}

	@Bean
	public FileServiceInternal getFileService(final FileSource fileSource) {
		return new FileServiceImpl(fileSource);
	}

	@Bean
	public EslFileService getEslFileService(FileServiceInternal fileService) {
		return new EslFileServiceImpl(fileService);
	}

	@Bean
	public ESLFieldGenerator getEslFieldGenerator(
			final GlobalParameterFactory globalParameterFactory,
			final FlashLedKeepAliveService flashLedKeepAliveService, 
			final EslLicenseService eslLicenseService,
			final EslAlertService eslAlertService) {
		// RulesFactoryImpl and ConversionFactoryImpl are created fresh here rather than taken from
		// the container; the other four arguments are injected beans.
		return new ESLFieldGenerator(new RulesFactoryImpl(),
				new ConversionFactoryImpl(), globalParameterFactory,
				flashLedKeepAliveService, eslLicenseService, eslAlertService);
	}

	@Bean
	public EslImage getEslImage(final EslFileService eslFileService, 
			final GlobalParameterFactory globalParameterFactory)
	{
		return new EslImageImpl(eslFileService, globalParameterFactory);
	}
	
	@Bean
	public PasswordEncoder getPasswordEncoder()
	{
		return new BCryptPasswordEncoder();
	}

	/**
	 * Each matching row's CLOB is parsed as JSON into one LdapConfiguration, in result order. An
	 * SQL or parse failure is logged and ends the read, and the configurations gathered before it
	 * are returned. With no LDAP rows the list is empty.
	 */
	private List<LdapConfiguration> getLdapConfigurations() {
		final List<LdapConfiguration> ldapConfigurations = new ArrayList<>();
		final ObjectMapper objectMapper = new ObjectMapper();

		try (Connection connection = getDataSource().getConnection();
			 CallableStatement statement = connection.prepareCall("SELECT CONFIGURATION FROM um_configuration WHERE TYPE=?;")) {

			statement.setString(1, "LDAP");

			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					final LdapConfiguration ldapConfiguration = objectMapper.readValue(
							resultSet.getClob(1).getCharacterStream(),
							LdapConfiguration.class
					);
					ldapConfigurations.add(ldapConfiguration);
				}
			}

		} catch (IOException | SQLException e) {
			log.error("L45444 : Error getting the login provider configuration.", e);
		}

		return ldapConfigurations;
	}

	@Bean
	public BeanFactoryPostProcessor getBeanFactoryPostProcessor() {
		// Runs after the bean definitions load and before regular singletons are created. A shared
		// counter starting at 1 names each pair: two rows give ldapGroupProvider1,
		// ldapUserProvider1, ldapGroupProvider2 and ldapUserProvider2. registerSingleton takes
		// finished instances and runs no injection or initialization callbacks on them, so their
		// configuration must be set here.
		return (configurableListableBeanFactory) -> {
			int i = 1;

			for (LdapConfiguration ldapConfiguration : getLdapConfigurations()) {
				final LdapGroupProvider ldapGroupProvider = new LdapGroupProvider();
				ldapGroupProvider.setConfiguration(ldapConfiguration);
				configurableListableBeanFactory.registerSingleton("ldapGroupProvider"+i, ldapGroupProvider);

				final LdapUserProvider ldapUserProvider = new LdapUserProvider();
				ldapUserProvider.setConfiguration(ldapConfiguration);
				configurableListableBeanFactory.registerSingleton("ldapUserProvider"+i, ldapUserProvider);

				i++;
			}
		};
	}
}
