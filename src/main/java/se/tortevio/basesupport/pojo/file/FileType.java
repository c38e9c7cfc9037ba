/*
 * Kinds of served files; each value names its own folder.
 */
package se.tortevio.basesupport.pojo.file;

/**
 * Kinds of files served by the file service; each has its own folder.
 */
public enum FileType {
	Image, DmTemplate, EslDriver, EslFont, PosterFont;
}
