/*
 * One location fix; LocationService stores coordinates and speed as strings, with underscores
 * replacing dots.
 */
package com.brisavan.zigzagapp.service.models.requests;

public class SendLocationRequestModel {

    public String Uid;
    public String Latitude;
    public String Longitude;
    public long DateStamp;
    public String Speed;
    public String provider;
}
