package ar;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.InstallStatus;
import com.google.ar.core.InstallActivity;
import com.google.ar.core.exceptions.FatalException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

/**
 * Callback that reports either an ARCore install result to its {@link InstallActivity} or the
 * completion of one key event handler to its {@link PendingKeyEvent}. Each result is taken once.
 */
public final class InstallStatusHandler {
  /**
   * Holds either an InstallActivity or a PendingKeyEvent. The method that is called decides the
   * cast.
   */
  public final Object activity;
  public boolean handled;

  public InstallStatusHandler(Object activity) {
    this.activity = activity;
    handled = false;
  }

  public void onInstallStatus(InstallStatus status) {
      InstallActivity installActivity = (InstallActivity) activity;
      // Locking the activity serializes this with onInstallError, so only the first terminal
      // result is delivered.
      synchronized (installActivity) {
          if (this.handled) {
              return;
          }

          // The status is forwarded even for ordinal 0, before handled is checked again.
          installActivity.f(status);

          ArCoreApk.UserMessageType userMessageType = ArCoreApk.UserMessageType.APPLICATION;
          ArCoreApk.Availability availability = ArCoreApk.Availability.UNKNOWN_ERROR;

          int ordinal = status.ordinal();
          if (ordinal == 0) {
              // Not a terminal result. Keep waiting.
              return;
          }
          // Ordinal 1 reports that the user declined, and 2 completes with no error. Other
          // ordinals are marked handled without calling c.
          if (ordinal == 1) {
              installActivity.c(new UnavailableUserDeclinedInstallationException());
          } else if (ordinal == 2) {
              if (!installActivity.g() && com.google.ar.core.x.m.d) {
                  installActivity.e();
              }
              installActivity.c(null);
          }
          handled = true;
      }
  }

    public void onInstallError(FatalException error) {
        InstallActivity installActivity = (InstallActivity) activity;
        synchronized (installActivity) {
            if (handled) {
                return;
            }
            // Set before forwarding, so a later status callback returns early.
            handled = true;
            installActivity.f(InstallStatus.CANCELLED);
            installActivity.c(error);
        }
    }

  /**
   * The parameter shadows the field. this.handled guards against a second call.
   */
  public void onKeyEventHandled(boolean handled) {
    if (this.handled) {
      throw new IllegalStateException("The onKeyEventHandledCallback should be called exactly once.");
    }

    this.handled = true;
    PendingKeyEvent pending = (PendingKeyEvent) this.activity;
    int remaining = --pending.remaining;
    // The non-short-circuit OR keeps consumed true once any handler replies true.
    boolean consumed = pending.consumed = handled | pending.consumed;
    // Once every handler has replied and none handled the event, pass it on.
    if (remaining == 0 && !consumed) {
      pending.chain.redispatch(pending.event);
    }
  }
}
