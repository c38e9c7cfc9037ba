/*
 * Plain data holder linking an item id to an ESL barcode with a visibility flag; Lombok generates
 * accessors, equality and both constructors.
 */
package se.tortevio.item;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ItemLink {
  private ValidItemId itemId;
  private ValidESLBarcode barcode;
  private boolean visible;

}
