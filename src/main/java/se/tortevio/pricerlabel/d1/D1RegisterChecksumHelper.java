/*
 * Tracks one register's checksum pair. setNewChecksum stages new values and marks a change, and
 * updateLastSent copies them into the last-sent fields only after such a change. Lombok generates
 * the other accessors and keeps the getters for the new values private.
 */
package se.tortevio.pricerlabel.d1;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Data
@EqualsAndHashCode
public class D1RegisterChecksumHelper {
  private int lastSentESLChecksum;
  @Getter(AccessLevel.PRIVATE)
  private int newESLChecksum;
  private String lastSentChecksum;
  @Getter(AccessLevel.PRIVATE)
  private String newChecksum;
  private boolean checksumChanged = false;
  
  public D1RegisterChecksumHelper(String lastSentChecksum, int newESLChecksum) {
      this.lastSentChecksum = lastSentChecksum;
      this.newESLChecksum = newESLChecksum;
  }
  
  public void setNewChecksum(String newChecksum, int newESLChecksum) {
      this.newChecksum = newChecksum;
      this.newESLChecksum = newESLChecksum;
      this.checksumChanged = true;
  }
  
  public void updateLastSent() {
      if (checksumChanged) {
          lastSentChecksum = newChecksum;
          lastSentESLChecksum = newESLChecksum;
      }
  }
}
