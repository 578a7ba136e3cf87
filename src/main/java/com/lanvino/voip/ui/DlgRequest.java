package com.lanvino.voip.ui;

/**
 * A dialog show/remove that MainAct received while stopped; replayed in MainAct::onStart().
 */
class DlgRequest
{
    final int mDlgId;
    final EDlgAction mDlgAction;

    DlgRequest(int dlgId, EDlgAction dlgAction)
    {
        mDlgId = dlgId;
        mDlgAction = dlgAction;
    }
}

enum EDlgAction
{
    showDialog, removeDialog
}
