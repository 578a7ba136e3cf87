/*
 * Shows a single directory or local contact through a shared ViewSipScreen and reacts to its
 * actions by implementing the IViewSipPerson callbacks that ViewSipScreen is given at
 * construction. On show, the contact comes from the param stored on this screen's EBuddyScreen
 * constant. IM and SMS actions open the IM tab's conversation screen with the session stored as a
 * param. Editing opens the buddy tab's edit screen with a contact fetched either from the
 * directory or from local contacts.
 */
package com.lanvino.voip.ui.contact;

import com.lanvino.voip.uicontroller.contact.ldap.LdapContactUICtrl;

import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import android.view.View;
import android.widget.Toast;

import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.EImScreen;
import com.lanvino.voip.uicontroller.IUIController;

public class LdapContactsViewScreen extends BuddyBaseScreen implements IViewSipPerson
{

    private static final String LOG_TAG = LdapContactsViewScreen.class.getSimpleName();

    /**
     * These initializers run after the BuddyBaseScreen constructor returns, so they rely on it
     * having already set mBuddyListTab.
     */
    private IUIController mUIController = mBuddyListTab.getMainAct().getUIController();
    private EBuddyScreen mScreenType;
    
    /**
     * Created with this screen as its callback target, so the onSend and onEdit methods below are
     * driven by that view.
     */
    private ViewSipScreen mSipScreenClass = new ViewSipScreen(mBuddyListTab, this, ViewSipScreen.EViewType.eContact);

    public LdapContactsViewScreen(ContactBuddyTab aContactBuddyTab, EBuddyScreen screenType)
    {
        super(aContactBuddyTab);
        mScreenType = screenType;
    }


    @Override
    public EBuddyScreen getScreenType()
    {
        return mScreenType;
    }

    @Override
    protected void showScreen()
    {
        Log.d(LOG_TAG, "showScreen");
        // Whatever object the caller stored on the screen type before navigating is passed through
        // unchanged, and the view decides how to render it.
        Object lObject = mScreenType.getParam();
        mSipScreenClass.showScreen(lObject);
    }

    @Override
    public void onDestroyUI()
    {
        // Nothing to do here
    }

	@Override
	public void onSendImClicked(View aView, ImSession aImSession) 
	{
		Log.d(LOG_TAG, "onSendImClicked(" + aImSession.getAccountId() + ", " +  aImSession.getRemoteAddress() + ")");
		// The session is stored on eImSessionScreen while the screen shown is
		// eImConversationScreen; the IM tab is activated first so getActiveTab returns it.
		EImScreen.eImSessionScreen.setParam(aImSession);
		TabUICtrl.get(mUIController).getUICtrlEvents().setActiveTab(EBriaTab.eImTab, false);
		TabUICtrl.get(mUIController).getUICtrlEvents().getActiveTab().showScreen(EImScreen.eImConversationScreen.ordinal());	
	}
	
	@Override
	public void onSendSmsClicked(View aView, ImSession aImSession)
	{
		Log.d(LOG_TAG, "onSendSmsClicked(" + aImSession.getAccountId() + ", " +  aImSession.getRemoteAddress() + ")");
		// Identical to the IM path: SMS uses the same session param and the same conversation
		// screen.
		EImScreen.eImSessionScreen.setParam(aImSession);
		TabUICtrl.get(mUIController).getUICtrlEvents().setActiveTab(EBriaTab.eImTab, false);
		TabUICtrl.get(mUIController).getUICtrlEvents().getActiveTab().showScreen(EImScreen.eImConversationScreen.ordinal());	
	}

    @Override
    public void onEditContactClicked(View aView, String accountId, int aContactId,
            String aRawKey, ContactFullInfo.ContactFullInfoType contactType)
    {
        ContactFullInfo mContact = null;
        // A negative contact id selects the directory path, keyed by the raw key; a non-negative
        // id is a local contact fetched by id.
        if (aContactId < 0)
        {
            try
            {
                LdapContactDataObject mLdapContact = LdapContactUICtrl.get(mUIController).getUICtrlEvents().getContact(aRawKey);
                if (mLdapContact != null)
                {
                    mContact = LdapContactDataConversion.getDirectoryContactFullInfo(mLdapContact);
                    EBuddyScreen editScreen = EBuddyScreen.eEditContacts;
                    editScreen.setParam(mContact);
                    mBuddyListTab.showScreen(editScreen.ordinal());
                }
                else
                {
                    // When the directory has no entry for the key, the edit screen is still
                    // opened, with a null param.
                    EBuddyScreen editScreen = EBuddyScreen.eEditContacts;
                    editScreen.setParam(mContact);
                    mBuddyListTab.showScreen(editScreen.ordinal());
                }
            }
            catch (LdapException e)
            {
                // On a directory error no navigation happens; only the toast is shown.
                CustomToast.makeText(mBuddyListTab.getMainAct(), e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            mContact = mUIController.getContactsUICBase().getUICtrlEvents().getFullContactData(aContactId);
            EBuddyScreen editScreen = EBuddyScreen.eEditContacts;
            editScreen.setParam(mContact);
            mBuddyListTab.showScreen(editScreen.ordinal());
        }
    }	
}
