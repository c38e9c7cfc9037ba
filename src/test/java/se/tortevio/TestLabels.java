package se.tortevio;

import java.util.Collections;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.dbaccess.IConnection;
import se.tortevio.dbaccess.IDBFactory;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.pricerlabel.PLDBManager;

/** Labels stored the way the link job stores them, with unique barcodes. */
public final class TestLabels {

  private TestLabels() {
  }

  public static ValidESLBarcode create(ESLState state, String typeId) throws Exception {
    String digits = String.format("%012d", (System.nanoTime() / 1000) % 1_000_000_000_000L);
    ValidESLBarcode barcode = new ValidESLBarcode("B" + digits + typeId);
    IDBFactory db = RunningServer.bean(IDBFactory.class);
    IConnection con = db.createConnection();
    try {
      ((PLDBManager) RunningServer.start().getBean("PLDBManager")).insertPricerLabelInfo(con, barcode, (byte) state.getId(),
          new Subcell("T1", null, Collections.emptySet(), false, null, 0, 0, 0, null), null);
    } finally {
      db.freeConnection(con);
    }
    return barcode;
  }
}
