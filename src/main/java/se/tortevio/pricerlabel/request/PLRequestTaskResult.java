/*
 * Holds the outcome of one initial or final request task in final fields: a result code plus the
 * deltas to apply on commit, namely per-state count changes and separate battery and IR-key
 * changes. Its equals, hashCode and toString cover all four fields.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;
import java.util.Map;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;

public class PLRequestTaskResult {
    private final ResultCode result;
    /**
     * Maps a state to the amount its count changes by, for example OK to -1 after an unlink, or OK
     * to +1 at the start of an arbitrary unlink.
     */
    private final Map<ESLState, Long> stateChangeOnCommit;
    /**
     * Delta for the battery state; the tasks in this package set it to -1 or 0.
     */
    private final long battStateAdjust;
    /**
     * Delta for the IR-key state; only the IR-key unlink sets it, to -1.
     */
    private final long irKeyStateAdjust;

    @ConstructorProperties({"result", "stateChangeOnCommit", "battStateAdjust", "irKeyStateAdjust"})
    public PLRequestTaskResult(ResultCode result, Map<ESLState, Long> stateChangeOnCommit, long battStateAdjust, long irKeyStateAdjust) {
        this.result = result;
        this.stateChangeOnCommit = stateChangeOnCommit;
        this.battStateAdjust = battStateAdjust;
        this.irKeyStateAdjust = irKeyStateAdjust;
    }

    public ResultCode getResult() {
        return result;
    }

    public Map<ESLState, Long> getStateChangeOnCommit() {
        return stateChangeOnCommit;
    }

    public long getBattStateAdjust() {
        return battStateAdjust;
    }

    public long getIrKeyStateAdjust() {
        return irKeyStateAdjust;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PLRequestTaskResult)) return false;
        final PLRequestTaskResult other = (PLRequestTaskResult) o;
        // canEqual lets a subclass refuse equality, so the relation stays symmetric when one side
        // is a subclass.
        if (!other.canEqual((Object) this)) return false;
        final Object this$result = this.getResult();
        final Object other$result = other.getResult();
        // Null-safe comparison in which two null fields count as equal; the map is compared by
        // content through Map.equals.
        if (this$result == null ? other$result != null : !this$result.equals(other$result)) return false;
        final Object this$stateChangeOnCommit = this.getStateChangeOnCommit();
        final Object other$stateChangeOnCommit = other.getStateChangeOnCommit();
        if (this$stateChangeOnCommit == null ? other$stateChangeOnCommit != null : !this$stateChangeOnCommit.equals(other$stateChangeOnCommit))
            return false;
        if (this.getBattStateAdjust() != other.getBattStateAdjust()) return false;
        if (this.getIrKeyStateAdjust() != other.getIrKeyStateAdjust()) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof PLRequestTaskResult;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $result = this.getResult();
        // A null field adds the fixed value 43 instead of a hash, matching the null handling in
        // equals.
        result = result * PRIME + ($result == null ? 43 : $result.hashCode());
        final Object $stateChangeOnCommit = this.getStateChangeOnCommit();
        result = result * PRIME + ($stateChangeOnCommit == null ? 43 : $stateChangeOnCommit.hashCode());
        final long $battStateAdjust = this.getBattStateAdjust();
        // Folds the upper 32 bits into the lower ones before the int cast. For -1,
        // 0x00000000FFFFFFFF XOR 0xFFFFFFFFFFFFFFFF gives 0xFFFFFFFF00000000, which truncates to
        // 0, so -1 adds the same as 0.
        result = result * PRIME + (int) ($battStateAdjust >>> 32 ^ $battStateAdjust);
        final long $irKeyStateAdjust = this.getIrKeyStateAdjust();
        result = result * PRIME + (int) ($irKeyStateAdjust >>> 32 ^ $irKeyStateAdjust);
        return result;
    }

    @Override
    public String toString() {
        return "PLRequestTaskResult(result=" + this.getResult() + ", stateChangeOnCommit=" + this.getStateChangeOnCommit() + ", battStateAdjust=" + this.getBattStateAdjust() + ", irKeyStateAdjust=" + this.getIrKeyStateAdjust() + ")";
    }
}
