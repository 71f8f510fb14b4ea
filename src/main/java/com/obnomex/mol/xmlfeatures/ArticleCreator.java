/*
 * Rebuilds Articles from a parcel. The Article constructor throws the checked JSONException, and
 * createFromParcel wraps it in an unchecked IllegalStateException because Creator declares no
 * checked exceptions.
 */
package com.obnomex.mol.xmlfeatures;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

/**
 * Parcelable creator of Article; a content that is no JSON object is an error of the parcel.
 */
final class ArticleCreator implements Parcelable.Creator<Article> {

    @Override
    public final Article createFromParcel(Parcel parcel) {
        try {
            return new Article(parcel);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final Article[] newArray(int size) {
        return new Article[size];
    }
}
