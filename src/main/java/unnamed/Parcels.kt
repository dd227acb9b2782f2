/*
 * Parcel support for StringListParcelable: ParcelCreator reads back the header-framed fields that
 * NotificationHelper's writers put down, skipping each field by its length.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable

abstract class AbstractParcelable : Parcelable {
    override fun describeContents() = 0
}

/**
 * Reads the parcelable of its kind; kind 7, StringListParcelable, is the only one.
 */
class ParcelCreator<T>(val kind: Int) : Parcelable.Creator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun createFromParcel(parcel: Parcel): T {
        var items: ArrayList<String>? = null
        var label: String? = null
        val end = readHeader(parcel)
        while (parcel.dataPosition() < end) {
            val id = parcel.readInt()
            val fieldEnd = readHeader(parcel, id)
            when (id) {
                1 -> items = parcel.createStringArrayList()
                2 -> label = parcel.readString()
            }
            parcel.setDataPosition(fieldEnd)
        }
        return StringListParcelable(label, items) as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int) = arrayOfNulls<StringListParcelable>(size) as Array<T>

    private fun readHeader(parcel: Parcel, id: Int = parcel.readInt()) = parcel.readInt() + parcel.dataPosition()
}
