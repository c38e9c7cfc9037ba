/*
 * Holds the choices FrameGeneratorFactory makes for one transmission: the frame format, which
 * leading and ending control frames to send, which scroll pages to lock and whether to force
 * generation. Lombok @Data supplies getters, equals, hashCode and toString; every field is final,
 * so there are no setters.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;

/**
 * Small POJO needed to carry noticeable key decision parameters about what frames that are generated.
 */
@Data
public class FrameGeneratorInfo {

    private final boolean useLDPage;
    private final boolean useEndingLDBMode;
    private final boolean useEndingDispCtrl;
    private final boolean useLeadingLD2Byte;
    private final boolean useLeadingDispCtrl;
    private final boolean hasFlashChangesToHandle;
    /**
     * The list is stored as passed, not copied, so later changes to the caller's list show
     * through.
     */
    private final List<Integer> lockPages;
    private final boolean forceFrameGeneration;

   /**
    * Names the constructor parameters for java.beans tooling; the names must stay in the same
    * order as the parameters.
    */
   @ConstructorProperties({"useLDPage",
        "useEndingLDBMode",
        "useEndingDispCtrl",
        "useLeadingLD2Byte",
        "useLeadingDispCtrl",
        "hasFlashChangesToHandle",
        "lockPages",
        "forceFrameGeneration"})
    public FrameGeneratorInfo(boolean useLDPage,
                            boolean useEndingLDBMode,
                            boolean useEndingDispCtrl,
                            boolean useLeadingLD2Byte,
                            boolean useLeadingDispCtrl,
                            boolean hasFlashChangesToHandle,
                            List<Integer> lockPages,
                            boolean forceFrameGeneration) {
        this.useLDPage = useLDPage;
        this.useEndingLDBMode = useEndingLDBMode;
        this.useEndingDispCtrl = useEndingDispCtrl;
        this.useLeadingLD2Byte = useLeadingLD2Byte;
        this.useLeadingDispCtrl = useLeadingDispCtrl;
        this.hasFlashChangesToHandle = hasFlashChangesToHandle;
        this.lockPages = lockPages;
        this.forceFrameGeneration = forceFrameGeneration;
    }
}
