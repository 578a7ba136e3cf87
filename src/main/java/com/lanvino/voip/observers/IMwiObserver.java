package com.lanvino.voip.observers;

/**
 * This interface helps to provide communication messages like New Voice Mail Arrived
 */
public interface IMwiObserver {

	/** 
	 * @param accId account identifier
	 * @param lastMsg Last message 
	 * @param nbrOfMessages number of messages
	 */
	void onMwiChange( int accId, String lastMsg, int nbrOfMessages );

}
