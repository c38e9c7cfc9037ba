package se.tortevio.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * Entity for the dm_showview table.
 */
@Entity
@Table(name = "dm_showview")
@NamedQueries({
	// FindAllESLsForJob takes its parameter under the lowercase name "jobid", not "jobId".
	@NamedQuery(name = "ESLQueries.FindAllESLsInShowViewDMJob", query = "SELECT s FROM ShowViewDMInfo s"),
	@NamedQuery(name = "ESLQueries.FindAllESLsForJob", query = "SELECT s FROM ShowViewDMInfo s WHERE s.jobId = :jobid")
})
public class ShowViewDMInfo {

	/** The job id. */
	@Column(name = "JOBID")
	private long jobId;

	/** [PK] assigned to device. */
	@Id
	@Column(name = "PLID")
	private long plId;

	/** The register. */
	@Column(name = "REGISTER")
	private long register;

	/** Dummy Constructor. */
	public ShowViewDMInfo() {}

	/**
	 * Instantiates a new show view DM info.
	 *
	 * @param jobId the job id
	 * @param plId the pl id
	 * @param register the register
	 */
	public ShowViewDMInfo(long jobId, long plId, long register) {
		super();
		this.jobId = jobId;
		this.plId = plId;
		this.register = register;
	}

	/**
	 * Gets the job id.
	 *
	 * @return the job id
	 */
	public long getJobId() {
		return jobId;
	}

	/**
	 * Sets the job id.
	 *
	 * @param jobId the new job id
	 */
	public void setJobId(long jobId) {
		this.jobId = jobId;
	}

	/**
	 * Gets the pl id.
	 *
	 * @return the pl id
	 */
	public long getPlId() {
		return plId;
	}

	/**
	 * Sets the pl id.
	 *
	 * @param plId the new pl id
	 */
	public void setPlId(long plId) {
		this.plId = plId;
	}

	/**
	 * Gets the register.
	 *
	 * @return the register
	 */
	public long getRegister() {
		return register;
	}

	/**
	 * Sets the register.
	 *
	 * @param register the new register
	 */
	public void setRegister(long register) {
		this.register = register;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XOR-ing its high half into its low half, as
		// Long.hashCode does. For example, jobId = (1L << 32) + 1 gives 1 ^ 1 = 0.
		result = prime * result + (int) (jobId ^ (jobId >>> 32));
		result = prime * result + (int) (plId ^ (plId >>> 32));
		result = prime * result + (int) (register ^ (register >>> 32));
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ShowViewDMInfo other = (ShowViewDMInfo) obj;
		// Equality covers all three fields, not just the plId key. Two rows with the same plId but
		// a different job or register are unequal. Changing a field alters the hash, so a stored
		// element must not be changed while it is in a hash set.
		if (jobId != other.jobId) {
			return false;
		}
		if (plId != other.plId) {
			return false;
		}
		if (register != other.register) {
			return false;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "ShowViewDMInfo [jobId=" + jobId + ", plId=" + plId + ", register=" + register + "]";
	}

}
