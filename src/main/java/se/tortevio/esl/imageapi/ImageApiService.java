/*
 * Declares posting image bytes to an item's page under a ResizePolicy, returning a
 * PostImageResult; callers must handle the checked ImageParseException.
 */
package se.tortevio.esl.imageapi;

import se.tortevio.basesupport.pojo.globalenum.PostImageResult;
import se.tortevio.basesupport.pojo.globalenum.ResizePolicy;
import se.tortevio.basesupport.util.ImageUtilsImpl;

public interface ImageApiService {

	PostImageResult postImage(String itemId, byte page, byte[] imageData, ResizePolicy resize, Long updateTime) throws ImageUtilsImpl.ImageParseException;
}
