/*
 * Serializable snapshot of three integer identifiers and a list of DiagnosticsInfoSubcell entries;
 * Lombok @Data generates accessors, equals, hashCode and toString.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DiagnisticsInfoSubcellService implements Serializable {
	
	private int idHashCodeRWL;
	private int idHashCodeR;
	private int idHashCodeW;
	private List<DiagnosticsInfoSubcell> subcells = new ArrayList<>();
	private String nullPtrErrorInfo;
	
	public DiagnisticsInfoSubcellService(int idHashCodeRWL, int idHashCodeR, int idHashCodeW) {
		this.idHashCodeRWL = idHashCodeRWL;
		this.idHashCodeR = idHashCodeR;
		this.idHashCodeW = idHashCodeW;
	}
	
	/**
	 * Error form: stores only the text, so the identifiers stay 0 and subcells stays empty.
	 */
	public DiagnisticsInfoSubcellService(String nullPtrErrorInfo) {
		this.nullPtrErrorInfo = nullPtrErrorInfo;
	}
	
	
}
