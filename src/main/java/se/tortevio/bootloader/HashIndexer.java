/*
 * Rebuilds an installation's file hash index from scratch. It requires the single argument
 * "install", deletes any existing history, and compares the current files against the history read
 * back afterwards. The result is persisted only when files were found, and the program ends with
 * System.exit.
 */
package se.tortevio.bootloader;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

import se.tortevio.basesupport.hash.HashFile;
import se.tortevio.basesupport.hash.InstallationHash;
import se.tortevio.basesupport.hash.InstallationHashCompair;

public class HashIndexer {

  private static PrintStream out = System.out;

  public static void main(String[] args) {


    InstallationHashCompair.UpdateReason reason =
        InstallationHashCompair.UpdateReason.INSTALL;

    // Any argument list other than exactly ["install"], for example no arguments or "install
    // extra", prints the usage text and exits with status 1.
    if (!(args.length == 1 && args[0].equals("install"))) {
      out.println(usage());
      System.exit(1);
    }

    // The install root is two levels above "lib" resolved against the working directory. Started
    // in /opt/app/bin, "lib" becomes /opt/app/bin/lib, its parent is /opt/app/bin, and the root is
    // /opt/app.
    File installRoot =
        new File("lib").getAbsoluteFile().getParentFile().getParentFile();
    InstallationHash install =
        InstallationHash.getInstallationHash(installRoot);

    out.println("Removing existing index if exists.");

    install.deleteHistory();

    List<HashFile> history = install.getHistory();

    InstallationHashCompair result =
        InstallationHash.compairFileHashes(reason, install.getInstallPath(),
            history, null);


    // The index is written only when the comparison found added or modified files; otherwise
    // nothing is persisted before exiting with status 0.
    if (result.getAdded().size() > 0 || result.getModified().size() > 0) {
      install.add(result);
      install.persist();
    }
    System.exit(0);

  }

  private static String usage() {
    StringBuilder sb = new StringBuilder();
    sb.append("usage: ").append(HashIndexer.class.getName()).append(
        " [install]").append("\n");
    sb.append(
        "    install means first initial and full hash index creation")
        .append("\n");
    sb.append(
        "    if an index exist it is deleted and a new one is created")
        .append("\n");
    return sb.toString();
  }
}
