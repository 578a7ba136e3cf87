package com.lanvino.common.controller.accounts;

/**
 * Voice mail counts of one account, as the last message-waiting indication gave them. When the
 * indication carries only "yes"/"no", the counts are -1 and isNumericValue is false.
 */
public class VoiceMail {
	public int _accountID;
	public String _accountNickname = "";
	public boolean _isNumericValue = true;
	public String _mwiWaitingMsg = "";
	public int _newMessageCount;
	public int _savedMessageCount;

	public int getAccountID() {
		return _accountID;
	}

	public void setAccountID(int accountID) {
		_accountID = accountID;
	}

	public String getAccountNickname() {
		return _accountNickname;
	}

	public void setAccountNickname(String nickname) {
		_accountNickname = nickname;
	}

	public boolean getIsNumericValue() {
		return _isNumericValue;
	}

	public void setIsNumericValue(boolean isNumeric) {
		_isNumericValue = isNumeric;
	}

	public String getMwiWaitingMsg() {
		return _mwiWaitingMsg;
	}

	public void setMwiWaitingMsg(String msg) {
		_mwiWaitingMsg = msg;
	}

	public int getNewMessageCount() {
		return _newMessageCount;
	}

	public void setNewMessageCount(int count) {
		_newMessageCount = count;
	}

	public int getSavedMessageCount() {
		return _savedMessageCount;
	}

	public void setSavedMessageCount(int count) {
		_savedMessageCount = count;
	}
}
