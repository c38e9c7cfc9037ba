/*
 * Keeps, per installation directory, a history of file-hash comparison records stored as JSON in a
 * hidden index file in that directory. The constructor loads the file if it exists. If the file is
 * not valid JSON, it falls back to Java deserialization and rewrites the file as JSON. getHistory
 * replays the records into the current list of file hashes. compairFileHashes walks the files,
 * compares them against that list, and returns a new record that callers add and then persist.
 */
package se.tortevio.basesupport.hash;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.prc_new.hash.ConfigurationFilter;

public class InstallationHash implements Serializable {
  
  private static final Logger log = LogManager.getLogger(InstallationHash.class);

  private static final long serialVersionUID = -1171773440462938800L;

  /**
   * Stays null if reading fails with an IOException other than a JSON parse error. getHistory
   * treats null as no records.
   */
  private List<InstallationHashCompair> history;

  /**
   * Set to construction time, then overwritten by getHistory with the date of the last record, or
   * null when there are none.
   */
  private Date historyDate;

  private File storagePath;

  private static final String FILE_NAME = ".pricerInstallHash";

  /**
   * input is the index file itself, not the directory. getInstallPath derives the directory from
   * its parent.
   */
  private InstallationHash(final File input) {
    this.historyDate = new Date();
    this.storagePath = input;
    if (input.exists()) {
      readHistory();
    } else {
      history = new ArrayList<InstallationHashCompair>();
    }
  }

  public void add(final InstallationHashCompair hash) {
    this.history.add(hash);
  }

  public File getInstallPath() {
    return storagePath.getParentFile();
  }

  public Date getHistoryDate() {
    return historyDate;
  }

  /**
   * Replays records in stored order: added entries are appended, and modified entries replace the
   * entry for the same file in place. For example, record 1 adds [a:h1, b:h2] and record 2
   * modifies [a:h3], giving [a:h3, b:h2].
   */
  public List<HashFile> getHistory() {
    List<HashFile> history = new ArrayList<HashFile>();
    Date updated = null;
    if (this.history != null) {

      for (InstallationHashCompair h : this.history) {
        updated = h.getDate();

        if (h.getAdded().size() > 0) {
          history.addAll(h.getAdded());
        }

        if (h.getModified().size() > 0) {
          update(history, h.getModified(), false);
        }

      }
    }
    this.historyDate = updated;
    return history;

  }
  
  /**
   * A modified file with no earlier entry is dropped. lastIndexOf uses Lombok equality over file
   * and hash contents. The break is required because the list was changed during iteration, so
   * continuing would throw ConcurrentModificationException.
   */
  private void update(final List<HashFile> list, final List<HashFile> updated, final boolean removal) {
    for (HashFile new_fhf : updated) {

      for (HashFile old_fhf : list) {
        if (old_fhf.getDfile().equals(new_fhf.getDfile())) {
          final int i = list.lastIndexOf(old_fhf);
          list.remove(i);
          if (!removal) {
            list.add(i, new_fhf);
          }
          break;
        }

      }
    }

  }

  /**
   * Writes only the record list as a JSON array. The date and path are not saved, and write errors
   * are logged, not thrown.
   */
  public void persist() {
    ObjectMapper mapper = new ObjectMapper();
    try {
      mapper.writeValue(storagePath, this.history);
      log.info("L44510 : Saved {}", FILE_NAME);
    } catch (IOException e) {
      log.error("L44509 : Could not write index history to file {}", FILE_NAME, e);
    }
  }

  private void readHistory() {
    try {
      ObjectMapper mapper = new ObjectMapper();
      final TypeReference<List<InstallationHashCompair>> typeRef = new TypeReference<List<InstallationHashCompair>>() {
      };
      this.history = mapper.readValue(storagePath, typeRef);
    } catch (FileNotFoundException e) {
      log.error("L44495 : No file at index location: " + storagePath.getAbsolutePath(), e);
    } catch (JsonParseException e) {
      // A parse error means an older serialized file, so the legacy reader takes over.
      log.warn("L44499 : Not valid JSON when parsing {}", FILE_NAME);
      this.readOldHistory();
    } catch (IOException e) {
      log.error("L44501 : Unknown exception when trying to read file {}", FILE_NAME, e);
    }
  }

