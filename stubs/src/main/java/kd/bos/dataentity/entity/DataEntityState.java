package kd.bos.dataentity.entity;

import java.util.BitSet;

/* Stand-in of the platform's DataEntityState: dirty / business-changed flags per property ordinal. */
public class DataEntityState {
    private final BitSet dirty = new BitSet();
    private BitSet bizChangeFlags = new BitSet();
    private boolean bizChanged;
    private final int size;

    public DataEntityState(int size) {
        this.size = size;
    }

    public void setDirty(int ordinal, boolean value) {
        dirty.set(ordinal, value);
    }

    public void setDirty(boolean value) {
        if (value) dirty.set(0, size); else dirty.clear();
    }

    public BitSet getDirtyFlags() {
        return (BitSet) dirty.clone();
    }

    public void setBizChanged(boolean value) {
        bizChanged = value;
    }

    public void setBizChangeFlags(BitSet flags) {
        bizChangeFlags = flags == null ? new BitSet() : (BitSet) flags.clone();
    }
}
