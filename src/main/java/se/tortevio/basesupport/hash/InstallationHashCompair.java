/*
 * One comparison record: the files whose hashes changed, the new files, why the comparison ran,
 * and when the record was created. InstallationHash stores these records in order and replays
 * them.
 */
package se.tortevio.basesupport.hash;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class InstallationHashCompair implements Serializable {

  private static final long serialVersionUID = 578801541118494857L;
  /**
   * Copies the class constant into an ordinary field so it appears in both serialized and JSON
   * forms. It is zero for no-arg construction until updateSerialVUID is called.
   */
  private long serialVUID;

  private List<HashFile> modified;
  private List<HashFile> added;
  private UpdateReason reason;

  private Date date;

  public InstallationHashCompair(final UpdateReason r, final List<HashFile> modified, final List<HashFile> added) {
    this.modified = modified;
    this.added = added;
    this.reason = r;
    this.date = new Date();
    this.serialVUID = serialVersionUID;
  }

  public void updateSerialVUID() {
    this.serialVUID = serialVersionUID;
  }

  @Override
  public String toString() {
    // Lists absolute paths one per line under a modified heading, then an added heading.
    StringBuilder sb = new StringBuilder();
    sb.append("modified :").append("\n");
    for (HashFile f : modified) {
      sb.append(f.getDfile().getAbsolutePath()).append("\n");
    }
    sb.append("added :").append("\n");
    for (HashFile f : added) {
      sb.append(f.getDfile().getAbsolutePath()).append("\n");
    }
    return sb.toString();
  }

  /**
   * Stored per record to tell install scans from pre-update scans.
   */
  public enum UpdateReason {
    INSTALL,
    B4_APPLY_UPDATE;
  }
}
