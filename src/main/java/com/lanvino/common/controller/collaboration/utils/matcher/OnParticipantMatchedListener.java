package com.lanvino.common.controller.collaboration.utils.matcher;

public interface OnParticipantMatchedListener
{
    /** Runs on the UI thread; the match is already cached. */
    void onParticipantMatched(ParticipantMatch match);
}
