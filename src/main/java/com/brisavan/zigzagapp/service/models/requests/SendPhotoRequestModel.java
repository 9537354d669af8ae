/*
 * Holds one photo as a string in a single public field.
 */
package com.brisavan.zigzagapp.service.models.requests;

public class SendPhotoRequestModel {

    public String photo;
}
