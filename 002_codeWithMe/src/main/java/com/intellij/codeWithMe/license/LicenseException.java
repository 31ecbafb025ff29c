/*
 * Checked exception for licence data that cannot be read or is refused, optionally with a cause.
 */
package com.intellij.codeWithMe.license;

public final class LicenseException extends Exception {
  public LicenseException(String message) {
    super(message);
  }

  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
