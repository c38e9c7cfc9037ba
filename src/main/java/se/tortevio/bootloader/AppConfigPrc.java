/*
 * Spring configuration for a reduced variant of the application. It pulls the database controller
 * and the data source from a separate DbConfig context, and builds the same JPA, transaction,
 * file, image, field-generator and password beans as AppConfig. Unlike AppConfig, it enables no
 * async execution, scheduling, AspectJ proxies or LDAP provider registration.
 */
package se.tortevio.bootloader;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.hibernate4.HibernateExceptionTranslator;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.vendor.HibernateJpaDialect;
import org.springframework.scheduling.TaskScheduler;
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
public class AppConfigPrc implements TransactionManagementConfigurer {
	
	/**
	 * Built when this object is constructed; the controller and DataSource beans below are fetched
	 * from it by type.
	 */
	private final AnnotationConfigApplicationContext dbCtx = new AnnotationConfigApplicationContext(DbConfig.class);

	@Bean(name="DBConfigController")
	public DBConfigController getDBConfigController()
	{
		return dbCtx.getBean(DBConfigController.class);
	}
	
	@Bean
	public DataSource getDataSource()
	{
		return dbCtx.getBean(DBConnectionManager.class);
	}
	
    /**
     * The DBConfigController bean is created first because of this DependsOn.
     */
    @Bean
    @DependsOn("DBConfigController")
    public EntityManagerFactory entityManagerFactory() {
    	return new PricerEntityManagerFactory();
    }
	
    @Override
    public PlatformTransactionManager annotationDrivenTransactionManager() {
    	// The configuration proxy routes this call to the single transactionManager bean, whose
    	// entityManagerFactory() call also resolves to the container singleton.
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
    
    /**
     * The taskScheduler bean is declared but resolves to null, so a component injecting it
     * receives no scheduler.
     */
    @Bean
    public TaskScheduler taskScheduler() {
    	return null;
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
		// The two factory objects are new instances rather than container beans; the remaining
		// arguments are injected.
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
		// Passwords are hashed with BCrypt, the same encoder type that AppConfig uses.
		return new BCryptPasswordEncoder();
	}
}
