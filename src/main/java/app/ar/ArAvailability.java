package app.ar;

/** ARCore availability states. */
public enum ArAvailability { supported, unsupportedDevice, needsInstall, unknown }
