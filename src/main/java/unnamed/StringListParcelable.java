/*
 * Parcelable carrying a label and a list of strings. It writes both as numbered fields inside one
 * header block, numbered 1 for the list and 2 for the label, which is closed once both are
 * written.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class StringListParcelable extends AbstractParcelable {
    public static final Parcelable.Creator<StringListParcelable> CREATOR = new ParcelCreator(7);
    public final List items;
    public final String label;

    public StringListParcelable(String label, ArrayList items) {
        this.items = items;
        this.label = label;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        int header = NotificationHelper.beginHeader(parcel, 20293);
        // A null list writes no field 1 at all rather than an empty entry, so readers must treat a
        // missing field as absent.
        if (this.items != null) {
            int listHeader = NotificationHelper.beginHeader(parcel, 1);
            parcel.writeStringList(this.items);
            NotificationHelper.finishHeader(parcel, listHeader);
        }
        NotificationHelper.writeString(parcel, 2, this.label);
        NotificationHelper.finishHeader(parcel, header);
    }
}
