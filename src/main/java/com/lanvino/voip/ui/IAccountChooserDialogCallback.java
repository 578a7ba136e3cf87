package com.lanvino.voip.ui;

/**
 * Told by AccountChooserDialog the nickname of the account the user chose.
 */
public interface IAccountChooserDialogCallback {
    void onAccountChosen(String accountNickname);
}
