/*
 * Around advice that gates public methods annotated with LicenseRequired on the named feature. If
 * the feature is licensed, the call runs normally. If not, a silent annotation returns null
 * without running the method; otherwise a warning is logged and NotLicensedException is thrown.
 */
package se.tortevio.license;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class LicenseAspect {

	private static final Logger log = LogManager.getLogger(LicenseAspect.class);

	@Autowired private LicenseServiceInternal licenseService;  

	/**
	 * Matches every public method; the annotation binding in the advice narrows it.
	 */
	@Pointcut("execution(public * *(..))")
    public void anyPublicMethod() {}
	
	@Around("anyPublicMethod() && @annotation(licenseRequired)")
	public Object checkLicense(final ProceedingJoinPoint pjp, LicenseRequired licenseRequired) throws Throwable {
		if(licenseService.hasFeature(licenseRequired.value())) {
			return pjp.proceed();
		} else if(!licenseRequired.silent()) {
			log.warn("L44768 : License feature " + licenseRequired.value().name() + " is not available");
			throw new NotLicensedException(licenseRequired.value());
		} else {
			return null;
		}
	}
	
}
