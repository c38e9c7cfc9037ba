/*
 * Pairs a regular file with the MD5 digest of its contents, computed once when created through
 * getFileHash. Lombok generates the accessors, equals and hashCode over both fields, and a no-arg
 * constructor for deserialization.
 */
package se.tortevio.basesupport.hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

@Data
@NoArgsConstructor
public class HashFile implements Serializable {

  private static final long serialVersionUID = 7526472295622776147L;

  File dfile;
  byte[] hash;

  private HashFile(final File file) throws IOException {
    this.dfile = file;
    genHash(file);
  }

  public static HashFile getFileHash(final File file) throws IOException {
    // A missing path also fails isFile, so both directories and nonexistent paths are rejected
    // before any reading starts.
    if (!file.isFile()) {
      throw new IllegalArgumentException("Must be a file and not a directory! " + file.getAbsolutePath());
    }
    return new HashFile(file);
  }

  protected void genHash(final File file) throws IOException {
    try (FileInputStream fis = new FileInputStream(file)) {
      // Reads the whole stream into a 16-byte digest. Try-with-resources closes the stream even
      // when reading throws.
      hash = DigestUtils.md5(fis);
    }
  }

  @Override
  public String toString() {
    return "FileHash: " + dfile.getAbsolutePath() + ", " + Hex.encodeHexString(hash);
  }

}
