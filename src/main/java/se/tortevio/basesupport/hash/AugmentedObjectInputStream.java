package se.tortevio.basesupport.hash;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * For backward compatibility, reads hash index files that were stored as serialized Java objects. A JSON object is now
 * used instead of a serialized Java object to avoid problems when a class has gone through too much refactoring or moved
 * to other jar files.
 */
public class AugmentedObjectInputStream extends ObjectInputStream {

  private static final Logger log = LogManager.getLogger(AugmentedObjectInputStream.class);

  public AugmentedObjectInputStream(final InputStream in) throws IOException {
    super(in);
  }

  /**
   * Reads the classDescriptor as if it exists in class path while overriding the serial VUID if it differs. If the class does not exist in
   * class path we will still fail!
   */
  @Override
  protected java.io.ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
    ObjectStreamClass classDescriptor = super.readClassDescriptor();

    // Class.forName throws ClassNotFoundException when the class is not on the class path, so such
    // streams still fail here.
    Class localClass = Class.forName(classDescriptor.getName());
    // lookup returns null for classes that are not Serializable; the stream descriptor is then
    // kept unchanged.
    ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
    if (localClassDescriptor != null) {
      final long streamVersionUID = classDescriptor.getSerialVersionUID();
      final long localVersionUID = localClassDescriptor.getSerialVersionUID();
      if (streamVersionUID != localVersionUID) {
        log.debug("L44494 : Overriding serialized class: local serialVersionUID = " + localVersionUID + " local streamVersionUID = "
            + streamVersionUID);
        // Using the local descriptor lets reading go on with a differing serialVersionUID instead
        // of throwing InvalidClassException.
        classDescriptor = localClassDescriptor;
      }
    }
    return classDescriptor;
  }

}
