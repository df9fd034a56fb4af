/*
 * Starts the update service whenever this receiver gets a broadcast; the intent's action is not
 * checked, so every delivered broadcast has the same effect.
 */
package ir.lorsarix.faran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ir.lorsarix.faran.Services.UpdateService;

public class BootReceiver extends BroadcastReceiver {

    /* * * * * * * * * * * * * * *
     * Receive Boot Complete ...
     * * * * * * * * * * * * * * */

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent mIntent = new Intent(context, UpdateService.class);
        context.startService(mIntent);
    }

}
