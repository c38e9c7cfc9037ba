/*
 * Forwards each file operation unchanged to the FileSource given at construction, adding no
 * caching, checks or error handling of its own. Results, exceptions and null returns therefore
 * come straight from that source. The Jackson creator lets the service be rebuilt from JSON
 * holding a "fileSource" property. Lombok derives equals, hashCode and toString from that single
 * field.
 */
package se.tortevio.basesupport.file;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.file.FileWrapper;

@EqualsAndHashCode
@ToString
public class FileServiceImpl implements FileServiceInternal {

  @Getter private final FileSource fileSource;

  @JsonCreator
  public FileServiceImpl(@JsonProperty("fileSource") FileSource fileSource) {
    this.fileSource = fileSource;
  }

  @Override
  public List<FileWrapper> getFileList(FileType fileType, String path) {
    return fileSource.getFileMetadataList(fileType, path);
  }

  @Override
  public FileContentWrapper getFile(FileWrapper file) {
    return fileSource.getFile(file);
  }



  @Override
  public FileContentWrapper getFile(FileType fType, String szName) {
    return fileSource.getFile(fType, szName);
  }

  @Override
  public void storeFile(FileContentWrapper file) {
    fileSource.storeFile(file);
  }

  @Override
  public boolean validateFile(FileWrapper file) {
    return fileSource.validateFile(file);
  }

  @Override
  public void deleteFile(FileWrapper fileWrapper) {
    fileSource.deleteFile(fileWrapper);
  }


}
