/*
 * Holds message file paths waiting to be processed in an unbounded blocking queue: producers add
 * paths, a consumer blocks in takeNext until one is available, and each add or take publishes the
 * new queue length to the PFI server status.
 */
package se.tortevio.esl.backoffice.pfi;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.esl.server.ServerStatusServiceInternal;

@Service("PfiMessageFileService")
public class PfiMessageFileServiceImpl implements PfiMessageFileService {

    private BlockingQueue<Path> queue = new LinkedBlockingQueue<>();
    @Autowired
    private ServerStatusServiceInternal serverStatusService;

    @Override
    public void addToProcessingQueue(Path filePath) {
        queue.add(filePath);
        serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.MESSAGEFILE_QUEUE_LENGTH, queue.size());
    }

    @Override
    public Path takeNext() throws InterruptedException {
        // Blocks until a path is queued; afterwards the status shows the remaining queue length
        // and the name of the file just taken.
        Path p = queue.take();
        serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.MESSAGEFILE_QUEUE_LENGTH, queue.size());
        serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.MESSAGEFILE_NAME, p.getFileName().toString());
        return p;
    }

    @Override
    public boolean isQueueEmpty() {
        return queue.isEmpty();
    }
}
