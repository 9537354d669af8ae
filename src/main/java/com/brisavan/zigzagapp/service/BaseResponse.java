/*
 * Generic Gson envelope for server replies: a "result" status, a "message" text, and a "data"
 * payload typed by ContextType.
 */
package com.brisavan.zigzagapp.service;

import com.google.gson.annotations.SerializedName;
import com.brisavan.zigzagapp.enums.ResponseStatusEnum;

public class BaseResponse<ContextType> {
    @SerializedName("result")
    public ResponseStatusEnum Status;

    @SerializedName("message")
    public String Message;

    @SerializedName("data")
    public ContextType Context;
}
