/*
 * Records the card lock checkbox state on HomeFragment for later searches, but only while the
 * fragment has a search manager; toggles made before then are dropped.
 */
package pages.home;

import android.widget.CompoundButton;

public final class CardLockListener implements CompoundButton.OnCheckedChangeListener {
    public final HomeFragment fragment;

    public CardLockListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (fragment.searchManager != null) {
            fragment.cardLockEnabled = isChecked;
        }
    }
}
