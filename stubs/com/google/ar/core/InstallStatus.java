// Stand-in for ARCore's install status values.
package com.google.ar.core;

public enum InstallStatus { ACCEPTED, CANCELLED, COMPLETED }
