package com.app.inboxhr;

import android.content.DialogInterface;

/**
 * Dialog click listener
 * that does nothing
 */

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    
    /**
     * Does nothing on click, for dialog buttons that need a listener but no action.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        return;
    }
}
