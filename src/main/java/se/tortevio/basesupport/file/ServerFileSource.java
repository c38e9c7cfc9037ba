/*
 * Serves files from one server folder per file type, keeping each file's bytes and SHA-256
 * checksum in the FILE_SOURCE cache keyed by FileWrapper. The constructor registers FileFactory
 * for that cache, so a key is turned into content through getFileInternal. Every read goes through
 * getFileFromCache, which reloads an entry whose cached modification time no longer matches the
 * disk. Listing filters folder entries per type and attaches checksums only for files already
 * cached. getFilePath confines every name to its type's folder and is used by reads, writes and
 * deletes.
 */
package se.tortevio.basesupport.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.cache.CacheFactory;
import se.tortevio.basesupport.cache.CacheName;
import se.tortevio.basesupport.cache.CacheValueHandler;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.file.FileWrapper;
import se.tortevio.basesupport.util.R3ServerFileUtil;

@Service("ServerFileSource")
public class ServerFileSource implements FileSource {
  private static final Logger log = LogManager.getLogger(ServerFileSource.class);

  /**
   * Used for DmTemplate listings: any regular file whose name does not start with a dot.
   */
  private static class DefaultFileFilter implements DirectoryStream.Filter<Path> {
    @Override
    public boolean accept(Path file) throws IOException {
      return ((!file.getFileName().toString().startsWith("."))
          && Files.isRegularFile(file));
    }
  }

  /**
   * Directories accepted here still produce no entries, because getFileMetadataList keeps only
   * regular files and does not descend into them.
   */
  private class ImageFilter implements DirectoryStream.Filter<Path> {
    @Override
    public boolean accept(Path file) throws IOException {
      // no dot-directories and no reserved folders
      if (Files.isDirectory(file)) {
        return (!file.getFileName().toString().startsWith(".") && !file.getFileName().toString().equals("image_api") && !file.getFileName().toString().equals("drop"));
      }
      // regular files only
      return Files.isRegularFile(file);
    }
  }

  /**
   * EslFont and EslDriver share one folder, so these two filters tell them apart by the ".fnt" or
   * ".esl" suffix.
   */
  private static class FontFileFilter implements DirectoryStream.Filter<Path> {
    @Override
    public boolean accept(Path file) throws IOException {
      return ((!file.getFileName().toString().startsWith("."))
          && file.getFileName().toString().endsWith(".fnt")
          && Files.isRegularFile(file));
    }
  }

  private static class DriverFileFilter implements DirectoryStream.Filter<Path> {
    @Override
    public boolean accept(Path file) throws IOException {
      return ((!file.getFileName().toString().startsWith("."))
          && file.getFileName().toString().endsWith(".esl")
          && Files.isRegularFile(file));
    }
  }

  /**
   * Turns a cache key into loaded content; the key must be a FileWrapper, and null comes back when
   * the file cannot be read.
   */
  private class FileFactory implements CacheEntryFactory {

    @Override
    public Object createEntry(Object key) throws Exception {
      FileWrapper fw = (FileWrapper) key;
      return getFileInternal(fw);
    }

  }

  private final CacheFactory cacheFactory;

  @Autowired
  public ServerFileSource(CacheFactory cacheFactory) {
    this.cacheFactory = cacheFactory;
    // The cache is created once here, so every later getCache call for FILE_SOURCE depends on this
    // constructor having run.
    cacheFactory.createCache(CacheName.FILE_SOURCE, new FileFactory(), 3600);
  }

