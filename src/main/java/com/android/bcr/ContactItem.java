/*
 * Holds one recognized contact field: a type id from the BCR_ constants, its text, and an optional
 * packed 1-bit image with its bounding box. getImage expands mBitData into an ARGB bitmap using
 * mBound's size, then caches it. Only the id list, the text and the default id travel through a
 * Parcel; the bitmap, bit data and bound are left behind.
 */
package com.android.bcr;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

public class ContactItem implements Parcelable {
    public static final int BCR_NAME = 0;
    public static final int BCR_FIRST_NAME = 1;
    public static final int BCR_LAST_NAME = 2;
    public static final int BCR_WORKTEL = 3;
    public static final int BCR_HOMETEL = 4;
    public static final int BCR_FAX = 5;
    public static final int BCR_MOBILE = 6;
    public static final int BCR_EMAIL = 7;
    public static final int BCR_WEB = 8;
    public static final int BCR_JOBTITLE = 9;
    public static final int BCR_COMPANY = 10;
    public static final int BCR_ADDRESS = 11;
    public static final int BCR_POSTCODE = 12;
    public static final int BCR_NOTE = 13;
    public static final int BCR_IM = 14;
    public static final int BCR_DEPARTMENT = 15;
    public static final int BCR_OTHERNAME = 16;
    public static final int BCR_SIZE = 17;
    public static final int BCR_STREET = 18;
    public static final int BCR_CITY = 19;
    public static final int BCR_PROVINCE = 20;
    public static final int BCR_NATION = 21;
    public static final int BCR_SUBADDRESS = 22;

    /**
     * Built from mBitData by getImage on first call and reused after that.
     */
    Bitmap mBitmap;
    byte[] mBitData;
    byte[] mIdList;
    byte mDefaultId;
    String mContent;
    RectBox mBound;

    public byte[] getIdList() {
        return mIdList;
    }
    public void setIdList(byte[] idList) {
        this.mIdList = idList;
    }
    public byte getDefaultId() {
        return mDefaultId;
    }
    
    /**
     * Every id, known or unknown, maps to 0 here, so getLabelResId also returns 0.
     */
    public static int getLabel(int id) {
        switch (id) {
        case BCR_NAME:
            return 0;
        case BCR_FIRST_NAME:
            return 0;
        case BCR_LAST_NAME:
            return 0;
        case BCR_WORKTEL:
            return 0;
        case BCR_HOMETEL:
            return 0;
        case BCR_FAX:
            return 0;
        case BCR_MOBILE:
            return 0;
        case BCR_EMAIL:
            return 0;
        case BCR_WEB:
            return 0;
        case BCR_JOBTITLE:
            return 0;
        case BCR_COMPANY:
            return 0;
        case BCR_ADDRESS:
            return 0;
        case BCR_POSTCODE:
            return 0;
        case BCR_NOTE:
            return 0;
        case BCR_IM:
            return 0;
        case BCR_DEPARTMENT:
            return 0;
        case BCR_OTHERNAME:
            return 0;
        case BCR_SIZE:
            return 0;
        case BCR_STREET:
            return 0;
        case BCR_CITY:
            return 0;
        case BCR_PROVINCE:
            return 0;
        case BCR_NATION:
            return 0;
        case BCR_SUBADDRESS:
            return 0;
        default:
            return 0;
        }
    }
    
    public int getLabelResId() {
        return getLabel(mDefaultId);
    }

    public void setDefaultId(byte defaultId) {
        this.mDefaultId = defaultId;
    }

    /**
     * Never returns null; unset content reads as an empty string.
     */
    public String getContent() {
        return mContent == null ? "" : mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    public void dumy() {
    }

    /**
     * Returns the cached bitmap if present; otherwise builds it once from mBitData, or returns
     * null when there is neither. Needs mBound to be set and mBitData to hold at least rowBytes *
     * height bytes.
     */
    public Bitmap getImage() {
        if (mBitmap == null) {
            if (mBitData != null) {
                int w = mBound.width;
                int h = mBound.height;
                // Rows are packed 8 pixels per byte and padded to a whole byte. For example, width
                // 13 gives rowBytes = 2, so the bitmap is 16 wide and 2 * h bytes are read.
                int rowBytes = w / 8 + (w % 8 == 0 ? 0 : 1);
                // Width is widened to the padded row so the pixel count equals bytes read times 8
                // exactly.
                w = rowBytes * 8;
                int byteCount = rowBytes * h;
                int[] bmp = new int[w * h];
                if (bmp == null) {
                    return null;
                }
                int k = 0, l;
                for (int j = 0; j < byteCount; j++) {
                    byte b = mBitData[j];
                    // Bits are read low bit first; a set bit becomes opaque white and a clear bit
                    // opaque black, one int per pixel in row order.
                    for (l = 0; l < 8; l++) {
                        if (((1 << l) & b) > 0) {
                            bmp[k++] = 0xffffffff;
                        } else {
                            bmp[k++] = 0xff000000;
                        }
                    }
                }
                mBitmap = Bitmap.createBitmap(bmp, w, h, Bitmap.Config.ARGB_8888);
                // rotate portrait-oriented card image to landscape
                if (w < h * 2 / 3) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(-90);
                    mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h, matrix, false);
                }
            }
        }
        return mBitmap;
    }

    /**
     * Field order here must match createFromParcel exactly; mBitmap, mBitData and mBound are not
     * written, so an item read back from a Parcel has no image.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(mIdList);
        dest.writeString(mContent);
        dest.writeByte(mDefaultId);
    }

    /**
     * Rebuilds an item by reading the same three values in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
        public ContactItem createFromParcel(Parcel in) {
            ContactItem c = new ContactItem();
            c.mIdList = in.createByteArray();
            c.mContent = in.readString();
            c.mDefaultId = in.readByte();
            return c;
        }

        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };
}
