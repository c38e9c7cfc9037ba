package se.tortevio.job;

import se.tortevio.job.jobs.BackupData;
import se.tortevio.job.jobs.CheckESLBattery;
import se.tortevio.job.jobs.CreatePFI;
import se.tortevio.job.jobs.DisableSubcell;
import se.tortevio.job.jobs.ESLAudit;
import se.tortevio.job.jobs.ESLAuditClassic;
import se.tortevio.job.jobs.FingerprintCalibrationJob;
import se.tortevio.job.jobs.GenerateArticleGroups;
import se.tortevio.job.jobs.GenerateIRPosData;
import se.tortevio.job.jobs.GenerateReport;
import se.tortevio.job.jobs.PurgeData;
import se.tortevio.job.jobs.RefreshDMScreen;
import se.tortevio.job.jobs.RefreshLinkedESLs;
import se.tortevio.job.jobs.SaveESLBattery;
import se.tortevio.job.jobs.ShowView;
import se.tortevio.job.jobs.ShowViewDM;
import se.tortevio.job.jobs.ShowViewSmartTag;

/**
 * Enum to describe the different types of jobs, that can be created/scheduled
 */
public enum SchedulableJobType {

	/**
	 * Each constant binds a job type to the SchedulableJob subclass run for it. Constant names
	 * need not equal class names, as FingerprintCalibration shows. Classes that are absent from
	 * this list, such as CheckFirmwareDM and ESLFirmwareUpgrade, cannot be chosen through this
	 * enum.
	 */
	DisableSubcell(DisableSubcell.class),
	BackupData(BackupData.class),
	ShowView(ShowView.class),
	GenerateReport(GenerateReport.class),
	CheckESLBattery(CheckESLBattery.class),
	ESLAudit(ESLAudit.class),
	ESLAuditClassic(ESLAuditClassic.class),
	PurgeData(PurgeData.class),
	CreatePFI(CreatePFI.class),
	RefreshLinkedESLs(RefreshLinkedESLs.class),
	RefreshDMScreen(RefreshDMScreen.class),
	ShowViewDM(ShowViewDM.class),
	ShowViewSmartTag(ShowViewSmartTag.class),
	SaveESLBattery(SaveESLBattery.class),
	GenerateIRPosData(GenerateIRPosData.class),
	FingerprintCalibration(FingerprintCalibrationJob.class),
	GenerateArticleGroups(GenerateArticleGroups.class);

	/**
	 * Fixed per constant at construction and never reassigned.
	 */
	private final Class<? extends SchedulableJob> jobClass;

	/**
	 * Constructor to create new scheduled job types.
	 * @param jobClass Class of the job which should be executed when using this SchedulableJobType. Needs to be a subclass of {@link SchedulableJob}.
	 */
	SchedulableJobType(Class<? extends SchedulableJob> jobClass) {
		this.jobClass = jobClass;
	}

	/** Gets the actual class of the Job associated with the enum. */
	public Class<? extends SchedulableJob> getJobClass() {
		return jobClass;
	}
}
