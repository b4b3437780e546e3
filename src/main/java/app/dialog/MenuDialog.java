/*
 * Shows a navigation menu whose buttons move the host to a page at a fixed index and then dismiss
 * the dialog. Each button goes through navigate, so when no host is set a tap only closes the
 * menu. The page indices must match the host's own page order.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.fragments.PagedActivity;

import com.dalbetec.MainActivity;
import com.dalbetec.R;

public class MenuDialog extends AlertDialog {

    public PagedActivity host = null;

    /**
     * Takes the dialog as an argument so the anonymous click listeners can reach its host field; a
     * null host makes the call do nothing.
     */
    public static void navigate(MenuDialog menu, int toPage, boolean swipe) {
        if (menu.host != null) {
            menu.host.selectPage(toPage, true, swipe, null);
        }
    }

    public MenuDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialogs_menu);

        findViewById(R.id.dialogs_menu_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Home is placed to the left of the current page; the others come in from the
                // right.
                navigate(MenuDialog.this, 1, true);
                dismiss();
            }
        });

        findViewById(R.id.dialogs_menu_favorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indices in these handlers are 1 for home, 5 for favorites, 2 for about us, 3
                // for contact us and 6 for route.
                navigate(MenuDialog.this, 5, false);
                // The menu is dismissed after navigating, whether or not a host was set.
                dismiss();
            }
        });

        findViewById(R.id.dialogs_menu_aboutus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(MenuDialog.this, 2, false);
                dismiss();
            }
        });

        findViewById(R.id.dialogs_menu_contactus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(MenuDialog.this, 3, false);
                dismiss();
            }
        });

        findViewById(R.id.dialogs_menu_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(MenuDialog.this, 6, false);
                dismiss();
            }
        });

        // The screen is reported only when the host is a MainActivity, since onFragmentMessage is
        // defined there.
        if (host != null && host instanceof MainActivity) {
            ((MainActivity) host).onFragmentMessage("Menu Dialog");
        }
    }
}
