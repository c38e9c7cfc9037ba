/*
 * Holds an immutable snapshot of one transmission: base station name, subcell, protocol name,
 * start time and its TransmissionPriority. Lombok's @Data adds getters, equals, hashCode and
 * toString, but no setters, since every field is final.
 */
package se.tortevio.basesupport.pojo.transmission;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Data class describing the status of a transmission.
 */
@SuppressWarnings("serial")
@Data
public class TransmissionStatus implements Serializable {
  
  private final String bsName;
  private final String subcell;
  private final String protocolName;
  private final Date startTransmissionTime;
  private final TransmissionPriority priority;
  
  /**
   * Names the constructor parameters so bean-based tools can build the object by property name.
   */
  @ConstructorProperties({"bsName", "subcell", "protocolName", "startTransmissionTime", "priority"})
  public TransmissionStatus(String bsName, String subcell, String protocolName, Date startTransmissionTime,
      TransmissionPriority priority) {
    this.bsName = bsName;
    this.subcell = subcell;
    this.protocolName = protocolName;
    this.startTransmissionTime = startTransmissionTime;
    this.priority = priority;
  }   
  
}
