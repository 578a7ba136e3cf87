package com.lanvino.common.controller.contact.local.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the extension table for the migrate export, packed as a parcel.
 */
public class ContactDbMigrationHelper {

	public static class ContactDbParcel implements Parcelable {
		public final List<String[]> rows;

		public ContactDbParcel(List<String[]> rows) {
			this.rows = rows;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(rows.size());
			for (String[] row : rows)
				dest.writeStringArray(row);
		}

		public static final Creator<ContactDbParcel> CREATOR = new Creator<ContactDbParcel>() {
			@Override
			public ContactDbParcel createFromParcel(Parcel in) {
				int n = in.readInt();
				List<String[]> rows = new ArrayList<String[]>(n);
				for (int i = 0; i < n; i++)
					rows.add(in.createStringArray());
				return new ContactDbParcel(rows);
			}

			@Override
			public ContactDbParcel[] newArray(int size) {
				return new ContactDbParcel[size];
			}
		};
	}

	public static ContactDbParcel migrateContactsRead() {
		return new ContactDbParcel(ContactsDB.get().getAllRows());
	}
}
