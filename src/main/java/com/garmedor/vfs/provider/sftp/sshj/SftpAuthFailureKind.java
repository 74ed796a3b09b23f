package com.garmedor.vfs.provider.sftp.sshj;

/**
 * Named SFTP authentication failure kinds.
 *
 * <p>Every kind maps to an explicit, user-actionable error message built by
 * {@link SftpAuthException}.
 */
public enum SftpAuthFailureKind {

  /** A password session has no stored password. */
  MISSING_PASSWORD,

  /** Password was sent but the server rejected it. */
  PASSWORD_REJECTED,

  /** Explicit private key was configured but failed. */
  KEY_REJECTED,

  /** The failure chain reports "Too many authentication failures". */
  TOO_MANY_FAILURES,

  /** The server does not accept the configured authentication method. */
  NO_COMPATIBLE_METHOD,

  /** A transport-level error (network timeout, disconnect) occurred during auth. */
  TRANSPORT_ERROR,

  /** An authentication failure with no classified cause. */
  UNKNOWN
}
