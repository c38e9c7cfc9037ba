/*
 * Serializable holder pairing a key barcode string with a state string, each read and replaced
 * independently through plain getters and setters.
 */
package se.tortevio.r3_3.remote;

import java.io.Serializable;

public class RemoteIRKey implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String irKeyBarcode;
	private String irKeyState;

	public String getIrKeyBarcode() {
		return irKeyBarcode;
	}
	public void setIrKeyBarcode(String irKeyBarcode) {
		this.irKeyBarcode = irKeyBarcode;
	}
	public String getIrKeyState() {
		return irKeyState;
	}
	public void setIrKeyState(String irKeyState) {
		this.irKeyState = irKeyState;
	}
}
