/*
 * Maps a command entry aimed at one item, found by its id and by up to three fixed SIC columns
 * plus an open set of further SICs kept in a side table. Only the in-memory property list needs to
 * be set, because the inherited callbacks store it as JSON.
 */
package se.tortevio.jpa.entity.backoffice;

import java.util.List;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@DiscriminatorValue("ITEM_UPDATE")
@NamedQueries({
        // Returns the item ids of a single command's entries whose SIC equals :sic in any of the
        // three columns or in the sics collection.
        @NamedQuery(name = "BackOfficeQueries.findBySic",
                query = "SELECT e.itemId FROM BackOfficeItemUpdate e WHERE e.backOfficeCommand.id=:id AND " +
                        "(e.sic1=:sic OR e.sic2=:sic OR e.sic3=:sic OR :sic MEMBER OF e.sics)")
})
public class BackOfficeItemUpdate extends BackOfficePropertyCommandEntry implements BackOfficeItemCommand {
	@Column(name = "ITEM_ID")
	private String itemId;
	@Column(name = "SIC1")
	private String sic1;
	@Column(name = "SIC2")
	private String sic2;
	@Column(name = "SIC3")
	private String sic3;
	@ElementCollection
	@CollectionTable(name = "backoffice_command_entry_sic", joinColumns = @JoinColumn(name = "BACKOFFICE_COMMAND_ENTRY_ID"))
	@Column(name = "SIC")
	private Set<String> sics;
	@Transient
	private List<BackOfficePropertyUpdate> propertyUpdates;

	// Leaves every SIC field and sics null, so findBySic cannot match this entry until one of them
	// is filled.
	public BackOfficeItemUpdate(String itemId, List<BackOfficePropertyUpdate> propertyUpdates) {
		this.itemId = itemId;
		this.propertyUpdates = propertyUpdates;
	}

}
