/*
 * Handles broadcasts with a new ReminderScheduler: a due action with an "item" extra goes to
 * deliver, a due action without one is ignored, and any other action triggers reschedule.
 */
package work.cj.pixelhabit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    ReminderScheduler scheduler = new ReminderScheduler(context);
    if (ReminderScheduler.ACTION_DUE.equals(intent.getAction())) {
      String item = intent.getStringExtra("item");
      if (item != null) scheduler.deliver(item);
    } else {
      scheduler.reschedule();
    }
  }
}
