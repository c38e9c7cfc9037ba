package se.tortevio.infrastructure.basestationframecommunication;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that parses through a hex file, read from the specified application image location and generates a HexFileRecord
 * which will be used by a data protocol to send corresponding messages to the RF basestation.
 */
public class HexFileParser 
{
	//	The logger for this class
	private static final Logger log = LogManager.getLogger(HexFileParser.class);							

	private ArrayList<HexFileRecord> hexFileRecordList;

	/**  Start address  */
	private byte[] abyStartAddress;		

	/**  End address */
	private int[] anEndAddress;	

	/**  The checksum */
	private byte[] anCheckSum;														

	/**  the checksum */
	private int nCheckSum;
	private int ncountendaddress = 0;
	
	private byte alternativeMemtype = 0;

	public HexFileParser(String szapplicationImageLocation)
	{
		initHexFileParser(szapplicationImageLocation);
	}
	
	/**
	 * A non-zero alternativeMemtype replaces the type of every record; zero keeps the type read
	 * from each line.
	 */
	public HexFileParser(String szapplicationImageLocation, byte alternativeMemtype)
	{
		this.alternativeMemtype = alternativeMemtype;
		initHexFileParser(szapplicationImageLocation);
	}
	

	/**
	 * Each line has one leading character skipped, then hex pairs: count at 1-3, address high and
	 * low at 3-7, type at 7-9, then count data bytes. Calling again resets records, addresses and
	 * checksum, but keeps alternativeMemtype.
	 */
	public void initHexFileParser(String szapplicationImageLocation)
	{
		int 	nAddress1			= 0;
		int 	nAddress2			= 0;
		byte	byMemtype			= 0;
		BufferedReader fHex			= null;
		// Lines are kept in a fixed array of 5000. A file with more data lines throws inside the
		// read loop, and parsing stops with the error logged.
		StringBuffer[] line 		= new StringBuffer[5000];
		int 	lineno				= 0;
		int 	nData				= 0;
		int 	nDataCount			= 0;
		int 	ptr					= 0;
		String 	szLineData			= null;
		byte[]	abyAddress			= null;
		byte[]	abyData				= null;

		abyStartAddress		= new byte[2];
		anEndAddress		= new int[2];

		hexFileRecordList 		= new ArrayList<HexFileRecord>();
		anEndAddress[0]			= 0;
		anEndAddress[1]			= 0;
		nCheckSum				= 0;
		
		try 
		{//	Open the hex file
			fHex   			= new BufferedReader(new InputStreamReader(new FileInputStream(szapplicationImageLocation)));
		}
		catch ( FileNotFoundException e )
		{
			log.error("E14096 : FileNotFoundException in BSFC - HexFileParser " + e.getMessage(), e);
			// Returns with an empty record list and a null checksum.
			return;
		}
		catch ( Exception e )
		{
			log.error("E14098 : Error in BSFC - HexFileParser " + e.getMessage(), e);
			return;
		}
		
		try 
		{
//		 	read all data from the hex file
			int ncountline = 0;
			// An empty file gives a null line, which throws at the StringBuffer below and is
			// logged. The checksum then stays null.
			szLineData		= fHex.readLine();
			while ( true )
			{
				// A new array per line is needed because HexFileRecord keeps this reference rather
				// than a copy.
				abyAddress			= new byte[2];
				ncountline++;
				
				line[lineno] = new StringBuffer(szLineData);
			
				nDataCount		= Integer.parseInt( line[lineno].substring(1,3), 16 );
				// A zero count ends parsing whatever the type field says. Its address becomes the
				// start address, and any lines after it are ignored.
				if ( nDataCount == 0 )
					{//	The end of the hex file has been found
						abyStartAddress[0]		= (byte)Integer.parseInt( line[lineno].substring(3,5), 16 );
						abyStartAddress[1]		= (byte)Integer.parseInt( line[lineno].substring(5,7), 16 );
						break;
					}
				else
					{
						nAddress1			= Integer.parseInt( line[lineno].substring(3,5), 16 );
						nAddress2			= Integer.parseInt( line[lineno].substring(5,7), 16 );
						abyAddress[0]		= (byte) nAddress1;
						abyAddress[1]		= (byte) nAddress2;
						setEndAddress(nAddress1, nAddress2);
						byMemtype			= (byte) Integer.parseInt( line[lineno].substring(7,9), 16 );
						ptr					= 9;
						abyData				= new byte[nDataCount];
						for ( int c = 0 ; c < nDataCount ; c++ )
						{//	Read the data content 
							// A line shorter than its count claims throws here and ends parsing.
							nData			= Integer.parseInt( line[lineno].substring(ptr,ptr+2), 16 );
							abyData[c]		= (byte)nData;				
							// Only bytes of type-0 lines enter the checksum. The type is tested
							// before the alternative override below, so the override never changes
							// the sum.
							if ( byMemtype == 0 )
								nCheckSum	+= nData;
							ptr				+= 2;
						}
				
						if (alternativeMemtype != 0)
							byMemtype = alternativeMemtype;

						HexFileRecord theHexFileRecord		= new HexFileRecord(abyAddress, abyData, byMemtype);
						hexFileRecordList.add(theHexFileRecord);
						lineno++;	

						//Read next line
						szLineData = fHex.readLine();
						// End of file without a zero-count line also ends the loop normally,
						// leaving the start address 0,0.
						if ( szLineData == null )
							break;
					}
			}
			// Only reached when the loop ended without an exception.
			setCheckSum( nCheckSum );
		}
		catch ( Exception e )
		{
			log.error("E14100 : Error in BSFC - HexFileParser " + e.getMessage(), e);
		}
		finally
		{
			if ( fHex != null )
			{
				try
				{
						fHex.close();
				}
				catch ( IOException e )
				{
					log.error("E14254 : Unable to close stream: " + e.getMessage(), e);
				}
			}
		}
	}
	
