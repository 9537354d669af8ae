/*
 * Holds one extra field's name, type and value, for a point-status request.
 */
package com.brisavan.zigzagapp.service.models.requests;

public class AdditionalFieldRequest {
    public int id;
    public String name;
    public String type;
    public String value;
    public String number_values;
}
