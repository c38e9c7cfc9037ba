/*
 * Serves the ESL drawing's file lookups by passing each request unchanged to the
 * FileServiceInternal given at construction. The class holds no other state, so what it returns on
 * a missing file is whatever that service returns.
 */
package se.tortevio.basesupport.file;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;

/**
 * The file service of the ESL image drawing, reading through the server's file service.
 */
public class EslFileServiceImpl implements EslFileService {

  private final FileServiceInternal fileService;

  public EslFileServiceImpl(FileServiceInternal fileService) {
    this.fileService = fileService;
  }

  @Override
  public FileContentWrapper getFile(FileType type, String name) {
    return fileService.getFile(type, name);
  }

}
