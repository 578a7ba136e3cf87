/*
 * Builds a row holding a phone-number field and a call button, and inserts it into the inherited
 * layout. A click trims the number and places a generic call through the phone controller. On
 * success it clears the field and opens the call UI. An empty number, or a call that returns 0,
 * shows an error toast and leaves the typed text in place.
 */
package com.lanvino.voip.ui.v2.screens;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.v2.presenters.SimpleScreenPresenter;
import com.solmetro.gd.R;

/**
 * The coordinator's dialer: a number field and a call button; the call goes out through the
 * primary account and the call screen opens.
 */
@Layout(R.layout.settings_screen_p)
public class DialerScreen extends AbstractScreen<SimpleScreenPresenter>
{
    /**
     * Created in onCreate, so onClick depends on onCreate having run first.
     */
    private EditText mNumber;

    @Override
    public Class<? extends SimpleScreenPresenter> getPresenterClass()
    {
        return SimpleScreenPresenter.class;
    }

    @Override
    public String getTitle()
    {
        return mContext.getString(com.google.android.gms.R.string.tPhone);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout row = new LinearLayout(mContext);
        mNumber = new EditText(mContext);
        mNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        // A width of 0 with weight 1 gives the field all the row width that the button does not
        // take.
        row.addView(mNumber, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button call = new Button(mContext);
        call.setText(LocalString.getStr(com.google.android.gms.R.string.tPhone));
        // The screen is the button's listener, and onClick does not check which view was clicked.
        call.setOnClickListener(this);
        row.addView(call);
        // Below the toolbar, above the (empty) list.
        mLayout.addView(row, Math.min(1, mLayout.getChildCount()));
    }

    @Override
    public void onClick(View view)
    {
        String number = mNumber.getText().toString().trim();
        // Short-circuit order means the controller is asked to call only for a non-empty number,
        // and a result of 0 counts as failure. For example, "  " trims to "" and gives the toast
        // with no call.
        if (TextUtils.isEmpty(number) || mControllers.phone.call(number, "", "", CallData.ECallType.Generic) == 0)
        {
            CustomToast.makeCustText(mContext, com.google.android.gms.R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
            return;
        }
        // Cleared only after a call succeeds, so a failed attempt keeps the number for correction.
        mNumber.setText("");
        BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_DIALER_CALL", null);
    }

    @Override
    public void onPresenterEvent(IPresenterEvent event)
    {
    }
}
