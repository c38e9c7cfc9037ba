/*
 * Reads a CSV data file of pick list rows line by line and turns each line into a command entry
 * tied to the given back-office command. It reports file name, size, progress and timing to the
 * server status service while it reads. All rows are saved in one call at the end. Read failures
 * and empty files become PfiExceptions.
 */
package se.tortevio.esl.backoffice.picklist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.backoffice.pfi.PfiErrorCode;
import se.tortevio.esl.backoffice.pfi.exception.PfiException;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.picklist.BackOfficePickListEntry;
import se.tortevio.jpa.entity.backoffice.picklist.BackOfficePickListError;

@Service("PickListDataFileParser")
public class PickListDataFileParserImpl implements PickListDataFileParser {

	private static final Logger log = LogManager.getLogger(PickListDataFileParserImpl.class);
	
	@Autowired
	private PfiConfigurationService pfiConfigurationService;
	
	@Autowired
	private ServerStatusServiceInternal serverStatusService;
	
	@Autowired
	private DateTimeService dateTimeService;
	
	@Autowired
	private BackOfficeServiceInternal backOfficeService;

	@Override
	public void parseFile(String dataPath, String orderNumber, String pickUpTime, BackOfficeCommand backofficeUpdate) throws PfiException {
		
		File file = new File(dataPath);
		// Checked before any status is set, so a missing or unreadable path throws without marking
		// a file in progress.
		if (!file.isFile() || !file.canRead()) {
			throw new PfiException(PfiErrorCode.UNABLE_TO_OPEN_DATA_FILE, "Unable to open file: " + dataPath);
		}
		long fileSize = file.length();
						
		serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_NAME,  file.toPath().getFileName().toString());
		serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_SIZE, fileSize);
		serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_IN_PROGRESS,true);
		serverStatusService.setValue(ServerStatusSubsystem.PFI,ServerStatusKey.DATAFILE_PROCESS_START_TIME, dateTimeService.getCurrentTimeMillis());
			
		// The BOM stream strips a leading UTF-8 or UTF-16 byte order mark before the reader sees
		// the first line.
		try (FileInputStream fis = new FileInputStream(file);	
				
			 BOMInputStream bis = new BOMInputStream(fis,  
					 ByteOrderMark.UTF_8, 
					 ByteOrderMark.UTF_16BE, 
					 ByteOrderMark.UTF_16LE); ) 
		{
			List<BackOfficeCommandEntry> rows = new ArrayList<>();
			
			// The configuration service receives both the BOM-aware stream and the raw stream when
			// choosing the charset, which then serves for decoding and for counting bytes.
			Charset charset = pfiConfigurationService.getCharset(bis, fis);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(bis, charset)))  {
				long progress = 0l;
				String tmp;
				while ((tmp = reader.readLine()) != null) {
					// readLine drops the line terminator, so progress adds the encoded length plus
					// an assumed two-byte CRLF. For example, "A,B,C,D" in UTF-8 adds 7 + 2 = 9.
					progress += tmp.getBytes(charset).length;					
					progress += 2; // 2 for CRLF line termination
					serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_PROGRESS, progress);
					tmp = tmp.trim();
					
					// The line is trimmed before CSV tokenizing, so surrounding spaces never reach
					// the first or last token.
					StrTokenizer tokenizer = StrTokenizer.getCSVInstance(tmp);
					BackOfficeCommandEntry commandEntry;
					// A line with fewer than four tokens, including a blank line (zero tokens),
					// still yields a row: an error entry with ERROR_SYNTAX_ERROR. Tokens past the
					// fourth are ignored.
					if (tokenizer.size() < 4) {
						commandEntry = new BackOfficePickListError(orderNumber, ResultCode.ERROR_SYNTAX_ERROR);
					} else {
						String[] tokens = tokenizer.getTokenArray();					
						commandEntry = new BackOfficePickListEntry(tokens[0], tokens[1], tokens[2], tokens[3], orderNumber, pickUpTime);
					}
					commandEntry.setBackOfficeCommand(backofficeUpdate);
					rows.add(commandEntry);
				}
				// Estimated progress can differ from the real byte count, because of a stripped
				// BOM or LF-only endings. It is set to the file size once reading ends.
				progress = fileSize;
				serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_PROGRESS, progress);
				if (!rows.isEmpty()) {
					backOfficeService.save(rows);
				} 
				// Only a file with no lines at all reaches this. Blank lines still produce error
				// rows.
				if (rows.isEmpty()) {
					throw new PfiException(PfiErrorCode.EMPTY_DATAFILE, "Empty datafile: " + dataPath);
				}
			}
			
		} 
		catch (IOException ex) {
			log.error("L90200 : Exception when reading PFI file.", ex);
			throw new PfiException(PfiErrorCode.UNABLE_TO_OPEN_DATA_FILE, "Unable to read file: " + dataPath);
		}
		finally {
			// Runs on every exit from the try block, including thrown exceptions, so the
			// in-progress flag never stays true after parsing.
			serverStatusService.setValue(ServerStatusSubsystem.PFI, ServerStatusKey.DATAFILE_IN_PROGRESS, false);
		}

	}

}
