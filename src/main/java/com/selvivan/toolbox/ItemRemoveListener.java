/*
 * Click handler that removes one pending file by its captured index from two parallel lists, then
 * redraws the list and the hint.
 */
package com.selvivan.toolbox;

import android.view.View;

public final class ItemRemoveListener implements View.OnClickListener {
    public final int position;
    public final LocalToolPanel owner;

    public ItemRemoveListener(LocalToolPanel owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View button) {
        LocalToolPanel panel = this.owner;
        int index = this.position;
        // Both lists are trimmed at the same index so their entries stay paired.
        panel.pendingFiles.remove(index);
        panel.pendingNames.remove(index);
        panel.refreshFileList();
        panel.updateHint();
    }
}
