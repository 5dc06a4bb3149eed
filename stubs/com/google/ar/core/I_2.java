// Stand-in for ARCore's install status values.
package com.google.ar.core;

public enum I_2 { ACCEPTED, CANCELLED, COMPLETED }
