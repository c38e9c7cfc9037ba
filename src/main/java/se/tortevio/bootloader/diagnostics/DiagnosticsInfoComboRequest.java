/*
 * Serializable holder that pairs a PL request with its PLFT request and response. The one-string
 * constructor instead carries only error text and leaves all three request fields null.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;

@Data
public class DiagnosticsInfoComboRequest implements Serializable {
	
	private DiagnosticsInfoPLRequest plRequest;
	private DiagnosticsInfoPLFTRequest plftRequest;
	private DiagnosticsInfoPLFTResponse plftResponse;
	private String nullPtrErrorInfo;
	
	public DiagnosticsInfoComboRequest(DiagnosticsInfoPLRequest plRequest, DiagnosticsInfoPLFTRequest plftRequest, DiagnosticsInfoPLFTResponse plftResponse) {
		this.plRequest = plRequest;
		this.plftRequest = plftRequest;
		this.plftResponse = plftResponse;
	}
	
	public DiagnosticsInfoComboRequest(String nullPtrErrorInfo) {
		this.nullPtrErrorInfo = nullPtrErrorInfo;
	}
	
}
