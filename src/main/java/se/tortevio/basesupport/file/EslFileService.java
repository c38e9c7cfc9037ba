/*
 * Gives the ESL image drawing one way to look up file content by file type and name.
 */
package se.tortevio.basesupport.file;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;

/**
 * The files the ESL image drawing reads, such as images and fonts.
 */
public interface EslFileService {

  FileContentWrapper getFile(FileType type, String name);

}
