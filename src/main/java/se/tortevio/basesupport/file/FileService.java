/*
 * Declares file operations addressed by type and name or by FileWrapper: fetching content,
 * storing, listing metadata, checksum validation and deletion. FileServiceImpl forwards each call
 * to a FileSource.
 */
package se.tortevio.basesupport.file;

import java.util.List;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.file.FileWrapper;

public interface FileService {
  public FileContentWrapper getFile(FileType fType, String szName);
  public FileContentWrapper getFile(FileWrapper fileWrapper);
  
  public void storeFile(FileContentWrapper file);

  public List<FileWrapper> getFileList(FileType fileType, String path);

  public boolean validateFile(FileWrapper file);
  public void deleteFile(FileWrapper fileWrapper);
}
