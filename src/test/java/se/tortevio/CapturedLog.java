/*
 * Attaches itself to one class's log4j logger when built, raises that logger to TRACE and keeps
 * each formatted message, so a test can check code it cannot reach. await polls the kept messages,
 * count and contains match substrings, and close detaches the appender and drops the level, so
 * open it in try-with-resources.
 */
package se.tortevio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;

/** Records the messages one class logs while open, to see what the code did past a boundary. */
public final class CapturedLog extends AbstractAppender implements AutoCloseable {
  private final Logger logger;
  /**
   * Logging threads append to it while the test reads; any stream over it must hold its lock, as
   * count and contains do.
   */
  private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

  public CapturedLog(Class<?> type) {
    super("captured-" + type.getSimpleName(), null, null, true, Property.EMPTY_ARRAY);
    // Log4j rejects events sent to an appender that has not been started.
    start();
    logger = (Logger) LogManager.getLogger(type);
    logger.addAppender(this);
    // In the configuration, not on the logger: adding another capture's appender resets loggers' own levels.
    Configurator.setLevel(type.getName(), Level.TRACE);
  }

  @Override
  public void append(LogEvent event) {
    messages.add(event.getMessage().getFormattedMessage());
  }

  /** Waits up to the given seconds for a message that contains all the parts. */
  public boolean await(int seconds, String... parts) throws InterruptedException {
    // Checks ten times a second: await(3, ...) checks up to 30 times, then once more after the
    // last sleep.
    for (int i = 0; i < seconds * 10; i++) {
      if (contains(parts)) {
        return true;
      }
      Thread.sleep(100);
    }
    return contains(parts);
  }

  public long count(String part) {
    synchronized (messages) {
      return messages.stream().filter(m -> m.contains(part)).count();
    }
  }

  public boolean contains(String... parts) {
    synchronized (messages) {
      return messages.stream().anyMatch(m -> {
        for (String part : parts) {
          if (!m.contains(part)) {
            return false;
          }
        }
        return true;
      });
    }
  }

  @Override
  public void close() {
    logger.removeAppender(this);
    Configurator.setLevel(logger.getName(), (Level) null);
  }
}
