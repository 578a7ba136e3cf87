// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipGenbandSopiApi;
import com.rendator.sdk.pb.Genbandsopi;

public interface SipGenbandSopiHandler {
    int onPersonalAddressBookUpdated(SipGenbandSopiApi api, Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated event);

    int onPersonalAddressBookGroupsUpdated(SipGenbandSopiApi api, Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated event);

    int onGlobalAddressBookSearchResult(SipGenbandSopiApi api, Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult event);

    int onGetAuthorizedUsers(SipGenbandSopiApi api, Genbandsopi.GenbandSopiEvents.GetAuthorizedUsers event);

    int onGetBannedUsers(SipGenbandSopiApi api, Genbandsopi.GenbandSopiEvents.GetBannedUsers event);

    int onGetPoliteBlockedUsers(SipGenbandSopiApi api, Genbandsopi.GenbandSopiEvents.GetPoliteBlockedUsers event);

    int onError(SipGenbandSopiApi api, Genbandsopi.GenbandSopiEvents.onErrorEvent event);
}
