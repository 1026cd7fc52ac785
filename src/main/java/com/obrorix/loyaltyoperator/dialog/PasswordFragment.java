/*
 * Asks the connected user to re-enter their password in a dialog, then reconnects that user
 * through the asynchronous ConnectUser task. The user is rebuilt from the JSON held in the
 * "connected_user" preference and supplies both the dialog title and the login. This fragment is
 * passed to the task as its listener, so results come back through the ConnectUserListener
 * callbacks. On success the stored mode and password preferences are cleared and control returns
 * to the Connection activity.
 */
package com.obrorix.loyaltyoperator.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.obrorix.loyaltyoperator.Connection;
import com.obrorix.loyaltyoperator.PresentationActivity;
import com.obrorix.loyaltyoperator.R;
import com.obrorix.loyaltyoperator.listener.ConnectUserListener;
import com.obrorix.loyaltyoperator.thread.ConnectUser;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.DisplayErrorsKt;
import com.fasterxml.jackson.databind.ObjectMapper;

public class PasswordFragment extends DialogFragment implements ConnectUserListener {

    private User user;
    private PresentationActivity parent;
    private EditText editPassword;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must be a PresentationActivity; the callbacks below reuse it to show
        // errors and to navigate.
        parent = (PresentationActivity) getActivity();

        View v = View.inflate(parent, R.layout.dialog_password, null);

        String userSerial = ObrorixUtil.getPreferences(parent, "connected_user");
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Jackson turns the stored JSON into a User; a parsing exception is only logged.
            user = mapper.readValue(userSerial, User.class);
        } catch (Exception e) {
            Log.e("LOTablet", "PasswordFragment - mapper User", e);
        }

        editPassword = v.findViewById(R.id.editPassword);

        String title = getString(R.string.mobile_secureExit, user.getLogin());

        return new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                String login = user.getLogin();
                String password = editPassword.getText().toString();
                // execute takes the login first and the password second, and the outcome arrives
                // in processConnectUser or processError.
                ConnectUser connectUser = new ConnectUser(parent, this);
                connectUser.execute(login, password);
            })
            .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
            .setView(v)
            .create();
    }

    @Override
    public void processError(String msg, boolean canRetry) {
        // The error is shown against the activity and canRetry is not used, so the dialog is not
        // reopened.
        DisplayErrorsKt.display(msg, parent);
    }

    @Override
    public void processConnectUser(User user) {
        /* Reset du mode et du password */
        ObrorixUtil.setPreferences(parent, "password", "");
        ObrorixUtil.setPreferences(parent, "mode", "");

        Intent myIntent = new Intent(parent, Connection.class);
        // CLEAR_TOP removes any activities above an existing Connection instance, and finishing
        // the parent keeps it from staying behind.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        parent.startActivity(myIntent);
        parent.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        parent.finish();
    }

    @Override
    public void processConfirmUser(String userId, String password, boolean autoConnection) {
        // Only processConnectUser is expected in this flow, so a confirmation callback shows a
        // fixed error message instead.
        DisplayErrorsKt.display("Une erreur est survenue : 456", parent);
    }

}
