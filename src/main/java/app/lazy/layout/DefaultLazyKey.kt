/*
 * Wraps an item index as a key that can be written to a Parcel and restored, with equality and
 * hashing based only on that index.
 */
package app.lazy.layout

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("BanParcelableUsage")
class DefaultLazyKey(val index: Int) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DefaultLazyKey> = object : Parcelable.Creator<DefaultLazyKey> {
            // Reads back the single int that writeToParcel writes, so both sides must keep the
            // same order.
            override fun createFromParcel(parcel: Parcel) = DefaultLazyKey(parcel.readInt())
            override fun newArray(size: Int) = arrayOfNulls<DefaultLazyKey>(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DefaultLazyKey) return false
        return index == other.index
    }

    override fun hashCode(): Int {
        return index.hashCode()
    }

    override fun toString(): String {
        return "DefaultLazyKey(index=$index)"
    }
}
