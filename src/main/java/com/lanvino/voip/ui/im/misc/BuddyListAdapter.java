/*
 * Supplies a list view with rows built from Presence objects. reloadData builds the full list from
 * the current IM session type: one pseudo entry per SMS-capable SIP account, or the buddies, or
 * the Genband friend list, sorted by nickname. filterList then derives the shown list from the
 * search filter and tells the view to redraw. setSearchFilter and updateBuddyPresence re-run only
 * the filter step. getView renders rows through a BuddyListItemWrapper kept as the view tag and
 * tints each filter match.
 */
package com.lanvino.voip.ui.im.misc;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BuddyListAdapter extends BaseAdapter
{
    private static final String LOG_TAG = "BuddyListAdapter";

    private MainActivity mMainAct;

    /**
     * reloadData builds SMS account entries only when this is true and the session type is eSMS.
     * With false, an SMS session gets an empty list.
     */
    private boolean mUseSms;

    /**
     * Buddy source for IM sessions when Genband is disabled. It is read by reloadData, which the
     * shown code runs only from the constructor.
     */
    private ArrayList<Buddy> mBuddyList;

    /**
     * Full, sorted list. updateBuddyPresence changes its items in place.
     */
    private ArrayList<Presence> mBuddyData;
    /**
     * Rows actually shown: either the same list object as mBuddyData when no filter is set, or a
     * new list of matches. getCount, getItem and getView all index into it.
     */
    private ArrayList<Presence> mFilteredBuddyData;

    /**
     * Kept untrimmed. filterList and markFilterText trim it each time, so " an " matches like
     * "an".
     */
    private String mSearchFilter;

    public BuddyListAdapter(MainActivity aMainAct, ArrayList<Buddy> aBuddyList, boolean aUseSms)
    {
        mMainAct = aMainAct;
        mUseSms = aUseSms;
        mBuddyList = aBuddyList;
        // The filter starts empty so the first filterList shows every entry.
        mSearchFilter = "";

        // Fills mBuddyData and mFilteredBuddyData; getCount needs the latter to be non-null.
        reloadData();
    }

    /**
     * Splits a display name across the two row text views: the first space-separated word goes to
     * firstNameTv and the rest to lastNameTv, and any part that trims to empty hides its view.
     * Example: "Anna Maria Berg" gives "Anna" and "Maria Berg". " Bob" contains a space but trims
     * to one part, so only "Bob" shows. With a null view or a null name nothing is changed, and
     * the views keep their current text.
     */
    private void changeGuiForFirstLastName(TextView firstNameTv, TextView lastNameTv, String fullName)
    {
        if (firstNameTv != null && lastNameTv != null)
        {
            if (fullName != null)
            {
                if (fullName.contains(" "))
                {
                    // Splitting on a single space leaves empty parts for runs of spaces. They are
                    // rejoined, so inner runs survive in the last name while outer ones are
                    // trimmed away.
                    String[] parts = fullName.trim().split(" ");
                    String firstName = parts[0].trim();
                    String lastName = "";

                    for (int i = 1; i < parts.length; i++)
                    {
                        lastName += " " + parts[i];
                    }

                    if (firstName.trim().isEmpty())
                    {
                        firstNameTv.setVisibility(View.GONE);
                    }
                    else
                    {
                        firstNameTv.setText(firstName.trim());
                        firstNameTv.setVisibility(View.VISIBLE);
                    }

                    if (lastName.trim().isEmpty())
                    {
                        lastNameTv.setVisibility(View.GONE);
                    }
                    else
                    {
                        lastNameTv.setText(lastName.trim());
                        lastNameTv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // A single word fills only the first-name view.
                    lastNameTv.setVisibility(View.GONE);

                    if (fullName.trim().isEmpty())
                    {
                        firstNameTv.setVisibility(View.GONE);
                    }
                    else
                    {
                        firstNameTv.setText(fullName.trim());
                        firstNameTv.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Matches the trimmed filter as a case-insensitive substring of each nickname, lowercasing
     * both with Locale.US. Entries with a null nickname never match. Example: filter "AN " keeps
     * "Anna" and "Ivan".
     */
    private void filterList()
    {
        mFilteredBuddyData = new ArrayList<Presence>();

        if (mSearchFilter != null && !mSearchFilter.trim().isEmpty())
        {
            for (Presence presence : mBuddyData)
            {
                if (presence.getNickname() != null && presence.getNickname().toLowerCase(Locale.US).contains(mSearchFilter.trim().toLowerCase(Locale.US)))
                {
                    mFilteredBuddyData.add(presence);
                }
            }
        }
        else
        {
            // No copy is made: with an empty filter the shown list is mBuddyData itself.
            mFilteredBuddyData = mBuddyData;
        }

        // Every caller relies on this call to make the list view redraw with the new rows.
        notifyDataSetChanged();
    }

    /**
     * Builds the nickname for a Genband friend. XMPP contacts use their presence nickname, or null
     * if they have no presence. Other contacts join first and last name in the order set by
     * Utils.mDisplayOrder (2 puts the last name first) and append " | " plus getName() when it is
     * non-empty. Example: "Ann", "Lee", "Acme" gives "Ann Lee | Acme", or "Lee Ann | Acme" with
     * order 2. An empty result falls back to getName().
     */
    private String getGenbandDisplayName(GenbandContactDataObject aContact)
    {
        String displayName = null;
        
        if (aContact.getType().ordinal() == GenbandContactDataObject.ContactType.eXmpp.ordinal())
        {
            if (aContact.getPresence() != null)
            {
                displayName = aContact.getPresence().getNickname();
            }
        }
        else
        {
            String firstname = aContact.getFirstName() != null ? aContact.getFirstName() : "";
            String lastname = aContact.getLastName() != null ? aContact.getLastName() : "";
            String company = aContact.getName() != null ? aContact.getName() : "";
            
            if (Utils.mDisplayOrder == 2)
            {
                // trim drops the separator space when either name is empty. With both names empty
                // and name "Acme", the result is " | Acme".
                displayName = (lastname + " " + firstname).trim();
            }
            else
            {
                displayName = (firstname + " " + lastname).trim();
            }
        
            if (!TextUtils.isEmpty(company))
            {
                displayName += " | " + company;
            }
        }
        
        return TextUtils.isEmpty(displayName) ? aContact.getName() : displayName;
    }

    /**
     * Tints every occurrence of the trimmed filter in the view's current text with the colour from
     * ESetting.ColorBrandTint, and does nothing without a view or with an empty filter. It must
     * run after the view's text is set, because it reads that text and replaces it with the
     * spanned copy. Exceptions from the settings lookup or colour conversion reach the caller.
     */
    private void markFilterText(TextView tv) throws Exception
    {
        if (tv != null && mSearchFilter != null && !mSearchFilter.trim().isEmpty())
        {
            ISettingsUiCtrlActions sUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
            int tintColor = ColoringHelper.convertToColorInt(sUiCtrl.getStr(ESetting.ColorBrandTint));

            String textValue = tv.getText().toString();

            String contactTxt = textValue.toLowerCase(Locale.US);
            String searchFilter = mSearchFilter.trim().toLowerCase(Locale.US);

            int fromIndex = 0;
            int searchLen = searchFilter.length();
            List<Integer> indexes = new ArrayList<Integer>();
            // indexOf returns -1 when no match is left, so adding 1 tests for a non-negative
            // index. Advancing by one rather than by the filter length also records overlapping
            // hits: "aaa" with filter "aa" yields 0 and 1.
            while ((fromIndex = contactTxt.indexOf(searchFilter, fromIndex)) + 1 > 0)
            {
                indexes.add(fromIndex);
                fromIndex++;
            }

            // Positions found in the lowercased text are applied to the original text, so the
            // highlight keeps the displayed casing.
            Spannable span = new SpannableString(textValue);

            for (Integer index : indexes)
            {
                span.setSpan(new ForegroundColorSpan(tintColor), index, (index + searchLen), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            tv.setText(span);
        }
    }

    /**
     * Rebuilds mBuddyData for the current session type, then sorts and filters it. SMS with
     * mUseSms: one entry per active SIP account whose IsSMS flag is set, with address
     * "#SMS_SESSION#". IM without Genband: each buddy's presence, with the nickname set to the
     * buddy's display name. IM with Genband: each friend's presence, or a placeholder when it has
     * none. Any other combination leaves the list empty.
     */
    private void reloadData()
    {
        mBuddyData = new ArrayList<Presence>();

        IAccountsUiCtrlActions aUiCtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
        ImSession.ESessionType sessionType = mMainAct.getUIController().getImUICBase().getUICtrlEvents().getSessionType();

        if (mUseSms && sessionType == ImSession.ESessionType.eSMS)
        {
            List<Account> accounts = aUiCtrl.getActiveAccounts(EAccountType.Sip);
            Presence presence = null;

            if (accounts != null)
            {
                for (Account account : accounts)
                {
                    if (account.getBool(EAccSetting.IsSMS))
                    {
                        // getView checks for this fixed address to show the SMS icon instead of a
                        // presence icon.
                        presence = new Presence("#SMS_SESSION#", account);
                        mBuddyData.add(presence);
                    }
                }
            }
        }
        else if (sessionType == ImSession.ESessionType.eIM)
        {
            String accountName = null;

            Presence presence = null;
            Account account = null;

            if (!mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled())
            {
                for (Buddy buddy : mBuddyList)
                {
                    presence = buddy.getPresence();
                    if (presence == null)
                    {
                        // Buddies without a presence are logged and left out of the list.
                        Log.e(LOG_TAG, "Buddy (" + buddy.getImAddress() + ") Presence is NULL, find reason why!!!");
                        continue;
                    }

                    presence.setNickname(buddy.getDisplayName());
                    mBuddyData.add(presence);
                }
            }
            else
            {
                IGenbandContactUICtrlEvents gUiCtrl = mMainAct
                        .getUIController().getGenbandContactUICBase().getUICtrlEvents();

                // The friend list comes from getFriendsIgnoreSearchList; this adapter applies its
                // own filter afterwards.
                List<GenbandContactDataObject> friends = gUiCtrl
                        .getFriendsIgnoreSearchList();

                for (GenbandContactDataObject contact : friends)
                {
                    presence = contact.getPresence();
                    if (presence == null)
                    {
                        // A friend without a presence gets a placeholder built from its primary
                        // contact and account, marked eUnknown and unsubscribed, so it still
                        // appears in the list.
                        account = aUiCtrl.getAccount(contact.getAccountId());
                        presence = new Presence(contact.getPrimaryContact(), account);
                        presence.setStatus(Presence.EPresenceStatus.eUnknown);
                        presence.setSubscription(false);
                    }

                    accountName = getGenbandDisplayName(contact);
                    presence.setNickname(accountName);
                    mBuddyData.add(presence);
                }
            }
        }

        // Sorts by nickname, ignoring case. A null nickname sorts as "" and so comes first.
        Collections.sort(
            mBuddyData,
            new Comparator<Presence>()
            {
                public int compare(Presence object1, Presence object2)
                {
                    String nickname1 = object1.getNickname() != null ? object1.getNickname() : "";
                    String nickname2 = object2.getNickname() != null ? object2.getNickname() : "";
                    return nickname1.compareToIgnoreCase(nickname2);
                }
            }
        );

        // Recomputes the shown list from the fresh data and notifies the view.
        filterList();
    }

    /**
     * Sets status and note on the first entry matching the account ID and address, then refilters
     * so the row redraws; with no match the data is unchanged. The list is not re-sorted. The
     * shown list holds the same Presence objects, so the change appears there too.
     */
    public void updateBuddyPresence(String aAddress, String aAccountId, Presence.EPresenceStatus aStatus, String aPresenceNote)
    {
        for (Presence presence : mBuddyData)
        {
            if (presence.isPresenceEqual(aAccountId, aAddress))
            {
                presence.setStatus(aStatus);
                presence.setPresenceNote(aPresenceNote);
                break;
            }
        }

        filterList();
    }

    /**
     * Stores the filter as given, null included; filterList treats null like an empty filter.
     */
    public void setSearchFilter(String aFilter)
    {
        mSearchFilter = aFilter;

        filterList();
    }

    public String getSearchFilter()
    {
        return mSearchFilter;
    }

    @Override
    public int getCount()
    {
        return mFilteredBuddyData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mFilteredBuddyData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the ID, so IDs change whenever filtering changes.
        return position;
    }

    @Override
    public View getView(int position, View aConvertView, ViewGroup aParentView)
    {
        View convertView = aConvertView;
        BuddyListItemWrapper wrapper;

        // A new row gets its wrapper stored as its tag, and a recycled row reuses that wrapper, so
        // view lookups stay cached per row view.
        if (convertView == null)
        {
            convertView = View.inflate(mMainAct, R.layout.buddy_list_item_simple, null);
            wrapper = new BuddyListItemWrapper(convertView);

            convertView.setTag(wrapper);
        }
        else
        {
            wrapper = (BuddyListItemWrapper) convertView.getTag();
        }

        Presence presence = mFilteredBuddyData.get(position);
        Drawable d = null;

        // Pseudo entries built in SMS mode carry this fixed address.
        if (presence.getAddress().equals("#SMS_SESSION#"))
        {
            d = mMainAct.getResources().getDrawable(R.drawable.im_sms_icon);
        }
        else
        {
            d = presence.getStatus().getIcon();
        }

        wrapper.getPresenceImage().setImageDrawable(d);

        ImSession.ESessionType sessionType = mMainAct.getUIController().getImUICBase().getUICtrlEvents().getSessionType();
        // IM rows show the nickname split into name parts. Other session types show the tSendSms
        // string, " - " and the account name in the first-name view.
        if (sessionType.ordinal() == ImSession.ESessionType.eIM.ordinal())
        {
            changeGuiForFirstLastName(wrapper.getBuddyFirstName(), wrapper.getBuddyLastName(), presence.getNickname());
        }
        else
        {
            // Fallback chain: the literal "Account", then the account ID, then the account name.
            // If the lookup or getStr throws, the last value assigned stays.
            String accountName = "Account";

            try
            {
                accountName = presence.getAccountId();
                accountName = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(presence.getAccountId())
                        .getStr(EAccSetting.AccountName);
            }
            catch (Exception e)
            {
                Log.w(LOG_TAG, "Can't get account name ", e);
            }

            String sendSmsTitle = mMainAct.getResources().getString(com.google.android.gms.R.string.tSendSms) + " - " + accountName;
            wrapper.getBuddyLastName().setVisibility(View.GONE);
            wrapper.getBuddyFirstName().setVisibility(View.VISIBLE);
            wrapper.getBuddyFirstName().setText(sendSmsTitle);
        }

        // Reset first so a recycled row never keeps the icon from a previous item. It is shown
        // only for IM entries with RCS capability.
        wrapper.getRcsImage().setVisibility(View.INVISIBLE);

        IContactsUICtrlEvents cUiCtrl = mMainAct.getUIController().getContactsUICBase().getUICtrlEvents();

        if (sessionType == ImSession.ESessionType.eIM && cUiCtrl.checkRcsCapability(presence.getAddress(), presence.getAccountId(), null))
        {
            wrapper.getRcsImage().setVisibility(View.VISIBLE);
        }

        Utils.forceThinFont(wrapper.getBuddyFirstName(), true);
        Utils.forceThinFont(wrapper.getBuddyLastName(), false);

        // Highlighting runs last, after both name views have their final text. A failure only
        // loses the highlight.
        try
        {
            markFilterText(wrapper.getBuddyFirstName());
            markFilterText(wrapper.getBuddyLastName());
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "Exception while marking ", e);
        }

        return convertView;
    }
}
