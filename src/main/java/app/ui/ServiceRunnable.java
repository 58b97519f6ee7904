/*
 * Runnable for the local runtime service whose mode selects one step: stop the runtime, start it,
 * re-enter the foreground with a fresh notification, or either reschedule a start or shut the
 * service down.
 */
package app.ui;

import android.app.Notification;
import android.os.Build;

import com.dalrarix.wishware.terminal.LocalRuntimeService;

public final class ServiceRunnable implements java.lang.Runnable
{
  public final int mode;
  public final LocalRuntimeService service;

  public ServiceRunnable(LocalRuntimeService service, int mode)
  {
    this.mode = mode;
    this.service = service;
  }

  @Override
  public final void run()
  {
    switch (mode) {
      case 0:
        LocalRuntimeService.stopRuntimeAsync(service);
        return;
      case 1: {
        LocalRuntimeService service = this.service;
        try {
          // A failed start while in the foreground posts mode 2 to rebuild the notification;
          // runtimeStartQueued is cleared even if ensureRuntime throws.
          if (!service.ensureRuntime() && service.foregroundStarted)
            service.mainHandler.post(new ServiceRunnable(service, 2));
        } finally {
          service.runtimeStartQueued = false;
        }
        return;
      }
      case 2: {
        LocalRuntimeService service = this.service;
        if (!service.foregroundStarted)
          return;
        Notification notification = service.buildNotification(service.sessionName);
        // The typed overload needs API 29, so older releases use the two-argument call with the
        // same id 42.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) NotificationHelper.startLocalForeground(service, notification);
        else service.startForeground(42, notification);
        return;
      }
      default: {
        LocalRuntimeService service = this.service;
        if (service.destroyed) {
          return;
        }
        // If the runtime is still requested, another start is scheduled; otherwise the service
        // removes its notification and stops itself.
        if (LocalRuntimeService.runtimeRequested) {
          service.scheduleRuntimeStart();
        } else {
          service.stopForeground(true);
          service.stopSelf();
        }
        return;
      }
    }
  }
}