  @Override
  public List<FileWrapper> getFileMetadataList(FileType type, String path) {
    final List<FileWrapper> result = new ArrayList<>();

    Path sourceDir = getDirPath(type).toPath();
    final DirectoryStream.Filter<Path> filter;

    switch (type) {
    case Image:
      filter = new ImageFilter();
      break;
    case DmTemplate:
      filter = new DefaultFileFilter();
      break;
    case EslDriver:
      filter = new DriverFileFilter();
      break;
    case EslFont:
      filter = new FontFileFilter();
      break;
    default:
      return result;
    }

    try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourceDir, filter)) {
      for (Path file : stream) {
        if (Files.isRegularFile(file)) {
          // when a path is given, only that file is listed
          if (path != null && !file.endsWith(sourceDir.getFileName() + File.separator + path)) {
            continue;
          }
          String contentType = URLConnection.guessContentTypeFromName(file.getFileName().toString());
          FileWrapper fileWrapper = new FileWrapper(type, file.getFileName().toString(), contentType, new Date(file.toFile().lastModified()));
          // The checksum is filled only when the file is already cached and is otherwise null, so
          // listing never reads uncached files.
          fileWrapper.setChecksum(getChecksum(fileWrapper));
          result.add(fileWrapper);
        }
      }
    } catch (IOException | DirectoryIteratorException e) {
      log.error("E52102 : Internal error, could not read images folder at " + e.getMessage(), e);
    }

    return result;

  }

  /**
   * Returns null when the name does not resolve to a regular file; the SVG type is set by hand
   * when the name-based guess gives none.
   */
  private FileWrapper getFileMetadataInternal(FileType type, String path) {
    final File filePath = getFilePath(type, path);
    if (!filePath.isFile()) {
      return null;
    }

    String contentType = URLConnection.guessContentTypeFromName(filePath.getName());
    if (contentType == null && path.endsWith(".svg")) {
      contentType = "image/svg+xml";
    }

    Date lastModified = new Date(filePath.lastModified());

    return new FileWrapper(type, path, contentType, lastModified);
  }

  /**
   * Reads through getFile rather than the raw cache, so a cached file changed on disk is reloaded
   * and the fresh checksum is returned.
   */
  private String getChecksum(FileWrapper file) {
    Ehcache cache = cacheFactory.getCache(CacheName.FILE_SOURCE);
    if (cache.isValueInCache(file)) {
      return getFile(file).getChecksum();
    }
    return null;
  }

  @Override
  public FileContentWrapper getFile(FileType type, String path) {
    // An empty name returns null without touching the cache.
    if (path.length() == 0) {
      return null;
    }
    FileWrapper fileWrapper = new FileWrapper(type, path, null);
    FileContentWrapper file = getFileFromCache(fileWrapper);
    return file;

  }

  @Override
  public FileContentWrapper getFile(FileWrapper fileWrapper) {
    if (fileWrapper.getName().length() == 0) {
      return null;
    }
    FileContentWrapper file = getFileFromCache(fileWrapper);
    return file;

  }

  /**
   * Reads the whole file into memory and computes its digest in the same pass. A missing file
   * reaches here with null metadata, then fails on open with an IOException that is logged, so
   * null is returned.
   */
  private FileContentWrapper getFileInternal(FileType type, String path) {
    InputStream is = null;
    try {
      FileWrapper fw = getFileMetadataInternal(type, path);
      File f = getFilePath(type, path);

      MessageDigest md = MessageDigest.getInstance("SHA-256");

      // the checksum is computed while the content is read
      is = new FileInputStream(f);
      is = new DigestInputStream(is, md);

      byte[] bytes = IOUtils.toByteArray(is);

      is.close();
      is = null;

      // A 32-byte SHA-256 digest becomes a 44-character Base64 string, which validateFile later
      // compares.
      String checksum = Base64.encodeBase64String(md.digest());

      FileContentWrapper wrapper = new FileContentWrapper(fw, checksum, bytes);
      return wrapper;
    } catch (IOException e) {
      log.info("I52123 : Internal error, could not read file " + e.getMessage());
      log.debug("D52103 : Internal error, could not read file " + e.getMessage(), e);
    } catch (NoSuchAlgorithmException e) {
      log.error("E52104 : Internal error, could not compute checksum for file " + e.getMessage(), e);
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException e) {
        // Nothing to do
      }
    }
    return null;
  }

  /**
   * Applies the same folder confinement as getFilePath, so an escaping name throws
   * IllegalArgumentException.
   */
  public static File getFilesystemFile(FileWrapper file) {
    return getFilePath(file.getType(), file.getName());
  }

  private static File getFilePath(FileType type, String path) {
    File dir = getDirPath(type);
    File file = new File(dir, path);
    // Path.startsWith compares whole name elements: with folder /srv/images, "../etc/x" normalizes
    // to /srv/etc/x and throws, and /srv/images2 would not pass as a prefix. A null folder makes
    // the working directory the base.
    Path base = (dir != null ? dir.toPath() : Paths.get("")).toAbsolutePath().normalize();
    if (!file.toPath().toAbsolutePath().normalize().startsWith(base)) {
      throw new IllegalArgumentException("File name is outside of its folder: " + path);
    }
    return file;
  }

  /**
   * Types not listed here, and any type without a folder, yield null.
   */
  private static File getDirPath(FileType type) {
    switch (type) {
    case Image:
      return R3ServerFileUtil.R3Folder.IMAGES.getFolder();
    case DmTemplate:
      return R3ServerFileUtil.R3Folder.DMTEMPLATES.getFolder();
    case EslDriver:
    case EslFont:
      return R3ServerFileUtil.R3Folder.ESL_DRIVERS.getFolder();
    case PosterFont:
      return R3ServerFileUtil.R3Folder.POSTER_FONTS.getFolder();
    }
    return null;
  }

  @Override
  public void storeFile(FileContentWrapper file) {
    // A write error is logged and thrown to the caller; a changed file is reloaded on its next
    // read because its modification time differs.
    File filePath = getFilePath(file.getType(), file.getName());
    try {
      // The mkdirs result is ignored; if the folder cannot be created, the write fails and is
      // reported through the IOException path.
      filePath.getParentFile().mkdirs();
      Files.write(filePath.toPath(), file.getData());
    } catch (IOException ex) {
      log.error("E52105 : Failed to write file to disk.", ex);
      throw new PricerRuntimeException("Failed to write file to disk: " + file.getName(), ex);
    }

  }

  private FileContentWrapper getFileInternal(FileWrapper fileWrapper) {
    return getFileInternal(fileWrapper.getType(), fileWrapper.getName());
  }

  /**
   * The cached wrapper keeps the modification time taken when it was loaded. If the disk time
   * differs, including a deleted file whose time reads as 0, the entry is dropped and loaded once
   * more through the factory.
   */
  private FileContentWrapper getFileFromCache(FileWrapper fileWrapper) {
    Ehcache cache = cacheFactory.getCache(CacheName.FILE_SOURCE);
    FileContentWrapper file = new CacheValueHandler<FileContentWrapper>().getValue(cache, fileWrapper, null);
    if (file == null) {
      return null;
    }
    // reload the entry when the file on disk has changed since it was cached
    File realFile = getFilePath(file.getType(), file.getName());
    if (realFile.lastModified() != file.getLastUpdate().getTime()) {
      cache.remove(fileWrapper);
      file = new CacheValueHandler<FileContentWrapper>().getValue(cache, fileWrapper, null);
    }
    return file;
  }

  /**
   * Returns false when the file cannot be loaded, and true only when the current content checksum
   * equals the checksum in the given wrapper.
   */
  @Override
  public boolean validateFile(FileWrapper file) {
    FileContentWrapper fileContent = getFile(file);
    if (fileContent == null) {
      return false;
    }
    return fileContent.getChecksum().equals(file.getChecksum());
  }

  @Override
  public void deleteFile(FileWrapper fileWrapper) {
    File realFile = getFilePath(fileWrapper.getType(), fileWrapper.getName());
    // The delete result is ignored; the cache entry is removed regardless, so the next read goes
    // back to disk.
    realFile.delete();
    Ehcache cache = cacheFactory.getCache(CacheName.FILE_SOURCE);
    cache.remove(fileWrapper);
  }

}
