// Stand-in for ARCore's FatalException.
package com.google.ar.core.exceptions;

public class FatalException extends RuntimeException {
}
