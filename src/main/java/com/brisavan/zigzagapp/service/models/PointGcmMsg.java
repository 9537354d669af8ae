/*
 * Gson-mapped JSON envelope: "call" fills an int and "params" a nested GcmDataMsg.
 */
package com.brisavan.zigzagapp.service.models;

import com.google.gson.annotations.SerializedName;

public class PointGcmMsg {
    @SerializedName("call")
    public int MethodId;

    @SerializedName("params")
    public GcmDataMsg Data;
}
