/*
 * Gson-mapped JSON payload whose "id" and "status" keys fill two int fields.
 */
package com.brisavan.zigzagapp.service.models;

import com.google.gson.annotations.SerializedName;

public class GcmDataMsg {
    @SerializedName("id")
    public int PointId;

    @SerializedName("status")
    public int Status;
}
