package se.tortevio.bootloader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.SystemProperties;

/**
 * This is a helper class for the startup of the server for some utility methods.
 */
public final class ServerStartupUtilities {

    /**
     * Logger to use for the bootstrap functionality.
     */
    private static final Logger log = LogManager.getLogger(ServerStartupUtilities.class);

    /**
     * Utility class, not to be instantiated.
     */
    private ServerStartupUtilities() {
        super();
    }

    /**
     * Loads the layout jar file into the classpath.
     *
     * @throws InitializationException If jar could not be found or loaded.
     */
    public static void loadDeviceAndLayoutJarFiles() throws InitializationException {
        // The path is relative to the working directory. Only layout.jar is loaded, and a missing
        // file is fatal.
        File[] files = new File[]{new File("./lib" + File.separator + "layout.jar")};

        for (File f : files) {
            if (f.exists()) {
                log.info("I36905 : Loading " + f.getAbsolutePath());
                if (!addJarFile(f)) {
                    throw new InitializationException("Could not load jar: " + f.getAbsolutePath());
                }
            } else {
                log.error("E36904 : Could not find jar: " + f.getAbsolutePath());
                throw new InitializationException("Could not find jar: " + f.getAbsolutePath());
            }
        }
    }

    /**
     * Load the given jar file into classpath using a reflection method.
     *
     * @param f The jar file to load as class path.
     * @return true if we managed to add jar to classpath otherwise false.
     */
    private static boolean addJarFile(final File f) {
        try {

            // Requires the system class loader to be a URLClassLoader. A ClassCastException is not
            // among the caught types and leaves this method.
            URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            Class urlClass = URLClassLoader.class;

            // addURL is protected, so it is reached by reflection. Once it runs, classes in the
            // jar become visible through the system class loader.
            Method method = urlClass.getDeclaredMethod("addURL", new Class[]{URL.class});
            method.setAccessible(true);
            method.invoke(urlClassLoader, new Object[]{f.toURL()});

            return true;
        } catch (IllegalAccessException ex) {
            log.error("E36906 : addJarFile for " + f.getAbsolutePath() + " " + ex.getMessage(), ex);
            return false;
        } catch (IllegalArgumentException ex) {
            log.error("E36907 : addJarFile for " + f.getAbsolutePath() + " " + ex.getMessage(), ex);
            return false;
        } catch (InvocationTargetException ex) {
            log.error("E36908 : addJarFile for " + f.getAbsolutePath() + " " + ex.getMessage(), ex);
            return false;
        } catch (NoSuchMethodException ex) {
            log.error("E36909 : addJarFile for " + f.getAbsolutePath() + " " + ex.getMessage(), ex);
            return false;
        } catch (SecurityException ex) {
            log.error("E36910 : addJarFile for " + f.getAbsolutePath() + " " + ex.getMessage(), ex);
            return false;
        } catch (MalformedURLException ex) {
            log.error("E36911 : addJarFile for " + f.getAbsolutePath() + " " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Check if java is running as 64 bit.
     *
     * @return true if running as 64 bit otherwise false.
     */
    public static boolean isJava64Bit() {
        String dataModel = SystemProperties.getArchDataModel();
        // "UNKNOWN" is excluded first. For example, "64" gives true and "32" gives false.
        return ((!dataModel.equals("UNKNOWN")) && (dataModel.endsWith("64")));
    }
}
