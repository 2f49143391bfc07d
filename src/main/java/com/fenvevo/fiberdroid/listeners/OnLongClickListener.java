/*
 * Consumes every long press by returning true and does nothing else.
 */
package com.fenvevo.fiberdroid.listeners;

import android.view.View;

public class OnLongClickListener implements View.OnLongClickListener {

    public boolean onLongClick(View v) {
        return true;
    }
}
