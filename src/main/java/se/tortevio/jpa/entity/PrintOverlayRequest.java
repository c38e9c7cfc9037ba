package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import se.tortevio.serverapi.enums.PrintState;

/**
 * The Class PrintOverlayRequest.
 */
@Data
@Entity
@Table(name = "ecprintoverlayrequest")
@AllArgsConstructor
@NoArgsConstructor
@NamedQueries({
	// FindOverlaysFromBatchId compares the PrintBatchInfo association, so the :batchID parameter
	// must be a PrintBatchInfo entity, not a numeric id.
	@NamedQuery(name = "PrintManagementQueries.FindAllPrintRequests", query = "SELECT b FROM PrintOverlayRequest b"),
	@NamedQuery(name = "PrintManagementQueries.FindOverlaysFromBatchId", query = "SELECT b FROM PrintOverlayRequest b WHERE b.batchID = :batchID") })
public class PrintOverlayRequest implements Serializable {

	/** The Constant UNKOWEN_MODEL_ID. */
	public static final int UNKOWEN_MODEL_ID = 0;

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The request id. */
	@Id
	@GeneratedValue(generator = "PricerGenerator")
	@Column(name = "REQUESTID")
	private int requestID;

	/** The batch id. */
	@NonNull
	@ManyToOne
	@JoinColumn(name = "BATCHID")
	private PrintBatchInfo batchID;

	/** The item id. */
	@NonNull
	@Column(name = "ITEMIDREF")
	private String itemID;

	/** The print state. */
	@Column(name = "PRINTSTATE")
	private PrintState printState;

	/** The model id. */
	@NonNull
	@Column(name = "ECMODEL_ID")
	private Integer modelID;

	/** The last printed time. */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "LASTPRINTEDTIME")
	private Date lastPrintedTime;

	/** The created time. */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATEDTIME")
	private Date createdTime;

	/** The no of copies. */
	@Column(name = "NOOFCOPIES")
	private Integer NoOfCopies;

	/**
	 * Instantiates a new print overlay request with the required fields.
	 *
	 * @param batchID the batch id
	 * @param itemID the item id
	 * @param modelID the model id
	 */
	@ConstructorProperties({ "batchID", "itemID", "modelID" })
	public PrintOverlayRequest(@NonNull PrintBatchInfo batchID, @NonNull String itemID, @NonNull Integer modelID) {
		// Lombok @NonNull adds null checks ahead of these assignments, so a null argument throws
		// NullPointerException. requestID stays 0 until the generator assigns it on persist.
		// printState, the two times and NoOfCopies stay null until set.
		this.batchID = batchID;
		this.itemID = itemID;
		this.modelID = modelID;
	}

}
