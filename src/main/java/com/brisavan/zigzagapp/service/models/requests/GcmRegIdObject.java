/*
 * Wraps a single registration id string in a public field.
 */
package com.brisavan.zigzagapp.service.models.requests;

public class GcmRegIdObject {

    public String reg_id;
}
