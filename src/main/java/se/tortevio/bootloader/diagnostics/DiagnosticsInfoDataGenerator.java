/*
 * Serializable record of a data generator description and an integer lock identifier. The
 * one-string constructor stores only error text, leaving the description null and the identifier
 * 0.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;

import lombok.Data;

@Data
public class DiagnosticsInfoDataGenerator implements Serializable {
	
	private String dataGenerator;
	private int idHashCodeDataGenLock;
	private String nullPtrErrorInfo;
	
	public DiagnosticsInfoDataGenerator(String dataGenerator, int idHashCodeDataGenLock) {
		this.dataGenerator = dataGenerator;
		this.idHashCodeDataGenLock = idHashCodeDataGenLock;
	}
	
	public DiagnosticsInfoDataGenerator(String nullPtrErrorInfo) {
		this.nullPtrErrorInfo = nullPtrErrorInfo;
	}
	
}
