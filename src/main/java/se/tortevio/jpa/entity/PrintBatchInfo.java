/*
 * Maps one row of ecprintbatchinfo to a print batch: a generated id, its name, a timestamp, the
 * printing state, a model id and a user id. Its two named queries use names from
 * PrintManagementQueries: one loads every batch and the other bulk-deletes batches dated up to a
 * cutoff.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import se.tortevio.serverapi.enums.PrintState;

@Entity
@Data
@Table(name = "ecprintbatchinfo")
@AllArgsConstructor
@NoArgsConstructor
@RequiredArgsConstructor
@NamedQueries( {
	// The delete is inclusive, so a batch whose batchDate equals :latestDate is removed too.
	@NamedQuery(name = PrintManagementQueries.FIND_ALL_PRINT_BATCHES, query = "SELECT b FROM PrintBatchInfo b"),
	@NamedQuery(name = PrintManagementQueries.DELETE_OLD_PRINT_BATCHES, query = "DELETE FROM PrintBatchInfo b WHERE b.batchDate <= :latestDate"),
})
public class PrintBatchInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	@Id @GeneratedValue(generator = "PricerGenerator") @Column(name="BATCHID") private int batchID;
	
    @Column(name= "BATCHNAME") @NonNull @Getter private String batchName;
    
    @Temporal(TemporalType.TIMESTAMP) @Column(name = "DATE") private Date batchDate;
    
    @Column(name = "PRINTINGSTATUS") private PrintState printingStatus;
    
    @Column(name = "ECMODEL_ID") @NonNull @Getter private Integer modelID;
    
    @Column(name = "USERID") private String userID;
    
}
