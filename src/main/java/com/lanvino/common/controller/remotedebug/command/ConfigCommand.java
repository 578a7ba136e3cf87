/*
 * Reads or changes a setting for the console. The second word is matched to an ESetting by name,
 * regardless of case, before the action is checked, so an unknown name fails even when the action
 * is malformed. get answers the current string value. set refuses license settings, joins the
 * remaining words into one value, parses it into a fresh value of the setting's type and stores
 * it. It then answers with the stored value.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

/**
 * "config get &lt;setting&gt;" answers the value of a setting, "config set &lt;setting&gt; &lt;value&gt;"
 * changes it.
 */
public class ConfigCommand extends RemoteDebugCommand {

	public ConfigCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
		super(controller, context, remoteDebug);
	}

	@Override
	protected String getName() {
		return "config";
	}

	@Override
	protected void execute(RemoteDebugMessage message, String[] args) throws RemoteDebugException {
		// Both actions need at least the action and the setting name; the extra value word that
		// set needs is checked below.
		if (args.length < 2) {
			throw new RemoteDebugException("usage: config get <setting> | config set <setting> <value>");
		}
		ESetting setting = findSetting(args[1]);
		ISettingsCtrlActions settings = mController.getSettingsCtrl().getEvents();
		if ("get".equalsIgnoreCase(args[0])) {
			mRemoteDebug.sendResponse(setting.getName() + " = " + settings.getStr(setting) + "\n");
		} else if ("set".equalsIgnoreCase(args[0]) && args.length >= 3) {
			if (LicenseUtil.LICENCE_SETTINGS.contains(setting)) {
				throw new RemoteDebugException(setting.getName() + " cannot be changed");
			}
			// The base command split the text on whitespace, so the words after the name are
			// rejoined with single spaces; e.g. "config set X a   b" stores "a b".
			StringBuilder value = new StringBuilder(args[2]);
			for (int i = 3; i < args.length; i++) {
				value.append(' ').append(args[i]);
			}
			try {
				// Any failure here, whether a setting type that is not a simple value (class cast)
				// or text that does not parse, is reported as an invalid value.
				SimpleSettingValue settingValue = (SimpleSettingValue) setting.getType().getInstance();
				settingValue.deserializeSimple(value.toString());
				settings.set(setting, settingValue);
			} catch (Exception e) {
				throw new RemoteDebugException("invalid value for " + setting.getName() + ": " + value);
			}
			// The reply reads the setting back, so it shows the value as stored rather than as
			// typed.
			mRemoteDebug.sendResponse(setting.getName() + " set to " + settings.getStr(setting) + "\n");
		} else {
			throw new RemoteDebugException("usage: config get <setting> | config set <setting> <value>");
		}
	}

	/**
	 * Linear scan over all settings; the first case-insensitive name match wins.
	 */
	private static ESetting findSetting(String name) throws RemoteDebugException {
		for (ESetting setting : ESetting.values()) {
			if (setting.getName().equalsIgnoreCase(name)) {
				return setting;
			}
		}
		throw new RemoteDebugException("no such setting: " + name);
	}
}
