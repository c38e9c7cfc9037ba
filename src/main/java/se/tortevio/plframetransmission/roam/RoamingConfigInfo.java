/*
 * Holds the roaming intervals, sweep counts and slow roam start time in one shared instance. Until
 * loadConfig runs, the intervals keep their defaults and the sweep counts and start time are 0.
 * loadConfig replaces them with values from a properties file under the working directory and logs
 * what it read, and other roam classes read them through the getters.
 */
package se.tortevio.plframetransmission.roam;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.misc.InitializationException;

/**
 * Class to map properties from Roaming config.
 */
public final class RoamingConfigInfo {
    private static final Logger log = LogManager.getLogger(RoamingConfigInfo.class);
    /**
     * These defaults apply only while loadConfig has not run; a successful load overwrites all
     * three.
     */
    private int fastRoamingIntervalMin = 15;
    private int normalRoamingIntervalHours = 5;
    private int slowRoamingIntervalDays = 3;
    /**
     * These are zero until loaded. With zero FAST sweeps, RoamStage moves from FAST to NORMAL on
     * its first step, because a sweep of 1 is not below 0.
     */
    private int fastRoamingSweeps;
    private int normalRoamingSweeps;
    private int slowRoamingStartHour;
    private int slowRoamingStartMinute;
    
    // thread safe singleton.
    private static final RoamingConfigInfo instance = new RoamingConfigInfo();

    public static RoamingConfigInfo getSingleton() {
        return instance;
    }

    /**
     * Private constructor for single instance of class; config parameters
     * are loaded by loadConfig()
     */
    private RoamingConfigInfo() {}

    /**
     * Loads config parameters from property file
     */
    public void loadConfig() throws InitializationException {
        String userDir = System.getProperty("user.dir");
        Properties properties = new Properties();

        try {
            // The path is written with backslashes, and separatorsToSystem turns them into the
            // platform separator, so the same string resolves on Windows and on Unix-like systems.
            properties.load(new FileInputStream(FilenameUtils.separatorsToSystem(userDir + "\\config\\advanced\\RoamProperties.prop"))); 

            // A missing key makes getProperty return null, and parseInt then throws
            // NumberFormatException, which becomes InitializationException below. Fields are set
            // one at a time, so a failure part way leaves the earlier ones already changed.
            fastRoamingIntervalMin = Integer.parseInt(properties.getProperty("FAST_ROAMING_INTERVAL_MINUTES"));
            normalRoamingIntervalHours = Integer.parseInt(properties.getProperty("NORMAL_ROAMING_INTERVAL_HOURS"));
            slowRoamingIntervalDays = Integer.parseInt(properties.getProperty("SLOW_ROAMING_INTERVAL_DAYS"));
            fastRoamingSweeps = Integer.parseInt(properties.getProperty("FAST_ROAMING_SWEEPS"));
            normalRoamingSweeps = Integer.parseInt(properties.getProperty("NORMAL_ROAMING_SWEEPS"));

            final String slowRoamingStartTime = properties.getProperty("SLOW_ROAMING_START_TIME");

            // For example, "02:30" gives hour 2 and minute 30, while "0230" or "02:30:00" split
            // into another number of parts and are rejected. Hour and minute ranges are not
            // checked here.
            String[] hourAndMinute = slowRoamingStartTime.split(":");
            if (hourAndMinute.length != 2) {
                throw new InitializationException("Roam config error. Please specify SLOW_ROAMING_START_TIME as HH:mm");
            }
            slowRoamingStartHour = Integer.parseInt(hourAndMinute[0]);
            slowRoamingStartMinute = Integer.parseInt(hourAndMinute[1]);

            log.info("I26253 : <Roaming ConfigInfo> FAST_ROAMING_INTERVAL in minutes = " + fastRoamingIntervalMin);
            log.info("I26255 : <Roaming ConfigInfo> NORMAL_ROAMING_INTERVAL in hours = " + normalRoamingIntervalHours);
            log.info("I26257 : <Roaming ConfigInfo> SLOW_ROAMING_INTERVAL in days = " + slowRoamingIntervalDays);
            log.info("I26254 : <Roaming ConfigInfo> FAST_ROAMING_SWEEPS = " + fastRoamingSweeps);
            log.info("I26256 : <Roaming ConfigInfo> NORMAL_ROAMING_SWEEPS = " + normalRoamingSweeps);
            log.info("L45072 : <Roaming ConfigInfo> SLOW_ROAMING_START_TIME = " + slowRoamingStartTime);

        } catch (IOException | NumberFormatException e) {
            // Only the message text is carried over; the original exception is not attached as the
            // cause.
            throw new InitializationException("Roam config file read error, message: " + e.getMessage());
        }
    }

    public int getFastRoamingIntervalMin() {
        return fastRoamingIntervalMin;
    }

    public int getNormalRoamingIntervalHours() {
        return normalRoamingIntervalHours;
    }

    public int getSlowRoamingIntervalDays() {
        return slowRoamingIntervalDays;
    }

    public int getFastRoamingSweeps() {
        return fastRoamingSweeps;
    }

    public int getNormalRoamingSweeps() {
        return normalRoamingSweeps;
    }

    public int getSlowRoamingStartHour() {
        return slowRoamingStartHour;
    }

    public int getSlowRoamingStartMinute() {
        return slowRoamingStartMinute;
    }
}
