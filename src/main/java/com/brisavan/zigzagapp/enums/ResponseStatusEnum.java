package com.brisavan.zigzagapp.enums;

/**
 * The "result" of every server answer: 1 is success, anything else an error.
 */
public enum ResponseStatusEnum {
    Error(0),
    Ok(1);

    private final int mId;

    ResponseStatusEnum(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public static ResponseStatusEnum valueOfInteger(int id) {
        return id == Ok.mId ? Ok : Error;
    }
}
