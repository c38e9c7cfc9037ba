/*
 * Drains completed back-office commands: for each one it writes a PFI or pick-list result file
 * when the command names one, then removes the command. The result thread calls process in the
 * background, and processResponses lets other code ask that thread for another pass.
 */
package se.tortevio.esl.backoffice;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.esl.backoffice.pfi.PfiResultFileWriter;
import se.tortevio.esl.backoffice.picklist.PickListResultFileWriter;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

@Service("BackOfficeResultService")
public class BackOfficeResultService {
    private static final Logger log = LogManager.getLogger(BackOfficeResultService.class);

    @Autowired
    private BackOfficeResultThread backOfficeResultThread;

    @Autowired
    private BackOfficeCommandService backOfficeCommandService;

    @Autowired
    private PfiResultFileWriter pfiResultFileWriter;

    @Autowired
    private BackOfficeStatisticsServiceInternal backOfficeStatisticsService;

    @Autowired
    private PickListResultFileWriter pickListResultFileWriter;

    @Autowired
    private ServerStatusServiceInternal serverStatusService;

    public void processResponses() {
        backOfficeResultThread.processResponses();
    }

    void process() {
        List<BackOfficeCommand> completedCommands = backOfficeCommandService.getCompleted();

        // Command history and job statistics are updated only when at least one command completed,
        // and each is updated once per pass rather than once per command.
        if (!completedCommands.isEmpty()) {
            serverStatusService.updateBackOfficeCommandHistory(-1L);
        }

        for (BackOfficeCommand backOfficeCommand : completedCommands) {
            String resultFileName = backOfficeCommand.getResultFileName();
            if (resultFileName != null) {
                log.debug("L52683 : Creating result file for command: " + backOfficeCommand.getId());

                // The prefix picks the writer and is stripped before the name is passed on, so
                // "pfi:out.res" makes the PFI writer write "out.res".
                if (resultFileName.startsWith("pfi:")) {
                    pfiResultFileWriter.writeResultFile(resultFileName.substring(4), backOfficeCommand);
                } else if (resultFileName.startsWith("picklist:")) {
                    pickListResultFileWriter.writeResultFile(resultFileName.substring(9), backOfficeCommand);
                } else {
                    log.error("L52685 : Unknown result file type.");
                }
            }
            // Removal happens whether or not a result file was written, including for an unknown
            // prefix, so each completed command is handled only once.
            backOfficeCommandService.removeCommand(backOfficeCommand);
        }

        if (!completedCommands.isEmpty()) {
            backOfficeStatisticsService.updateJobStatistics();
        }

    }

}
