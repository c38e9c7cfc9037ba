/*
 * Restarts Jetty web app contexts when compiled `.class` files change under their source folders.
 * The first `watchWebApp` call creates a `WatchService` and a background thread. Each call
 * registers every directory of one folder and records folder to context in a shared map. Every
 * five seconds the thread drains pending events, matches changed paths to contexts by folder
 * prefix, and stops and starts each matched context once. `destroy` interrupts and joins the
 * thread.
 */
package se.tortevio.webcontainer;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.assertj.core.util.Sets;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.stereotype.Component;

import se.tortevio.esl.enterprise_server.EnterpriseServerService;

@Component
public class WebContainerReloader {

	private static final Logger log = LogManager.getLogger(WebContainerReloader.class);
	
	private WatchService watchService;
	
	/**
	 * Concurrent because `watchWebApp` writes it on the caller's thread while the watcher thread
	 * reads it.
	 */
	private Map<Path, WebAppContext> watchedWebApps = Maps.newConcurrentMap();
	
	private Thread thread;

	private void run() {
		while(true) {
			try {
				// Waiting first lets a burst of changes, such as a full recompile, collapse into
				// one restart per context.
				Thread.sleep(5000);
				Set<WebAppContext> webAppsToReload = Sets.newHashSet();
				// `take` blocks until at least one key is ready; `poll` then returns the remaining
				// ready keys and `null` once none are left, which ends the loop.
				for(WatchKey key = watchService.take(); key != null; key = watchService.poll()) {
					for(WatchEvent<?> event : key.pollEvents()) {
						WatchEvent.Kind watchEventKind = event.kind();
						// Overflow means events were lost, and its context is not a path, so it
						// cannot be resolved.
						if (watchEventKind == StandardWatchEventKinds.OVERFLOW) {
							continue;
						}
						// The event context is relative to the watched directory, so it is
						// resolved against that directory to get a full path for the prefix match.
						Path filePath = ((Path) key.watchable()).resolve((Path)event.context());
						if (!Files.isDirectory(filePath) && filePath.toFile().getName().endsWith(".class")) {
							watchedWebApps.forEach((warPath, webApp) -> {
								if (filePath.startsWith(warPath)) {
									webAppsToReload.add(webApp);
								}
							});
						}
					}
					
					// Without a reset the key stops queuing events for its directory.
					key.reset();
				}
				webAppsToReload.forEach(webAppContext -> {
					try {
						log.info("L45916 : Reloading web apps {}", webAppContext.getWar());
						webAppContext.stop();
						webAppContext.start();
					} catch (Exception e) {
						// A failed restart is logged and does not stop the remaining contexts from
						// being restarted.
						log.warn("L45915 : Failed to reload web app {}", webAppContext.getWar());
					}
				});
				webAppsToReload.clear();
			} catch (InterruptedException e) {
				// `destroy` interrupts the thread, which ends the loop.
				break;
			}
		}
	}

	public void watchWebApp(Path warPath, WebAppContext webAppContext) {
		try {
			if (watchedWebApps.isEmpty()) {
				initialize();
			}
			Files.walkFileTree(warPath, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
			        // A `WatchService` sees only direct children of a registered directory, so
			        // every directory in the tree is registered separately.
			        dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
					return FileVisitResult.CONTINUE;
				}
			});
			watchedWebApps.put(warPath, webAppContext);
		} catch(IOException e) {
			log.warn("L45911 : Failed to watch web app");
		}
	}

	private void initialize() {
		try {
			watchService = FileSystems.getDefault().newWatchService();
			thread = new Thread(WebContainerReloader.this::run, EnterpriseServerService.class.getName());
			thread.start();
		} catch (IOException e) {
			log.warn("L45910 : Failed to initialize WebContainerReloader");
		}
	}
	
	@PreDestroy
	private void destroy() throws InterruptedException {
		if (thread != null) {
			thread.interrupt();
			// Waits at most 10 seconds for the thread to finish.
			thread.join(10000);
			thread = null;
		}
	}
}