	/**  Access functions  */	
	public ArrayList<HexFileRecord> getHexFileRecordList() 	{	return hexFileRecordList;}
	public byte[] getChecksum() 							{	return anCheckSum;}
	/**
	 * Returns the internal array, so changes by the caller alter this parser's state.
	 */
	public byte[] getStartAddress()							{	return abyStartAddress;}
	/**
	 * Builds a fresh two-byte copy, high byte first, on every call.
	 */
	public byte[] getEndAddress()
	{	
		byte[] abyEndAddress		= new byte[2];		
		abyEndAddress[0]			= (byte) anEndAddress[0];
		abyEndAddress[1]			= (byte) anEndAddress[1];
		return abyEndAddress;
	}	

	/**
	 * Internal function that updates the end address variable. It only replaces
	 * the stored end address if the new address is greater than the previous one.
	 * 
	 * @param nAddress1 The high address
	 * @param nAddress2 The low address
	 */
	private void setEndAddress(int nAddress1, int nAddress2)
	{	
		// A high byte of zero is skipped, so an image lying wholly below 0x0100 reports end
		// address 0,0.
		if(nAddress1 == 0)
			return;
		
		ncountendaddress++;
		
		// Keeps the largest (high, low) pair, compared high byte first; 0x12,0x40 then 0x12,0x10
		// leaves 0x12,0x40. This is the address of the highest record, not of its last data byte.
		if ( nAddress1 > anEndAddress[0] )
		{//	The address1 is greater than the registered endAddress1
			anEndAddress[0]		= nAddress1;
			anEndAddress[1]		= nAddress2;
		}
		else if ( nAddress1 == anEndAddress[0] )
		{//	The address 1 is equal to the registered endAddress1, now evaluate address2
			if ( nAddress2 > anEndAddress[1] )
			{
				anEndAddress[0]		= nAddress1;
				anEndAddress[1]		= nAddress2;
			}
		}
	}
	
	/**
	 * Internal function that sets the checksum value and splits it into a 
	 * two-byte array, high byte first.
	 * 
	 * @param nCheckSum The checksum to be set
	 */
	private void setCheckSum(int nCheckSum) 
	{
		try 
		{
			// Example: a sum of 70000 becomes 4464, formatted "1170" and stored as {0x11, 0x70}.
			// Data bytes are 0 to 255, so the sum is never negative.
			anCheckSum					= new byte[2];
			
			//	Remove high order bits which is not used
			nCheckSum 					%= 65536;
			
			//	Converts the checksum to four hex digits
			String szCheckSum			= String.format("%04x", nCheckSum);
			
			//	Splits the hex checksum into a byte array
			anCheckSum[0] 				= (byte) Integer.parseInt(szCheckSum.substring(0, 2),16);
			anCheckSum[1]				= (byte) Integer.parseInt(szCheckSum.substring(2),16);
		}
		catch ( Exception e )
		{
			log.error("E14102 : Error in BSFC - HexFileParser.setChecksum " + e.getMessage(), e);
		}
	}
}
