/*
 * Status report for a point: photo strings, a text comment and extra fields; both lists start
 * empty, not null.
 */
package com.brisavan.zigzagapp.service.models.requests;

import java.util.ArrayList;
import java.util.List;

public class SetPointStatusRequestModel {

    public List<String> photo = new ArrayList(); /* список фото */
    public String comment;          /* текстовый коментарий */
    public List<AdditionalFieldRequest> additional = new ArrayList(); /* дополнительные поля */
}
