/*
 * Holds just a user id in one public field.
 */
package com.brisavan.zigzagapp.service.models.requests;

public class GetAllPointsRequestModel {

    public String Uid;
}
