/*
 * Drives the public image API for one random item through each outcome in turn. A post fails while
 * the item is missing, then fails while no property "8x4_1" matches an 8 by 4 page-1 image. Once
 * that property is saved, the post succeeds. A second post with resize policy 2 stretches a 3 by 9
 * image, and deleting the item removes the stored file. The finally block deletes the item and the
 * property.
 */
package se.tortevio.esl.imageapi;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestDb;
import se.tortevio.basesupport.pojo.globalenum.PostImageResult;
import se.tortevio.basesupport.pojo.globalenum.ResizePolicy;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertySourceType;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertyType;
import se.tortevio.esl.item.ItemService;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.webcontainer.PublicServicesImpl;

/**
 * An image posted for an item page is stored under the item property named
 * "<width>x<height>_<page>" and the item is updated with its file; deleting the item removes it.
 */
public class ImageApiServiceImplTest {

  @Test
  public void postedImageIsStoredInTheMatchingItemProperty() throws Exception {
    PublicServicesImpl services = RunningServer.bean(PublicServicesImpl.class);
    ImageApiService images = services.getImageApiService();
    ItemService items = services.getItemService();
    ItemPropertyServiceInternal properties = RunningServer.bean(ItemPropertyServiceInternal.class);
    String itemId = "image-" + UUID.randomUUID();
    // Eight by four pixels, matching the property name "8x4_1" saved below for page 1.
    byte[] png = png(8, 4);

    try {
      // ITEM_MUST_EXIST is on by default.
      assertThat(images.postImage(itemId, (byte) 1, png, ResizePolicy.NO_RESIZE, null)).isEqualTo(PostImageResult.ITEM_DOES_NOT_EXIST);
      assertThat(services.getBackOfficeService().updateItem(itemId, Collections.singletonMap("ITEM_NAME", itemId))).isTrue();
      // The item now exists, but no property named 8x4_1 does yet.
      assertThat(images.postImage(itemId, (byte) 1, png, ResizePolicy.NO_RESIZE, null)).isEqualTo(PostImageResult.NO_MATCHING_ITEM_PROPERTY);

      // A STRING property of source ITEM, so the item's value for it can be read back as the
      // stored path.
      properties.save(Collections.singletonList(new ItemProperty(new ItemPropertyId(8841, "8x4_1", ItemPropertySourceType.ITEM,
          1, 250, ItemPropertyType.STRING, "8x4_1", "test image", 0), null)), null, null);
      assertThat(images.postImage(itemId, (byte) 1, png, ResizePolicy.NO_RESIZE, null)).isEqualTo(PostImageResult.SUCCESS);
      // The value is a path relative to the "images" directory.
      String stored = items.getItem(itemId).getItemPropertyString(properties.getProperty("8x4_1").getId());
      File file = new File("images", stored);
      assertThat(stored).startsWith("image_api/").endsWith("-8x4_1.png");
      // NO_RESIZE keeps the original width of 8.
      assertThat(ImageIO.read(file).getWidth()).isEqualTo(8);
      // Resize 2 of the public API stretches an image of another size to the property's size.
      assertThat(images.postImage(itemId, (byte) 1, png(3, 9), ResizePolicy.resolve(2), null)).isEqualTo(PostImageResult.SUCCESS);
      BufferedImage stretched = ImageIO.read(new File("images", items.getItem(itemId).getItemPropertyString(properties.getProperty("8x4_1").getId())));
      // An 8 by 4 result gives 8 * 100 + 4 = 804, so one assertion checks both dimensions.
      assertThat(stretched.getWidth() * 100 + stretched.getHeight()).isEqualTo(804);

      items.deleteItem(new ItemId(itemId), true);
      // The file stored by the first post is gone once the item is deleted.
      assertThat(file).doesNotExist();
    } finally {
      TestDb.deleteItem(itemId);
      // Deletes the property only if it was saved, passing it as save's third argument.
      if (properties.getProperty("8x4_1") != null) {
        properties.save(null, null, Collections.singletonList(properties.getProperty("8x4_1")));
      }
    }
  }

  /**
   * PNG bytes of a new, all-black RGB image of the given size.
   */
  private static byte[] png(int width, int height) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }
}
