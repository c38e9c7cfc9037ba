/*
 * Watches the message file directory on a background thread and queues the path of each created or
 * modified file. A scheduled watchdog checks for a stalled watcher: the processing queue is empty,
 * yet every file seen on its last run is still in the directory. In that case it stops the watch
 * thread, requeues the directory through PfiService.findFiles and starts a new watch thread.
 * cleanup interrupts the thread, closes the watch service and waits for the thread to end, both on
 * restart and on bean destruction.
 */
package se.tortevio.esl.backoffice.pfi;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import se.tortevio.bootloader.PricerApplicationContextHolder;

/**
 * This thread starts first and looks for files in the message file path (inbox).
 *
 */
@Component("PfiWatchThread")
public class PfiWatchThread {

    private static final Logger log = LogManager.getLogger(PfiWatchThread.class);
    @Autowired
    private PfiConfigurationService pfiConfigurationService;
    @Autowired
    private PfiMessageFileService pfiMessageFileService;
    private WatchService watchService;
    /**
     * Names of the files the watchdog saw on its last run while the queue was empty. An empty set
     * means there is no baseline yet, so no restart can be triggered.
     */
    private Set<String> watchdogFileSet = new HashSet<>();
    private Thread watchThread;

    public void start() {
        watchThread = new Thread(() -> {

            Path messageFilePath = FileSystems.getDefault().getPath(pfiConfigurationService.messageFilePathName);
            try {
                watchService = FileSystems.getDefault().newWatchService();

                // Create and modify events are both queued, so a file written in several steps can
                // be queued more than once.
                messageFilePath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY);

                for (; ; ) {
                    // Blocks until the directory has events; once the watch service is closed,
                    // take throws ClosedWatchServiceException, a RuntimeException, which ends the
                    // loop below.
                    WatchKey wk = watchService.take();

                    for (WatchEvent<?> event : wk.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();

                        // Overflow events carry no file name, so there is no path to queue.
                        if (kind == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }

                        WatchEvent<Path> ev = (WatchEvent<Path>) event;
                        Path filename = ev.context();

                        // The event context is relative to the watched directory; resolving it
                        // gives the full path the parser needs.
                        Path child = messageFilePath.resolve(filename);

                        pfiMessageFileService.addToProcessingQueue(child);

                        //Reset the key - this is needed if you want to receive further watch events
                        wk.reset();
                    }
                }
            } catch (IOException ex) {
                log.error("L52617 : Failed to set up directory watcher.");
            } catch (RuntimeException e) {
                log.warn("L44324 : Runtime Exception", e);
            } catch (InterruptedException e) {
                // ignore interrupt.
            }
        }, "PfiWatchThread");

        watchThread.start();
    }

    @PreDestroy
    public void preDestroy() throws IOException {
        cleanup();
    }

    /**
     * Runs first after five minutes and then every five minutes (300000 ms).
     */
    @Scheduled(initialDelay = 300000, fixedRate = 300000)
    public void watchdog() {

        // A non-empty queue means files are still being worked through, so there is no stall to
        // detect and the baseline is dropped.
        if (!pfiMessageFileService.isQueueEmpty()) {
            log.trace("L44885 : PFI watchdog was not triggered.");
            watchdogFileSet.clear();
            return;
        }

        Path messageFilePath = FileSystems.getDefault().getPath(pfiConfigurationService.messageFilePathName);

        if (messageFilePath.toFile().exists() == false) {
            log.error("L44884 : The PFI message file folder does not exist.");
            return;
        }

        // The filter keeps only regular files, matching what findFiles would queue.
        String[] files = messageFilePath.toFile().list((dir, name) -> new File(dir, name).isFile());

        if (files.length == 0) {
            log.trace("L44886 : PFI watchdog was not triggered.");
            watchdogFileSet.clear();
            return;
        }

        Set<String> currentFiles = new HashSet<>(Arrays.asList(files));

        // Restarts only when every file from the last run is still there. For example, a previous
        // set {a, b} and a current set {a, b, c} trigger a restart, while a current set {b, c}
        // does not.
        if (!watchdogFileSet.isEmpty() && currentFiles.containsAll(watchdogFileSet)) {
            log.warn("L44888 : PFI watchdog is restarting the watch thread");
            watchdogFileSet.clear();
            restart();
        }

        // The current files become the next baseline, including right after a restart.
        watchdogFileSet = currentFiles;
        log.debug("L44887 : PFI watchdog triggered");
    }

    private void cleanup() throws IOException {
        // watchThread is null if start was never called.
        if (watchThread == null) {
            log.debug("L45071 : PfiWatchThread not started, nothing to cleanup.");
            return;
        }

        watchThread.interrupt();
        // Closing the watch service makes a blocked take throw, so the thread exits even though
        // the interrupt alone may not wake it.
        if (watchService != null) {
            watchService.close();
        }
        try {
            // Waiting for the old thread to end keeps two watchers from running at once after a
            // restart.
            watchThread.join();
        } catch (InterruptedException e) {
            log.warn("L44882 : Interrupted while joining thread.");
        }
    }

    private void restart() {
        try {
            cleanup();
            PricerApplicationContextHolder.getBean(PfiService.class).findFiles();
            start();
        } catch (IOException e) {
            // If cleanup fails, findFiles and start are skipped, so no new watcher is started on
            // this run.
            log.warn("L44883 : Exception when cleaning up old watch thread.", e);
        }
    }
}
