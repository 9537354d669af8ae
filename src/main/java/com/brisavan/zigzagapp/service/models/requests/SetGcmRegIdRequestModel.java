/*
 * Pairs a user id with a registration id string.
 */
package com.brisavan.zigzagapp.service.models.requests;

public class SetGcmRegIdRequestModel {

    public String Uid;
    public String reg_id;
}
