package com.brisavan.zigzagapp.enums;

/**
 * A point's status as the server sends it in "status".
 */
public enum PointStatusEnum {
    NoStatus(0),
    Worked(1),
    Executed(2),
    Canceled(3),
    Skipped(4);

    private final int mId;

    PointStatusEnum(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * An unknown number gives NoStatus.
     */
    public static PointStatusEnum valueOfInteger(int id) {
        for (PointStatusEnum it : values()) {
            if (it.mId == id) {
                return it;
            }
        }
        return NoStatus;
    }
}
