package se.tortevio.basesupport.file;

/**
 * The file service as the server's own services use it.
 */
public interface FileServiceInternal extends FileService {

}
