/*
 * Holds one Branding and a list of account templates that starts with a generic SIP template and a
 * generic XMPP template with IM and presence switched on. Every lookup filters that list by
 * account type and template source under the manager's lock and returns a new list. putTemplate
 * and removeTemplate change the list under the same lock and tell the observer afterwards.
 * initGuiKeys passes the GUI key map on to the Branding, which reports no GUI keys until then.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the branding and the account templates: a generic SIP and a generic XMPP template (this
 * brand adds no branded ones); provisioned templates are added and removed at run time, and the
 * observer hears of each change.
 */
public class BrandingManager
{
	private static final String TAG = "BrandingManager";

	private final IAccountTemplatesObserver mObserver;
	private final Branding mBranding = new Branding();
	private final List<AccTemplate> mTemplates = new ArrayList<AccTemplate>();
	/**
	 * Null until initGuiKeys runs, so getGuiKeyMap returns null before that.
	 */
	private IGuiKeyMap mGuiKeyMap;

	public BrandingManager(IAccountTemplatesObserver observer)
	{
		mObserver = observer;
		// getGenericTemplate takes the first Generic template of a type, so these seeded entries
		// are the ones it returns.
		mTemplates.add(new AccTemplate("Generic", EAccountType.Sip, EAccTemplateType.Generic));
		AccTemplate xmpp = new AccTemplate("Generic XMPP", EAccountType.Xmpp, EAccTemplateType.Generic);
		xmpp.set(EAccSetting.IsIMPresence, true);
		mTemplates.add(xmpp);
	}

	public Branding getBranding()
	{
		return mBranding;
	}

	public IGuiKeyMap getGuiKeyMap()
	{
		return mGuiKeyMap;
	}

	public void initGuiKeys(IGuiKeyMap guiKeyMap, ISettingsCtrlActions settings, SettingsUpgradeManager upgradeManager)
	{
		// guiKeyMap is dereferenced here, so it must not be null.
		Log.d(TAG, "GUI keys: " + guiKeyMap.getGuiKeys().size());
		mGuiKeyMap = guiKeyMap;
		mBranding.setGuiKeyMap(guiKeyMap);
	}

	public synchronized List<AccTemplate> getAccountTemplates()
	{
		// A copy, so callers can iterate while putTemplate or removeTemplate change the list on
		// another thread.
		return new ArrayList<AccTemplate>(mTemplates);
	}

	public synchronized List<AccTemplate> getAccountTemplates(EAccountType accountType, EAccTemplateType templateDataSource)
	{
		List<AccTemplate> result = new ArrayList<AccTemplate>();
		for (AccTemplate template : mTemplates)
		{
			if (template.getAccountType() == accountType && template.getTemplateType() == templateDataSource)
				result.add(template);
		}
		return result;
	}

	public synchronized List<AccTemplate> getAccountTemplates(EAccTemplateType... templateDataSources)
	{
		// With no arguments the list is empty and so is the result.
		List<EAccTemplateType> sources = Arrays.asList(templateDataSources);
		List<AccTemplate> result = new ArrayList<AccTemplate>();
		for (AccTemplate template : mTemplates)
		{
			if (sources.contains(template.getTemplateType()))
				result.add(template);
		}
		return result;
	}

	public AccTemplate getGenericTemplate(EAccountType accountType)
	{
		List<AccTemplate> templates = getAccountTemplates(accountType, EAccTemplateType.Generic);
		// Null when no Generic template of this type is in the list.
		return templates.isEmpty() ? null : templates.get(0);
	}

	/** The provisioned template of accountType; null when provisioning gave none. */
	public AccTemplate getProvisionedTemplate(EAccountType accountType)
	{
		List<AccTemplate> templates = getAccountTemplates(accountType, EAccTemplateType.Provisioned);
		return templates.isEmpty() ? null : templates.get(0);
	}

	/** The template the account was made from, else the generic one of its type. */
	public AccTemplate getAccountTemplate(Account account)
	{
		// The account's TemplateType setting chooses the source; for example, an Xmpp account
		// marked Provisioned with no provisioned Xmpp template gets the generic XMPP template.
		List<AccTemplate> templates = getAccountTemplates(account.getType(),
				account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class));
		return templates.isEmpty() ? getGenericTemplate(account.getType()) : templates.get(0);
	}

	/** Adds a template, replacing one of the same name, type and source. */
	public void putTemplate(AccTemplate template)
	{
		// A template matches on name, account type and source together; the loop does not stop, so
		// the last match in the list is the one replaced.
		AccTemplate old = null;
		synchronized (this)
		{
			for (AccTemplate t : mTemplates)
			{
				if (t.getName().equals(template.getName()) && t.getAccountType() == template.getAccountType()
						&& t.getTemplateType() == template.getTemplateType())
					old = t;
			}
			if (old != null)
				mTemplates.set(mTemplates.indexOf(old), template);
			else
				mTemplates.add(template);
		}
		// The observer is called after the lock is released, so the callback runs without holding
		// this manager's lock.
		if (old != null)
			mObserver.onAccTemplateChanged(template);
		else
			mObserver.onAccTemplateAdded(template);
	}

	public void removeTemplate(AccTemplate template)
	{
		boolean removed;
		synchronized (this)
		{
			// Removal uses AccTemplate's equals, and the observer hears only when something was
			// actually removed.
			removed = mTemplates.remove(template);
		}
		if (removed)
			mObserver.onAccTemplateRemoved(template);
	}
}
