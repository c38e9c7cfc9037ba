/*
 * Describes one folder to scan: the folder from an R3Folder, an optional filename filter, and a
 * list of child paths to exclude. Getters expose these three values to whatever walks the folder.
 */
package se.tortevio.basesupport.hash;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.util.R3ServerFileUtil;

public class FilterFile {

  private static final long serialVersionUID = 6969977631880146568L;

  File file;
  FilenameFilter namefilter;

  /**
   * Starts empty. It stays empty for constructors that take no excluded names, and the namefilter
   * stays null for constructors that take no filter.
   */
  List<File> deniedChildren = new ArrayList<File>();

  public FilterFile(final R3ServerFileUtil.R3Folder file) {
    this.file = file.getFolder();
  }

  public FilterFile(final R3ServerFileUtil.R3Folder file, final FilenameFilter namefilter) {
    this.file = file.getFolder();
    this.namefilter = namefilter;
  }

  public FilterFile(final R3ServerFileUtil.R3Folder file, final FilenameFilter namefilter, final String deniedChildren) {
    this.file = file.getFolder();
    this.namefilter = namefilter;
    // The excluded name is resolved against the folder and made absolute, so later comparisons
    // match on full paths, for example "logs" becomes "<folder>/logs".
    this.deniedChildren.add(new File(file.getFolder(), deniedChildren).getAbsoluteFile());
  }

  public FilterFile(final R3ServerFileUtil.R3Folder file, final String deniedChildren) {
    this.file = file.getFolder();
    this.deniedChildren.add(new File(file.getFolder(), deniedChildren).getAbsoluteFile());
  }

  public FilterFile(final R3ServerFileUtil.R3Folder file, final List<String> deniedChildren) {
    this.file = file.getFolder();
    for (String s : deniedChildren) {
      this.deniedChildren.add(new File(file.getFolder(), s).getAbsoluteFile());
    }
  }

  public File getFile() {
    return file;
  }

  /**
   * Returns the live list, so changes made by callers change this object.
   */
  public List<File> getDenied() {
    return deniedChildren;
  }

  public FilenameFilter getFilenameFilter() {
    return namefilter;
  }
}
