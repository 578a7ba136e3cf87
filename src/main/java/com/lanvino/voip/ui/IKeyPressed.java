/*
 * Callback for an Enter press; the conversation screen sends its message on it.
 */
package com.lanvino.voip.ui;

interface IKeyPressed {
    void onKeyEnterPressed();
}
