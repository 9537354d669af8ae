/*
 * Gson model of an extra field attached to a point, also Parcelable so it can travel inside
 * PointModel. getValueList turns the JSON text in value_list into a list of strings. writeToParcel
 * and the private Parcel constructor must handle the same fields in the same order.
 */
package com.brisavan.zigzagapp.service.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.brisavan.zigzagapp.util.Logger;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdditionalField implements Parcelable {

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("value")
    public String value;

    @SerializedName("value_list")
    public String value_list;

    @SerializedName("type")
    public String type;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.value);
        dest.writeString(this.value_list);
        dest.writeString(this.type);
    }


    /**
     * Expects value_list to be a JSON array of objects and collects each object's "text"; e.g.
     * [{"text":"A"},{"text":"B"}] with isAddDeff true gives [placeholder, "A", "B"], and with
     * false gives ["A", "B"].
     */
    public ArrayList<String> getValueList(boolean isAddDeff){
        ArrayList<String> rez = new ArrayList<String>();
        if (isAddDeff){
            // The fixed placeholder always comes first, so every list position shifts by one when
            // isAddDeff is true.
            rez.add("Выберите из списка");
        }
        Log.d("FIELD_LIST",String.valueOf(value_list));
        // A null, empty or whitespace-only value_list skips parsing, leaving just the placeholder
        // or an empty list.
        if (StringUtils.isNotBlank(value_list)) {
            try {
                JSONArray jsonArray = new JSONArray(value_list);
                Log.d("FIELD_LIST",""+jsonArray.length());
                int i,length = jsonArray.length();
                for (i=0; i<length; i++){
                    JSONObject json_data = null;
                    Log.d("FIELD_LIST","I will try");
                    try {
                        // getString returns the element's JSON text, which is parsed again as an
                        // object; an element that is not an object throws and is skipped, while an
                        // object without "text" adds an empty string.
                        json_data = new JSONObject(jsonArray.getString(i));
                        rez.add(json_data.optString("text"));
                    } catch (JSONException e) {
                        Log.d("FIELD_LIST",e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                }
            } catch (JSONException e) {
                Logger.e("TAG", "Exception:", e);
            }
        }
        return rez;
    }

    private AdditionalField(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.value = in.readString();
        this.value_list = in.readString();
        this.type = in.readString();
    }

    public static final Parcelable.Creator<AdditionalField> CREATOR = new Parcelable.Creator<AdditionalField>() {
        public AdditionalField createFromParcel(Parcel in) {
            Log.d("TAG", "object is:" + in.toString());
            return new AdditionalField(in);
        }

        public AdditionalField[] newArray(int size) {
            return new AdditionalField[size];
        }
    };
}
