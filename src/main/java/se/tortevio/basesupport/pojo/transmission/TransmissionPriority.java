/*
 * Enumerates the categories a transmission can be classified under, from RealTime declared first
 * to NeverTransmit last, and offers static helpers that each return a fresh EnumSet grouping some
 * of them for broadcast, optional calibration and real-time checks.
 */
package se.tortevio.basesupport.pojo.transmission;

import java.util.EnumSet;

/**
 * TransmissionPriority classifies the type of transmission
 */

public enum TransmissionPriority {
  RealTime,                       // first preferred
  PosterLink, 
  BroadcastSetBasepageBatch, 
  BroadcastLedKeepAlive, 
  Link, 
  RoamAfterInteractiveLink, 
  LinkBatch,
  Unlink, 
  UnlinkBatch, 
  Update, 
  UpdateBatch, 
  AddressedSetBasepage, 
  AddressedSetBasepageBatch, 
  InfoPage, 
  JobsBatch, 
  Preload, 
  SNAC, 
  GenerateIrPos, 
  Roaming,
  NeverTransmit;
  
  public boolean isRealTime() {
    return this == RealTime;
  }
  
  public static EnumSet<TransmissionPriority> getAllBroadcastPriorities() {
    return EnumSet.of(BroadcastLedKeepAlive, BroadcastSetBasepageBatch);    
  }
  
  /**
   * Adds Link, RealTime and Unlink to the two broadcast constants; a new set is built on each
   * call, so a caller may change it freely.
   */
  public static EnumSet<TransmissionPriority> getAllOptionalCalibrationPriorities() {
    return EnumSet.of(BroadcastLedKeepAlive, BroadcastSetBasepageBatch, Link, RealTime, Unlink);    
  }  
  
  public static EnumSet<TransmissionPriority> getAllRealTimePriorities() {
    return EnumSet.of(RealTime);    
  }  
  
}
