// Stand-in for ARCore's install activity: records the statuses it is given and finishes with the
// install's outcome.
package com.google.ar.core;

import android.app.Activity;

public class InstallActivity extends Activity {
    public InstallStatus lastStatus;
    public Exception outcome;
    public boolean relaunched;

    /** Receives each install status. */
    public void f(InstallStatus status) {
        lastStatus = status;
    }

    /** Finishes the install flow, with the error or null for success. */
    public void c(Exception error) {
        outcome = error;
        finish();
    }

    /** Whether the install flow is already finishing. */
    public boolean g() {
        return isFinishing();
    }

    /** Brings the app back to the front after an install. */
    public void e() {
        relaunched = true;
    }
}
