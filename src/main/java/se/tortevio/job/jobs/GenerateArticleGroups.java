/*
 * Scheduled job that has the article group service recompute its groups before executeJob returns.
 * It returns OK when computeGroups completes and FAILED when it throws
 * PricerCloudCommunicationException. Any other exception leaves executeJob unhandled.
 */
package se.tortevio.job.jobs;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.Remote.RemoteSchedulableJob;
import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.esl.articlegroups.ArticleGroupServiceInternal;
import se.tortevio.job.SchedulableJob;

/**
 * Make the ArticleGroupService regenerate / update its content.
 *
 */
@Component("GenerateArticleGroups")
public class GenerateArticleGroups extends SchedulableJob {
    private static final Logger log = LogManager.getLogger(GenerateArticleGroups.class);
    @Autowired
    private ArticleGroupServiceInternal articleGroupService;

    @Override
    public boolean hasDuration() {
        // computeGroups finishes before executeJob returns, so no duration is needed.
        return false;
    }

    @Override
    public List<RemoteSchedulableJob.ExtraParameter> getExtraParameters() throws Exception {
        // No parameters needed for this job.
        return null;
    }

    @Override
    public ExecuteJobStatus executeJob(int scheduledJobId, Integer durationInMinutes, Map<String, String> extraParameters) {
        // If cloud is not available, the job fails.
        try {
            this.articleGroupService.computeGroups();
            return ExecuteJobStatus.OK;
        } catch (PricerCloudCommunicationException e) {
            // The exception detail is not logged; the FAILED status is what reports the outcome to
            // the scheduler.
            log.debug("L45111 : Cloud communication failure.");
            return ExecuteJobStatus.FAILED;
        }
    }
}
