/*
 * Gson model of one point from the server, also Parcelable so it can be passed between Android
 * components. writeToParcel writes every field in declaration order, and the private Parcel
 * constructor reads them back in exactly that order. Any added field needs a matching write and
 * read at the same position.
 */
package com.brisavan.zigzagapp.service.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PointModel implements Parcelable {

    @SerializedName("id")
    public int Id;

    @SerializedName("name")
    public String Name;

    /**
     * The server sends coordinates under the short keys "LT" and "LN".
     */
    @SerializedName("LT")
    public double Latitude;

    @SerializedName("LN")
    public double Longitude;

    @SerializedName("town")
    public String City;

    /**
     * Stays null when the JSON has no "additional" key; writeList and readArrayList carry that
     * null through a parcel too.
     */
    @SerializedName("additional")
    public List<AdditionalField> Additional = null;

    @SerializedName("street")
    public String Street;

    @SerializedName("job_time")
    public String JobTime;

    @SerializedName("point_comment")
    public String PointComment;

    @SerializedName("weight")
    public String Weight;

    @SerializedName("shipping_time")
    public String ShippingTime;

    @SerializedName("status")
    public int Status;

    @SerializedName("comment")
    public String Comment;


    @SerializedName("contact_person")
    public String ContactName;

    @SerializedName("phone")
    public String ContactPhone;

    @SerializedName("sum")
    public String Sum;

    @SerializedName("base")
    public byte isBase;

    public PointModel() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.Id);
        dest.writeString(this.Name);
        dest.writeDouble(this.Latitude);
        dest.writeDouble(this.Longitude);
        dest.writeString(this.City);
        // Each element is written through its own Parcelable writeToParcel, together with its
        // class name, so AdditionalField must stay Parcelable.
        dest.writeList(this.Additional);
        dest.writeString(this.Street);
        dest.writeString(this.JobTime);
        dest.writeString(this.PointComment);
        dest.writeString(this.Weight);
        dest.writeString(this.ShippingTime);
        dest.writeInt(this.Status);
        dest.writeString(this.Comment);
        dest.writeString(this.ContactName);
        dest.writeString(this.ContactPhone);
        dest.writeString(this.Sum);
        dest.writeByte(this.isBase);
    }

    /**
     * A read out of step with writeToParcel shifts every later read and fills fields with wrong
     * values.
     */
    private PointModel(Parcel in) {
        this.Id = in.readInt();
        this.Name = in.readString();
        this.Latitude = in.readDouble();
        this.Longitude = in.readDouble();
        this.City = in.readString();
        // AdditionalField's class loader is needed to find its CREATOR when the elements are
        // recreated; the result is always an ArrayList, whatever List type was written.
        this.Additional = in.readArrayList(AdditionalField.class.getClassLoader());
        this.Street = in.readString();
        this.JobTime = in.readString();
        this.PointComment = in.readString();
        this.Weight = in.readString();
        this.ShippingTime = in.readString();
        this.Status = in.readInt();
        this.Comment = in.readString();
        this.ContactName = in.readString();
        this.ContactPhone = in.readString();
        this.Sum = in.readString();
        this.isBase = in.readByte();

    }

    public static final Parcelable.Creator<PointModel> CREATOR = new Parcelable.Creator<PointModel>() {
        public PointModel createFromParcel(Parcel in) {
            Log.d("TAG", "object is:" + in.toString());
            return new PointModel(in);
        }

        public PointModel[] newArray(int size) {
            return new PointModel[size];
        }
    };
}
