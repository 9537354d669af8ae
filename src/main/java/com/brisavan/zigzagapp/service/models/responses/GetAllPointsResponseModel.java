/*
 * Response wrapper into which Gson reads the points JSON array; PointsList stays empty if the key
 * is absent.
 */
package com.brisavan.zigzagapp.service.models.responses;

import com.google.gson.annotations.SerializedName;
import com.brisavan.zigzagapp.service.models.PointModel;

import java.util.ArrayList;
import java.util.List;

public class GetAllPointsResponseModel {

    @SerializedName("points")
    public List<PointModel> PointsList = new ArrayList();
}
