/*
 * Checked BSException subtype that always carries an error message, so handlers catching
 * BSException also receive it.
 */
package se.tortevio.basesupport.exceptions;

public class BasestationNotReadyException extends BSException {

  private static final long serialVersionUID = 1L;

  public BasestationNotReadyException(String szErrorString) {
    super(szErrorString);
  }
  

}
