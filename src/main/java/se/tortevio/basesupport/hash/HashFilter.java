/*
 * getFolders gives the roots where the search starts, and accept decides for each file found
 * whether it is hashed.
 */
package se.tortevio.basesupport.hash;

import java.io.File;
import java.util.List;

/**
 * Chooses the files of an installation that are hashed, and the folders the search starts in.
 */
public interface HashFilter {

	boolean accept(File file);

	List<File> getFolders();
}
