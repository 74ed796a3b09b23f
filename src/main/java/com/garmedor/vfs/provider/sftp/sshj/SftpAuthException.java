/*
 * Turns an SFTP authentication failure into an IOException that carries a failure kind, the auth
 * mode in effect and a user-facing message. Callers first pick a kind with classify, which runs
 * ordered checks over the auth mode, whether a credential exists and the cause; the first check
 * that matches decides. Three helpers walk the cause chain looking for fixed message substrings.
 * The constructor then builds the message text for that kind and host through buildMessage.
 */
package com.garmedor.vfs.provider.sftp.sshj;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.userauth.UserAuthException;

/**
 * SFTP authentication failure carrying a classified {@link SftpAuthFailureKind}
 * and an explicit, user-actionable message.
 */
public final class SftpAuthException extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * Each marker is matched as a case-sensitive substring of every message in the cause chain, so
   * editing this text changes how failures are classified.
   */
  static final String TOO_MANY_MARKER = "Too many authentication failures";
  static final String EXHAUSTED_MARKER = "Exhausted available authentication methods";
  static final String NO_COMPATIBLE_MARKER = "No acceptable authentication";

  private final SftpAuthFailureKind kind;
  private final SshjAuthMode authMode;

  /**
   * The message is fixed from kind, mode and host at construction; a null host is concatenated as
   * the text "null".
   */
  SftpAuthException(SftpAuthFailureKind kind, SshjAuthMode mode, String host, Throwable cause) {
    super(buildMessage(kind, mode, host), cause);
    this.kind = kind;
    this.authMode = mode;
  }

  /** The failure taxonomy kind. */
  public SftpAuthFailureKind getKind() {
    return kind;
  }

  /** The auth mode that was in effect. */
  public SshjAuthMode getAuthMode() {
    return authMode;
  }

  /**
   * Classify an authentication failure into a specific
   * {@link SftpAuthFailureKind} based on the auth mode, whether a credential
   * was present, and the cause.
   */
  public static SftpAuthFailureKind classify(SshjAuthMode mode, boolean credentialPresent,
                                              Throwable cause) {
    // Missing credential classification takes precedence regardless of cause.
    if (mode == SshjAuthMode.PASSWORD && !credentialPresent) {
      return SftpAuthFailureKind.MISSING_PASSWORD;
    }
    // Reached only when a credential is present or the mode is not PASSWORD, so a null cause then
    // always gives UNKNOWN.
    if (cause == null) {
      return SftpAuthFailureKind.UNKNOWN;
    }
    // Marker checks run before the type checks below, so a UserAuthException whose message says
    // "Too many authentication failures" becomes TOO_MANY_FAILURES, not a rejection.
    if (isTooManyAuthFailures(cause)) {
      return SftpAuthFailureKind.TOO_MANY_FAILURES;
    }
    if (isNoCompatibleMethod(cause)) {
      return SftpAuthFailureKind.NO_COMPATIBLE_METHOD;
    }
    // Example: a UserAuthException under EXPLICIT_KEY gives KEY_REJECTED; the same exception under
    // any other mode gives PASSWORD_REJECTED.
    if (cause instanceof UserAuthException || isExhausted(cause)) {
      // Auth completed its phase but was rejected
      return (mode == SshjAuthMode.EXPLICIT_KEY)
          ? SftpAuthFailureKind.KEY_REJECTED
          : SftpAuthFailureKind.PASSWORD_REJECTED;
    }
    // Transport checks come after the auth checks, so a TransportException whose chain carries the
    // exhausted marker is reported as a rejection, not a network error.
    if (cause instanceof TransportException || cause instanceof SocketException
        || cause instanceof SocketTimeoutException) {
      return SftpAuthFailureKind.TRANSPORT_ERROR;
    }
    // Fallback for unrecognised causes: under EXPLICIT_KEY the failure is still reported as a key
    // rejection, otherwise as UNKNOWN.
    return (mode == SshjAuthMode.EXPLICIT_KEY)
        ? SftpAuthFailureKind.KEY_REJECTED
        : SftpAuthFailureKind.UNKNOWN;
  }

  /** True if {@code t} contains {@code TOO_MANY_MARKER} anywhere in its chain. */
  public static boolean isTooManyAuthFailures(Throwable t) {
    // Follows getCause until null, testing the top exception and then each nested cause; messages
    // that are null are skipped.
    for (Throwable c = t; c != null; c = c.getCause()) {
      String msg = c.getMessage();
      if (msg != null && msg.contains(TOO_MANY_MARKER)) {
        return true;
      }
    }
    return false;
  }

  /** True if {@code t} contains {@code EXHAUSTED_MARKER} anywhere in its chain. */
  static boolean isExhausted(Throwable t) {
    for (Throwable c = t; c != null; c = c.getCause()) {
      String msg = c.getMessage();
      if (msg != null && msg.contains(EXHAUSTED_MARKER)) {
        return true;
      }
    }
    return false;
  }

  /** True if {@code t} contains {@code NO_COMPATIBLE_MARKER} anywhere in its chain. */
  static boolean isNoCompatibleMethod(Throwable t) {
    for (Throwable c = t; c != null; c = c.getCause()) {
      String msg = c.getMessage();
      if (msg != null && msg.contains(NO_COMPATIBLE_MARKER)) {
        return true;
      }
    }
    return false;
  }

  private static String buildMessage(SftpAuthFailureKind kind, SshjAuthMode mode,
                                      String host) {
    // A switch expression over the enum with no default must name every constant, so adding a kind
    // to SftpAuthFailureKind fails to compile until a message is added here.
    return switch (kind) {
      case MISSING_PASSWORD ->
          "The saved SFTP session for \u201c" + host + "\u201d no longer has a stored password.\n"
          + "Please reconnect and enter your password again.";
      case PASSWORD_REJECTED ->
          "Authentication failed for \u201c" + host + "\u201d.\n"
          + "The username or password was rejected by the server.";
      case KEY_REJECTED ->
          "Authentication failed for \u201c" + host + "\u201d.\n"
          + "The configured SSH private key was rejected by the server.\n"
          + "Verify the key file path, passphrase, and that the public key is in the server\u2019s authorized_keys.";
      // With EXPLICIT_KEY this says "sent only the explicit private key you configured"; with any
      // other mode it says "password".
      case TOO_MANY_FAILURES ->
          "Server \u201c" + host + "\u201d disconnected after too many authentication attempts.\n"
          + "This happens when multiple SSH keys or agent identities are tried automatically "
          + "before your credential.\n"
          + "GarmeDor Classic sent only the " + modeLabel(mode) + " you configured.\n"
          + "If the problem persists, ask the server administrator to increase "
          + "MaxAuthTries (current limit appears to be \u22642).";
      case NO_COMPATIBLE_METHOD ->
          "The server does not support the " + modeLabel(mode) + " authentication method "
          + "configured for \u201c" + host + "\u201d.\n"
          + "Try a different authentication method in the connection settings.";
      case TRANSPORT_ERROR ->
          "A network error occurred while authenticating with \u201c" + host + "\u201d.\n"
          + "Check your network connection and try again.";
      case UNKNOWN ->
          "Authentication failed for \u201c" + host + "\u201d.\n"
          + "If the problem persists, check your credentials and try reconnecting.";
    };
  }

  private static String modeLabel(SshjAuthMode mode) {
    // Every mode other than EXPLICIT_KEY, PASSWORD included, falls to the default label
    // "password".
    return switch (mode) {
      case EXPLICIT_KEY -> "explicit private key";
      default -> "password";
    };
  }
}
