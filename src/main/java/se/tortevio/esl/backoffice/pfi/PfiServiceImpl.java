/*
 * Starts PFI processing. It first queues the message files already in the inbox directory, oldest
 * modification time first, and then starts the directory watcher and the command parser thread.
 * The watcher's watchdog also calls findFiles to requeue the directory after it restarts the
 * watcher.
 */
package se.tortevio.esl.backoffice.pfi;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("PfiService")
public class PfiServiceImpl implements PfiService {

    private static final Logger log = LogManager.getLogger(PfiServiceImpl.class);

    @Autowired
    private PfiConfigurationService pfiConfigurationService;
    @Autowired
    private PfiWatchThread pfiWatchThread;
    @Autowired
    private PfiMessageFileService pfiMessageFileService;
    @Autowired
    private PfiCommandParserThread pfiParserThread;

    @Override
    public void startThreads() {
        // Files already present are queued before the watcher starts, because the watcher only
        // reports files created or modified after it registers.
        findFiles();
        pfiWatchThread.start();
        pfiParserThread.start();
    }

    @Override
    public void findFiles() {
        Path messageFilePath = FileSystems.getDefault().getPath(pfiConfigurationService.messageFilePathName);

        try {
            List<Path> files = new ArrayList<>();

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(messageFilePath)) {
                for (Path p : stream) {
                    files.add(p);
                }
            }

            // If either timestamp cannot be read, the pair counts as equal, so the sort completes
            // instead of failing.
            files.sort((o1, o2) -> {
                try {
                    return Files.getLastModifiedTime(o1).compareTo(Files.getLastModifiedTime(o2));
                } catch (IOException ioException) {
                    return 0;
                }
            });

            // Only regular files are queued; subdirectories appear in the listing but are dropped
            // here.
            files.stream()
                .filter(path -> path.toFile().isFile())
                .forEach(path -> pfiMessageFileService.addToProcessingQueue(path));

        } catch (IOException ex) {
            // If the directory cannot be listed, nothing is queued; startThreads still goes on to
            // start both threads.
            log.error("L52618 : Failed to list message files", ex);
        }
    }
}
