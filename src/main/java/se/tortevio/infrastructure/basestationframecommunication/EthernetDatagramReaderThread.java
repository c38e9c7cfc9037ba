/*
 * Receives UDP datagrams on the syslog port 514 on a thread that the constructor starts. Each
 * datagram goes to the HSBS_Logger_Template log4j 1.x logger, prefixed with the sender's host
 * address. The level comes from the syslog priority in the first angle brackets of the message:
 * its low three bits are the syslog severity, mapped to FATAL, ERROR, WARN, INFO or DEBUG. Socket
 * setup runs before the thread starts; if it fails, the thread keeps sleeping instead of reading.
 */
package se.tortevio.infrastructure.basestationframecommunication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EthernetDatagramReaderThread implements Runnable {
    private static final Logger log = LogManager.getLogger(EthernetDatagramReaderThread.class);
    public static final int BS_SYSLOG_PORT = 514;
    
    private DatagramSocket socket = null;
    /**
     * receive truncates a datagram longer than this many bytes to the buffer size.
     */
    private static final int BUFFER_SIZE = 10000;
    /**
     * One packet object is reused for every receive.
     */
    private DatagramPacket packet = null;

    public EthernetDatagramReaderThread() {
        initialize();
        Thread oReader = new Thread(this);
        oReader.setName("EthernetDataReader");
        // MAX_PRIORITY - 2 is priority 8 on the standard 1 to 10 scale.
        oReader.setPriority(Thread.MAX_PRIORITY - 2);
        oReader.start();
    }

    private void initialize() {
        try {
            socket = new DatagramSocket(BS_SYSLOG_PORT);
            packet = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
            packet.setPort(BS_SYSLOG_PORT);
        } catch (Exception e) {
            log.error("E14204 : Exception Occured creating datagram socket for port " + BS_SYSLOG_PORT + " "
                    + e.getMessage());
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                if (socket != null) {
                    socket.receive(packet);
                    byte[] packetData = packet.getData();
                    int offset = packet.getOffset();
                    int len = packet.getLength();

                    // Only the received length is decoded, using the platform default charset, so
                    // bytes left in the buffer from a longer earlier datagram are ignored.
                    String msg = new String(packetData, offset, len);

                    logDatagramMessage(packet.getAddress().getHostAddress(), msg);

                } else {
                    Thread.sleep(2000);
                }
            } catch (Exception e) {

                try {
                    // The pause keeps a repeating receive failure from spinning the loop; an
                    // interrupt during it is logged and the loop goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    log.error("E14208 : Exception Occured in Ethernet reader Thread " + e1.getMessage());
                    log.debug("D14207 : Exception Occured in Ethernet reader Thread ", e1);
                }

                log.error("E14206 : Exception Occured while reading from Socket for BS "
                        + packet.getAddress().getHostAddress() + " " + e.getMessage());
                log.debug("D14205 : Exception Occured while reading from Socket for BS "
                        + packet.getAddress().getHostAddress() + " ", e);

            }

        }
    }

    private void logDatagramMessage(String baseStationAddress, String message) {
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("HSBS_Logger_Template");

        String messageLogLevel = getMessageLoggingLevel(message);
        String logMsg = baseStationAddress + " - " + message;

        if (logger != null) {
            switch (messageLogLevel) {
                case "DEBUG":
                    logger.debug(logMsg);
                    break;

                case "INFO":
                    logger.info(logMsg);
                    break;

                case "WARN":
                    logger.warn(logMsg);
                    break;

                case "ERROR":
                    logger.error(logMsg);
                    break;

                case "FATAL":
                    logger.fatal(logMsg);
                    break;

                default:
                    break;

            }
        }
    }

    private String getMessageLoggingLevel(String message) {

        int codeStartIndex = message.indexOf("<");
        int codeEndIndex = message.indexOf(">");

        // A message lacking a '<' or '>' can make substring or parseInt throw; that exception
        // reaches run's catch, and the datagram is not logged.
        String code = message.substring(codeStartIndex + 1, codeEndIndex);
        return getLevel(code);

    }

    private String getLevel(String code) {
        int levelCode = -1;

        // Example: <134> gives 134, which is 10000110 in binary; the last three bits, 110, are 6,
        // so the level is INFO.
        String binaryLogLevel = Integer.toBinaryString(Integer.parseInt(code));

        int len = binaryLogLevel.length();
        String log = binaryLogLevel;
        if (len > 3) {
            log = binaryLogLevel.substring((len - 3), len);
        }

        levelCode = Integer.parseInt(log, 2);

        String logLevel = "Unknown Log Level";
        if (levelCode >= 0 && levelCode <= 2) {
            logLevel = "FATAL";
        } else if (levelCode == 3) {
            logLevel = "ERROR";
        } else if (levelCode == 4) {
            logLevel = "WARN";
        } else if (levelCode >= 5 && levelCode <= 6) {
            logLevel = "INFO";
        } else if (levelCode == 7) {
            logLevel = "DEBUG";
        }

        return logLevel;
    }

}
