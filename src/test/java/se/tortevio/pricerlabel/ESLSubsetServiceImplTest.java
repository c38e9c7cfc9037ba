/*
 * Inserts two labels directly into pricerlabel with type 999 and links each through eclink. One
 * label is in state OK and linked to an item. The other waits for update and is linked to "-1",
 * which marks it as an IR key. The test then checks subset membership with the IR-key flag off and
 * on, and that getNof counts the same labels as the ALL_LINKED list. Rows are deleted in finally.
 */
package se.tortevio.pricerlabel;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.webcontainer.PublicServicesImpl;

/**
 * Label subsets (getNoOfESLs/getESLs) select linked labels by state and leave IR keys (links
 * to item "-1") out unless asked for.
 */
public class ESLSubsetServiceImplTest {

  @Test
  public void subsetsSelectLinkedLabelsByStateAndIrKey() throws Exception {
    ESLSubsetService subsets = RunningServer.bean(PublicServicesImpl.class).getEslSubsetService();
    // Picks an id in 900000000000 plus less than 99999999999, so okId + 1 still has twelve digits;
    // e.g. 123 gives 900000000123 and barcode "A9000000001230999".
    long okId = 900000000000L + ThreadLocalRandom.current().nextLong(99999999999L);
    long irKeyId = okId + 1;
    String ok = label(okId, ESLState.OK, "subset-item");
    String irKey = label(irKeyId, ESLState.WAITING_FOR_UPDATE, "-1");
    try {
      List<ValidESLBarcode> linked = subsets.getSubset(null, ESLSubset.ALL_LINKED, false);
      assertThat(linked).contains(new ValidESLBarcode(ok)).doesNotContain(new ValidESLBarcode(irKey));
      // The count for ALL_LINKED must match the list without IR keys, so getNof leaves IR keys out
      // too.
      assertThat(subsets.getNof(ESLSubset.ALL_LINKED)).isEqualTo(linked.size());
      // With the flag true the IR key appears in ALL_LINKED.
      assertThat(subsets.getSubset(null, ESLSubset.ALL_LINKED, true)).contains(new ValidESLBarcode(irKey));
      assertThat(subsets.getSubset(null, ESLSubset.LINKED_OK_STATE, false)).contains(new ValidESLBarcode(ok));
      assertThat(subsets.getSubset(null, ESLSubset.WAITING_FOR_UPDATE, true))
          .contains(new ValidESLBarcode(irKey)).doesNotContain(new ValidESLBarcode(ok));
    } finally {
      // Link rows are removed first, since they refer to the label rows by PLID.
      TestDb.update("DELETE FROM eclink WHERE LINPLIDREF IN (?, ?)", okId, irKeyId);
      TestDb.update("DELETE FROM pricerlabel WHERE PLID IN (?, ?)", okId, irKeyId);
    }
  }

  private static String label(long plId, ESLState state, String itemId) throws Exception {
    // The barcode is "A", the twelve-digit PLID and "0999", matching type 999 set in the row.
    String barcode = "A" + plId + "0999";
    TestDb.update("INSERT INTO pricerlabel (PLBARCODE, PLID, PLSTATE, PLTYPEIDREF) VALUES (?, ?, ?, 999)",
        barcode, plId, state.getId());
    TestDb.update("INSERT INTO eclink (LINITEMIDREF, LINPLIDREF, VISIBLE) VALUES (?, ?, 1)", itemId, plId);
    return barcode;
  }
}
