/*
 * Reads the installer's status extra and either launches the confirmation screen the installer
 * supplies or shows the failure toast; success needs nothing here.
 */
package com.evdavan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** Acts on the package installer's status for a committed update session. */
public final class UpdateReceiver extends BroadcastReceiver {

    /**
     * The deprecation suppression covers getParcelableExtra(String), deprecated from API 33.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        // A missing status counts as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer asks the user to confirm
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // NEW_TASK is needed because a receiver's context is not an activity.
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(context, AppResources.StringIds.updateFailed, Toast.LENGTH_LONG).show();
        }
    }
}
