/*
 * Shows the login settings screen loaded from its own preference resource; it has no logic and
 * does nothing with the controller once connected.
 */
package com.lanvino.voip.ui;

import android.os.Bundle;

import com.lanvino.common.util.BriaPreferenceActivity;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;

public class SipPreferenceActivity extends BriaPreferenceActivity<BriaVoipService, IUIController> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        addPreferencesFromResource(R.xml.login_settings);
    }

    /**
     * Left empty because this screen uses no controller services.
     */
    @Override
    protected void onConnected(IUIController controller) {
    }
}
