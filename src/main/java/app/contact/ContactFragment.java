/*
 * Shows a contact page inside the dialog host. The logo opens a MenuDialog, since showDialog(0)
 * maps to id 0 in createDialog. A second button asks the host for page 5.
 */
package app.contact;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.MenuDialog;
import app.fragments.BaseDialogFragment;

import com.dalbetec.R;

public class ContactFragment extends BaseDialogFragment {
    @Override
    public void markSelected() {
        super.markSelected();

        // Sends this page's label to the host once the base class has marked the page selected.
        sendDialogMessage("Contact Us");
    }

    @Override
    public boolean handleBack() {
        // Delegates back entirely to the host and returns whatever goBack reports.
        return getDialogHost().goBack(true, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the layout's root parameters are not applied here.
        View root_view = inflater.inflate(R.layout.pages_contactus, null);

        View mCompanyLogo = root_view.findViewById(R.id.pages_contactus_logo);
        mCompanyLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(0);
            }
        });

        View mFavoritesButton = root_view.findViewById(R.id.pages_contactus_favorites);
        mFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialogHost().selectPage(5, true, false, null);
            }
        });

        return root_view;
    }

    @Override
    public Dialog createDialog(int id, Bundle args, Bundle state) {

        switch (id) {
            case 0: {
                MenuDialog dialog = new MenuDialog(getActivity());
                // Shares this fragment's host with the menu dialog. Other ids fall through to
                // null, so no dialog is built.
                dialog.host = getDialogHost();
                return dialog;
            }
            default:
                return null;
        }
    }
}
