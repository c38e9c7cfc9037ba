/*
 * Storage backend contract behind the file service: lists file metadata under a path and returns,
 * stores, validates or deletes file content. ServerFileSource implements it on server folders.
 */
package se.tortevio.basesupport.file;

import java.util.List;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.file.FileWrapper;

public interface FileSource {
  public List<FileWrapper> getFileMetadataList(FileType fileType, String path);

  FileContentWrapper getFile(FileType fType, String szName);
  FileContentWrapper getFile(FileWrapper fileWrapper);
  void storeFile(FileContentWrapper file);

  boolean validateFile(FileWrapper file);
  public void deleteFile(FileWrapper fileWrapper);
}
