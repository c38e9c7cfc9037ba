/*
 * Starts the server process in one of two modes. Normal startup builds the AppConfig Spring
 * context and bootstraps the server. PRC mode builds the AppConfigPrc context, installs a PRC file
 * and exits with 0 or 1. Logging is initialized first, and the temp folder is recreated before
 * either context exists. Failures also end in System.exit with distinct codes, and shutdown
 * releases database resources before exiting.
 */
package se.tortevio.bootloader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.log.LogService;
import se.tortevio.prc_new.PrcService;
import se.tortevio.prc_new.PrcServiceImpl;

/**
 * Entry point of the Pricer server.
 */
public final class Server {

    private Server() {
    }


    /**
     * Main entry point for the Server.
     *
     * @param args Use 'prc' to generate prc. Add the file path after 'prc' to target configuration file.
     */
    public static void main(String[] args) {

        // Both the word prc and a path are required. The arguments prc and conf.xml give true,
        // while prc alone gives false and starts normally unless the auto-start marker file
        // exists.
        boolean prc = (args.length > 1 && args[0].equalsIgnoreCase("prc"));

        //We initialize the logging service, without it, nothing works
        new LogService().initialize();

        //After the log service has been initialized, we can use the logger
        Logger log = LogManager.getLogger(Server.class);
        log.info("L00001 : Starting the pricer server.");

        // Runs after logging is set up, so its warning can be logged. It also runs before any
        // Spring context is built, so java.io.tmpdir already points at the fresh folder.
        cleanTempFolder();

        try {
            // An existing auto-start marker file forces PRC mode even when no arguments are given.
            if (!prc && !PrcService.AUTO_STARTED_PRC_FILE.exists()) {
                AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppConfig.class);
                PricerApplicationContextHolder.setContext(context);

                log.info("I37004 : Default locale: " + Locale.getDefault(Locale.Category.FORMAT) +
                         ", charset: " + Charset.defaultCharset());

                context.getBean(BootStrap.class).bootStrapServer();
            }
            else {
                String prcFilePath;

                if (PrcService.AUTO_STARTED_PRC_FILE.exists()) {
                    // The marker is deleted when the JVM exits normally, which the System.exit
                    // calls below trigger. The next start therefore takes the normal path.
                    PrcService.AUTO_STARTED_PRC_FILE.deleteOnExit();
                    prcFilePath = PrcService.AUTO_STARTED_PRC_FILE.getPath();
                }
                else {
                    prcFilePath = args[1];
                }


                AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppConfigPrc.class);
                PricerApplicationContextHolder.setContext(context);

                context.getBean(BootStrap.class).bootStrapServerPrc();

                // Logging switches to the console configuration only after the PRC bootstrap and
                // before installation, so install output uses that configuration.
                File f = new File(R3ServerFileUtil.R3Folder.CONFIG.getAbsolutePath() + File.separator + "log4j2-console.xml");
                LoggerContext.getContext().setConfigLocation(f.toURI());

                if (context.getBean(PrcServiceImpl.class).install(prcFilePath)) {

                    System.exit(0);
                } else {
                    System.exit(1);
                }
            }

        } catch (InitializationException e) {
            log.error("E36056 : Fatal exception while initializing", e);
            System.err.println("Exception caught while initializing the system. The server is exiting. Message: " +
                               e.getMessage());
            e.printStackTrace();
            // Exit codes tell outcomes apart: 0 and 1 for PRC install success or failure, 99 for
            // InitializationException and 98 for any other Throwable.
            System.exit(99);
        } catch (Throwable e) {
            // The log call is guarded because logging itself may be what failed. The message still
            // reaches standard error below.
            try {
                log.error("E38140 : Fatal exception while initializing", e);
            } catch (Throwable i) {
            }

            System.err.println("Error, Exception caught while initializing the system. The server is exiting. Message: " +
                               e.getMessage());
            e.printStackTrace();
            System.exit(98);
        }

    }

    /**
     * If deleting the old folder throws, the folder is not recreated and java.io.tmpdir keeps its
     * previous value. Startup continues after the warning.
     */
    private static void cleanTempFolder() {
        try {
            File tempDir = R3ServerFileUtil.R3Folder.TEMP.getFolder();

            if (tempDir.exists()) {
                FileUtils.deleteDirectory(tempDir);
            }

            tempDir.mkdir();

            System.setProperty("java.io.tmpdir", tempDir.getAbsolutePath());
        } catch (IOException e) {
            Logger log = LogManager.getLogger(Server.class);
            log.warn("L44930 : Failed to clean temp folder.", e);
        }
    }

    /**
     * Shutdown the server, close all connections and terminate.
     */
    public static void shutdown(String[] args) throws RemoteException {
        // Releases database resources first, then runs deInitServices, which only logs, and exits
        // with status 0.
        Logger log = LogManager.getLogger(Server.class);
        log.info("I36569 : Shutdown requested.");

        // Free all DB resources on shutdown
        DBConnectionManager.getSingleton().uninit();

        deInitServices();

        log.info("I36574 : Shutdown complete.");
        System.exit(0);
    }

    private static void deInitServices() {
        Logger log = LogManager.getLogger(Server.class);
        log.info("I36754 : Deinitializing server.");
    }

}
