/*
 * Checked base exception carrying an optional message, extended by BasestationNotReadyException.
 */
package se.tortevio.basesupport.exceptions;

public class BSException extends Exception {

  private static final long serialVersionUID = 1L;
  
  public BSException() {
    
  }
  
  public BSException(String szMessage) {
    super(szMessage);
  }
}
