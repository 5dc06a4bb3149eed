// Stand-in for ARCore's UnavailableException.
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {
}