  /**
   * Reads the hash index file as a serialized Java Object instead of JSON, for backward compatibility with files that
   * were saved as serialized Java objects. If successful the history is persisted as a JSON object in the hash index
   * file. If that fails we will create a new file.
   */
  @Deprecated
  private void readOldHistory() {
    log.info("L44502 : Fallback to the old way of reading the file {} as a serialized Java object instead of json", FILE_NAME);
    // The augmented stream accepts a serialVersionUID mismatch as long as the class is still on
    // the class path.
    try (ObjectInputStream ois = new AugmentedObjectInputStream(new FileInputStream(storagePath))) {
      this.history = (List<InstallationHashCompair>) ois.readObject();
      for (InstallationHashCompair c : this.history) {
        // Records from older streams lack this field, so it deserializes as zero and is stamped
        // with the current constant.
        if (c.getSerialVUID() == 0) {
          c.updateSerialVUID();
        }
      }
      // Rewriting as JSON means the next load takes the JSON path.
      persist();
    } catch (FileNotFoundException e) {
      log.debug("L36930 : No file at index location: " + e.getMessage());
      createEmptyHashIndexFile();
    } catch (IOException e) {
      // Continuing through to createEmptyHashIndexFile()
      createEmptyHashIndexFile();
    } catch (ClassNotFoundException e) {
      log.debug("L36932 : Could not read index correctly: " + e.getMessage());
      createEmptyHashIndexFile();
    }
  }

  /**
   * Leaves an empty JSON array, so every file counts as added on the next comparison.
   */
  private void createEmptyHashIndexFile() {
    log.warn("L44508 : Could not read old history. Creating an empty file {}. All files will be added to the backup in the future.", FILE_NAME);
    deleteHistory();
    persist();
  }

  public File getStoragePath() {
    return storagePath;
  }

  public void deleteHistory() {
    // The result of delete is ignored. The in-memory history is reset regardless.
    getStoragePath().delete();
    history = new ArrayList<InstallationHashCompair>();
  }

  public static InstallationHash getDefault() {
    File dir = new File(".");
    // The absolute path of "." ends with a separator and a dot, so dropping two characters yields
    // the working directory, for example "/opt/app/." becomes "/opt/app".
    return new InstallationHash(new File(dir.getAbsolutePath().substring(0, dir.getAbsolutePath().length() - 2), FILE_NAME));
  }

  public static InstallationHash getInstallationHash(final File dir) {

    // A null, missing, or non-directory argument falls back to the working directory.
    if (dir == null || !dir.exists() || !dir.isDirectory()) {
      return InstallationHash.getDefault();
    } else {
      return new InstallationHash(new File(dir.getAbsoluteFile(), FILE_NAME));
    }

  }

  // filters on base installation path
  private static List<HashFile> getFileHashes(final File parent, final HashFilter filter) {
    List<HashFile> hashes = new ArrayList<HashFile>();
    // listFiles returns null for non-directories or I/O errors, which yields an empty result.
    File[] files = parent.listFiles();
    if (files == null) {
      return hashes;
    }

    for (File f : files) {
      if (f.isDirectory()) {
        // A directory is descended only if the filter accepts it, so a rejected directory hides
        // its whole subtree.
        if (filter == null || filter.accept(f)) {
          List<HashFile> tmp = getFileHashes(f, filter);
          if (tmp.size() > 0) {
            hashes.addAll(tmp);
          }
        }
      } else {
        try {
          if (filter == null || filter.accept(f)) {
            HashFile hash = HashFile.getFileHash(f);
            hashes.add(hash);
          }
        } catch (IOException e) {
          // A file that cannot be read is logged and left out of the result.
          log.error("E36934 : Retrieve hash correctly: " + e.getMessage(), e);
        }
      }
    }
    return hashes;
  }

  // filters on base folder for config files
  private static List<HashFile> getFileHashes(final List<File> parents, final HashFilter filter) {
    List<HashFile> result = new ArrayList<HashFile>();
    for (File parent : parents) {
      // Missing roots are skipped. Results are concatenated in root order.
      if (!parent.exists()) {
        continue;
      }

      List<HashFile> tmp = getFileHashes(parent, filter);
      if (tmp.size() > 0) {
        result.addAll(tmp);
      }
    }

    return result;
  }

  public static InstallationHashCompair compairFileHashes(final InstallationHashCompair.UpdateReason r, final File installpath, final List<HashFile> history, final ConfigurationFilter filter) {
    List<HashFile> hash = new ArrayList<HashFile>();
    List<HashFile> added = new ArrayList<HashFile>();

    List<HashFile> found;
    if (filter == null) {
      // With no filter, the whole installation path is walked. With a filter, only its folders are
      // walked and installpath is unused.
      found = getFileHashes(installpath, filter);
    } else {
      found = getFileHashes(filter.getFolders(), filter);

    }

    for (HashFile fhf : found) {
      boolean isFound = false;
      // The index file is skipped in every folder, so the history never tracks itself.
      if (fhf.getDfile().getName().equals(FILE_NAME)) {
        continue;
      }

      for (HashFile historyFhf : history) {
        if (historyFhf.getDfile().equals(fhf.getDfile())) {
          isFound = true;
          // Arrays.equals compares digest contents, not array references. Files found in history
          // with the same hash are reported nowhere, and history files no longer present are not
          // reported either.
          if (!Arrays.equals(historyFhf.getHash(), fhf.getHash())) {
            hash.add(fhf);
          }
          break;
        }
      }
      if (!isFound) {
        added.add(fhf);
      }
    }

    return new InstallationHashCompair(r, hash, added);
  }

}
