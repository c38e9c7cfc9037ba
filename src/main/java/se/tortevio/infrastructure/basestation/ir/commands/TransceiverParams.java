/*
 * Parameter codes for the transceiver parameter field of TD_GETTRXPAR frames, as TRXCommand passes
 * them through getValue.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

public enum TransceiverParams {
    
	TRXPAR_LEDS(2),
	TRXPAR_SWID(3),
	TRXPAR_HWID(5),
	TRXPAR_TYPE(7),  
	TRXPAR_RXTXCTL(9),
	TRXPAR_TESTMODE(11),
	TRXPAR_PROT(12), 
	TRXPAR_THRESH(15),
	TRXPAR_IQOFFSET(17),
	TRXPAR_STATUS(18),
	TRXPAR_TRSHMULT(19),
	TRXPAR_STAT1(20),
	TRXPAR_STAT2(21),
	TRXPAR_STAT3(22),
	TRXPAR_STAT4(23),
	TRXPAR_STAT5(24),
	TRXPAR_STAT6(25),
	TRXPAR_STAT7A(26),
	TRXPAR_STAT7B(27),
	TRXPAR_STAT8(28),
	TRXPAR_STAT9(29),
	TRXPAR_STAT10(30),
	TRXPAR_STAT11(31),
	TRXPAR_STAT12A(32),
	TRXPAR_STAT12B(33),
	TRXPAR_DELAY(34),
	TRXPAR_DEBUG(35),
	TRXPAR_LEDCHAIN(36),
	TRXPAR_HWSTATUS(37),
	TRXPAR_PWRMIN(38),
	TRXPAR_DDSVAL(39),
	TRXPAR_PWMVAL(40),
	TRXPAR_IRDUTYVAL(41),
	TRXPAR_DCOFFSET(42),
	TRXPAR_DISPLAY(43),
	TRXPAR_PLDVERSION(44),
	TRXPAR_CORRECTIONTABLEON(49), 
	TRXPAR_RXDATA(65),
	TRXPAR_NDLEV(67),
	TRXPAR_TRXNAME(86),
	TRXPAR_C3MODE(89),
	TRXPAR_HWID_REAL(96);  
    
    /**
     * Every code is between 2 and 96, so the byte cast in getValue keeps each one unchanged.
     */
    private int val;
    
	private TransceiverParams(int val) {
	        this.val = val;
	}
	
	public byte getValue(){
		 return (byte) val;
	}
}
