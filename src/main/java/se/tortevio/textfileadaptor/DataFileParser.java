/*
 * Parses one data file line by line under the current configuration and returns whether every line
 * succeeded. The record format picks the record parser. The file's BOM is stripped and its charset
 * comes from the PFI configuration service. A back office command is saved before the first
 * record, and every record and error entry is tied to it. Each line that parses cleanly goes to
 * the item request processor. A line that fails syntax is logged and saved as an error entry, and
 * parsing goes on. Server status values track file size, progress and whether a file is in
 * progress.
 */
package se.tortevio.textfileadaptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusKey;
import se.tortevio.basesupport.pojo.globalenum.ServerStatusSubsystem;
import se.tortevio.esl.backoffice.BackOfficeCommandSource;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.server.ServerStatusServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.pfi.BackOfficePfiError;

/**
 * Parses a data file record by record.
 *
 */
@Component("TextAdapterDataFileParser")
class DataFileParser {
	private static final Logger log = LogManager.getLogger(DataFileParser.class);

	@Autowired
	private VariableLengthRecordParser variableLengthRecordParser;

	@Autowired
	private FixedLengthRecordParser fixedLengthRecordParser;

	@Autowired
	private ItemRequestProcessor itemRequestProcessor;

	@Autowired
	private BackOfficeServiceInternal backOfficeService;

	@Autowired
	private ServerStatusServiceInternal serverStatusService;

	@Autowired
	private PfiConfigurationService pfiConfigurationService;

	private ProcessedFileHistory processedFileHistory = new ProcessedFileHistory();

	/**
	 * Starts parsing the content of file.
	 *
	 * @param file the file to be parsed
	 * @return true if the whole file was parsed without errors
	 */
	public boolean startParsing(File file) {
		ConfigData configData = Configuration.getCurrentConfigData();
		RecordParser recordParser;
		// Format 1 selects the fixed-length parser and 0 the variable-length one. Any other value
		// returns false before the file is opened or any status is set.
		if (configData.getRecordFormat() == 1) {
			recordParser = fixedLengthRecordParser;
		} else if (configData.getRecordFormat() == 0) {
			recordParser = variableLengthRecordParser;
		} else {
			return false;
		}
		boolean success = true;

		log.info("I50030 : Text Adapter start Parsing file " + file.getName());
		String record = null;
		try (FileInputStream fis = new FileInputStream(file);
			 BOMInputStream bis = new BOMInputStream(fis, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE)) {
			// This charset decodes the lines and also measures their byte length for the progress
			// counter.
			Charset charset = pfiConfigurationService.getCharset(bis, fis);
			try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(bis, charset))) {
				// The start line number is 1-based, so a start line of 3 skips 2 lines. A value of
				// 1 or less skips nothing, because the skip loop never runs for zero or negative
				// counts.
				int noOfLinesToSkip = configData.getStartLineNumber() - 1;
				skipLines(streamReader, noOfLinesToSkip);
				int recordNumber = 0;
				record = streamReader.readLine();
				long fileSize = file.length();
				serverStatusService.setValue(ServerStatusSubsystem.TEXTADAPTER, ServerStatusKey.DATAFILE_SIZE, fileSize);
				serverStatusService.setValue(ServerStatusSubsystem.TEXTADAPTER, ServerStatusKey.DATAFILE_IN_PROGRESS, true);
				serverStatusService.setValue(ServerStatusSubsystem.TEXTADAPTER, ServerStatusKey.DATAFILE_PROCESS_START_TIME, System.currentTimeMillis());

				// The result path is the result folder plus the file name with ".r7" appended. For
				// data.txt it becomes "pfi:" + folder + separator + "data.txt.r7". The saved
				// instance is kept because the entries below are linked to it.
				BackOfficeCommand bc = new BackOfficeCommand(file.getCanonicalPath(), "pfi:" + processedFileHistory.getResultFolder() + File.separator + file.getName() + ".r7", BackOfficeCommandSource.TEXT_ADAPTER);
				bc = backOfficeService.save(bc);

				long progress = 0;
				while (record != null) {
					// Progress adds the encoded length plus 2 for each line, for the line
					// terminator, so "ABC" in UTF-8 adds 5. The total is an estimate, and the
					// final set below overwrites it with the file size.
					progress += (record.getBytes(charset).length + 2);
					serverStatusService.setValue(ServerStatusSubsystem.TEXTADAPTER, ServerStatusKey.DATAFILE_PROGRESS, progress);
					DataRecord dataRecord = recordParser.parse(record);
					// A null record is skipped. It neither changes success nor creates an error
					// entry.
					if (dataRecord != null) {
						if (dataRecord.isStatusOK()) {
							itemRequestProcessor.processRequest(dataRecord.getItemPropertyValueMap(), dataRecord.getSics(), bc);
						} else {
							// The reported row counts the skipped lines. The first record after 2
							// skipped lines is row 3.
							log.error("E52019 : Parser could not process row number " + (recordNumber + noOfLinesToSkip + 1));
							BackOfficeCommandEntry backOfficeCommandEntry = new BackOfficePfiError("00001", "", ResultCode.ERROR_SYNTAX_ERROR);
							backOfficeCommandEntry.setBackOfficeCommand(bc);
							backOfficeService.save(backOfficeCommandEntry);
							success = false;
						}
					}
					record = streamReader.readLine();
					recordNumber++;
				}
				serverStatusService.setValue(ServerStatusSubsystem.TEXTADAPTER, ServerStatusKey.DATAFILE_PROGRESS, fileSize);
				log.info("I50031 : Text Adapter end Parsing file " + file.getName());
				backOfficeService.queueUpdate(bc);
			}
		} catch (IOException e) {
			log.error("E52055 : IOException in parsing file : " + file.getName(), e);
			success = false;
		} finally {
			// Runs on success, IOException and runtime failure alike, so the in-progress flag is
			// always cleared once the file has been opened.
			serverStatusService.setValue(ServerStatusSubsystem.TEXTADAPTER, ServerStatusKey.DATAFILE_IN_PROGRESS, false);
		}
		return success;
	}

	/**
	 * readLine returns null at end of file, so skipping past the end leaves the first record null
	 * and the parse loop does not run.
	 */
	private void skipLines(BufferedReader reader, int noOfLines) throws IOException {
		for (int i = 0; i < noOfLines; i++) {
			reader.readLine();
		}
	}
}
