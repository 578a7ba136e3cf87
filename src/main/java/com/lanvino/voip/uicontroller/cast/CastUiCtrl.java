/*
 * Gives the UI layer access to casting data by forwarding to the shared CastCtrl singleton. The
 * constructor fetches CastCtrl's events object once. getMediaRouteSelector and getVideoFrameBuffer
 * then delegate to that object, so CastCtrl must be obtainable when this object is built. The
 * lifecycle callbacks have empty bodies.
 */
package com.lanvino.voip.uicontroller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.cast.CastCtrl;
import com.lanvino.common.controller.cast.ICastCtrlActions;
import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class CastUiCtrl extends
        SpecUICtrl<ICastUiCtrlObserver, ICastUiCtrlActions, ICastUiCtrlActions.ECastUiCtrlState>
        implements ICastUiCtrlActions, IUIBaseType.Cast {

    private IUIController mUiCtrl;
    private IRealCtrlBase<IControllerObserver, IController> mController;
    private ICastCtrlActions mCastCtrl;

    public CastUiCtrl(IUIController _uiCtrl,
            IRealCtrlBase<IControllerObserver, IController> _objController) {

        mUiCtrl = _uiCtrl;
        this.mController = _objController;

        // Resolved once here; later getters reuse this reference.
        mCastCtrl = CastCtrl.getInstance().getEvents();
    }

    @Override
    public ICastUiCtrlActions getUICtrlEvents() {
        // The class implements ICastUiCtrlActions itself, so callers get this same instance as the
        // action interface.
        return this;
    }

    public Object[] getParams() {
        return null;
    }

    @Override
    public void onUiCtrlShutDown() {

    }

    @Override
    public void onRCCreated(
            IRealCtrlBase<? extends IRealCtrlObserver, ?> controller) {

    }

    @Override
    public void onRCShuttingDown(
            IRealCtrlBase<? extends IRealCtrlObserver, ?> controller) {

    }

    /**
     * Both getters return whatever the cast controller returns at call time. Nothing is cached
     * here beyond the controller reference.
     */
    @Override
    public MediaRouteSelector getMediaRouteSelector() {
        return mCastCtrl.getMediaRouteSelector();
    }

    @Override
    public VideoFrameBuffer getVideoFrameBuffer() {
        return mCastCtrl.getVideoFrameBuffer();
    }

}
