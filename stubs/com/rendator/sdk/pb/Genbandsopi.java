// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: bean wrappers of the
// SOPI address book messages, with only the fields the application uses.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Genbandsopi {
    private Genbandsopi() {
    }

    public static final class GenbandSopiClientSettings {
        private String username = "";
        private String password = "";
        private String userAgent = "";
        private String serverUrl = "";

        public String getUsername() { return username; }
        public GenbandSopiClientSettings setUsername(String v) { username = v; return this; }
        public String getPassword() { return password; }
        public GenbandSopiClientSettings setPassword(String v) { password = v; return this; }
        public String getUserAgent() { return userAgent; }
        public GenbandSopiClientSettings setUserAgent(String v) { userAgent = v; return this; }
        public String getServerUrl() { return serverUrl; }
        public GenbandSopiClientSettings setServerUrl(String v) { serverUrl = v; return this; }
        private boolean ignoreCertValidation;

        public GenbandSopiClientSettings ignoreCertValidation(boolean v) { ignoreCertValidation = v; return this; }
    }

    public static final class AddressBookEntry {
        private String nickname = "";
        private String firstName = "";
        private String lastName = "";
        private String primaryContact = "";
        private String homePhone = "";
        private String businessPhone = "";
        private String mobile = "";
        private String fax = "";
        private String email = "";
        private String photoUrl = "";
        private boolean buddy;

        public String getNickname() { return nickname; }
        public AddressBookEntry setNickname(String v) { nickname = v; return this; }
        public String getFirstName() { return firstName; }
        public AddressBookEntry setFirstName(String v) { firstName = v; return this; }
        public String getLastName() { return lastName; }
        public AddressBookEntry setLastName(String v) { lastName = v; return this; }
        public String getPrimaryContact() { return primaryContact; }
        public AddressBookEntry setPrimaryContact(String v) { primaryContact = v; return this; }
        public String getHomePhone() { return homePhone; }
        public AddressBookEntry setHomePhone(String v) { homePhone = v; return this; }
        public String getBusinessPhone() { return businessPhone; }
        public AddressBookEntry setBusinessPhone(String v) { businessPhone = v; return this; }
        public String getMobile() { return mobile; }
        public AddressBookEntry setMobile(String v) { mobile = v; return this; }
        public String getFax() { return fax; }
        public AddressBookEntry setFax(String v) { fax = v; return this; }
        public String getEmail() { return email; }
        public AddressBookEntry setEmail(String v) { email = v; return this; }
        public String getPhotoUrl() { return photoUrl; }
        public AddressBookEntry setPhotoUrl(String v) { photoUrl = v; return this; }
        public boolean getBuddy() { return buddy; }
        public AddressBookEntry setBuddy(boolean v) { buddy = v; return this; }
    }

    public static final class AddressBookUpdatedEvent {
        private final List<AddressBookEntry> addressEntries = new ArrayList<>();

        public List<AddressBookEntry> getAddressEntriesList() { return addressEntries; }
        public int getAddressEntriesCount() { return addressEntries.size(); }
        public AddressBookEntry getAddressEntries(int i) { return addressEntries.get(i); }
        public AddressBookUpdatedEvent addAddressEntries(AddressBookEntry v) { addressEntries.add(v); return this; }
    }

    public static final class SearchGlobalAddressBookResultEvent {
        private String searchQuery = "";
        private final List<AddressBookEntry> addressBookEntry = new ArrayList<>();

        public String getSearchQuery() { return searchQuery; }
        public SearchGlobalAddressBookResultEvent setSearchQuery(String v) { searchQuery = v; return this; }
        public List<AddressBookEntry> getAddressBookEntryList() { return addressBookEntry; }
        public int getAddressBookEntryCount() { return addressBookEntry.size(); }
        public AddressBookEntry getAddressBookEntry(int i) { return addressBookEntry.get(i); }
        public SearchGlobalAddressBookResultEvent addAddressBookEntry(AddressBookEntry v) { addressBookEntry.add(v); return this; }
    }

    public static final class AddressBookGroupsUpdatedEvent {
        private final List<String> groups = new ArrayList<>();

        public List<String> getGroupsList() { return groups; }
        public int getGroupsCount() { return groups.size(); }
        public String getGroups(int i) { return groups.get(i); }
        public AddressBookGroupsUpdatedEvent addGroups(String v) { groups.add(v); return this; }
    }

    public static final class GenbandSopiEvents {
        public static final class PersonalAddressBookUpdated {
            private AddressBookUpdatedEvent addressBookUpdatedEvent = new AddressBookUpdatedEvent();

            public AddressBookUpdatedEvent getAddressBookUpdatedEvent() { return addressBookUpdatedEvent; }
            public PersonalAddressBookUpdated setAddressBookUpdatedEvent(AddressBookUpdatedEvent v) { addressBookUpdatedEvent = v; return this; }
        }

        public static final class PersonalAddressBookGroupsUpdated {
            private AddressBookGroupsUpdatedEvent addressBookGroupsUpdatedEvent = new AddressBookGroupsUpdatedEvent();

            public AddressBookGroupsUpdatedEvent getAddressBookGroupsUpdatedEvent() { return addressBookGroupsUpdatedEvent; }
            public PersonalAddressBookGroupsUpdated setAddressBookGroupsUpdatedEvent(AddressBookGroupsUpdatedEvent v) { addressBookGroupsUpdatedEvent = v; return this; }
        }

        public static final class GlobalAddressBookSearchResult {
            private SearchGlobalAddressBookResultEvent searchGlobalAddressBookResultEvent = new SearchGlobalAddressBookResultEvent();

            public SearchGlobalAddressBookResultEvent getSearchGlobalAddressBookResultEvent() { return searchGlobalAddressBookResultEvent; }
            public GlobalAddressBookSearchResult setSearchGlobalAddressBookResultEvent(SearchGlobalAddressBookResultEvent v) { searchGlobalAddressBookResultEvent = v; return this; }
        }

        public static final class GetAuthorizedUsers {
        }

        public static final class GetBannedUsers {
        }

        public static final class GetPoliteBlockedUsers {
        }

        public static final class onErrorEvent {
            private String errorText = "";

            public String getErrorText() { return errorText; }
            public onErrorEvent setErrorText(String v) { errorText = v; return this; }
        }
    }
}
