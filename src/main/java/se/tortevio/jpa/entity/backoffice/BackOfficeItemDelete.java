/*
 * Item delete entry, told apart by the ITEM_DELETE discriminator. Its only data is the item id,
 * whose Lombok getter also serves BackOfficeItemCommand.
 */
package se.tortevio.jpa.entity.backoffice;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode(callSuper = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@DiscriminatorValue("ITEM_DELETE")
public class BackOfficeItemDelete extends BackOfficeCommandEntry implements BackOfficeItemCommand {

	@Column(name = "ITEM_ID")
	private String itemId;
}
