/*
 * Checks SftpAuthException.classify one branch at a time; it maps an auth mode, a boolean flag and
 * a failure to a SftpAuthFailureKind. The messages it reacts to may sit on the exception itself or
 * deeper in its cause chain.
 */
package com.garmedor.vfs.provider.sftp.sshj;

import static com.garmedor.vfs.provider.sftp.sshj.SftpAuthFailureKind.*;
import static com.garmedor.vfs.provider.sftp.sshj.SshjAuthMode.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.SocketTimeoutException;

import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.userauth.UserAuthException;

import org.junit.jupiter.api.Test;

class SftpAuthExceptionTest {

    @Test
    void classifiesEachBranch() {
        UserAuthException exhausted = new UserAuthException("Exhausted available authentication methods");
        // With the flag false, the exhausted-methods failure is MISSING_PASSWORD for a password
        // but KEY_REJECTED for an explicit key.
        assertEquals(MISSING_PASSWORD, SftpAuthException.classify(PASSWORD, false, exhausted));
        // A null failure gives UNKNOWN.
        assertEquals(UNKNOWN, SftpAuthException.classify(PASSWORD, true, null));
        // The message inside a TransportException cause wins over the transport type.
        assertEquals(TOO_MANY_FAILURES, SftpAuthException.classify(EXPLICIT_KEY, true,
                new UserAuthException(new TransportException("Too many authentication failures"))));
        // The message is found two causes down.
        assertEquals(NO_COMPATIBLE_METHOD, SftpAuthException.classify(PASSWORD, true,
                new IOException("wrapped", new IOException("No acceptable authentication method"))));
        assertEquals(PASSWORD_REJECTED, SftpAuthException.classify(PASSWORD, true, exhausted));
        assertEquals(KEY_REJECTED, SftpAuthException.classify(EXPLICIT_KEY, false, exhausted));
        assertEquals(PASSWORD_REJECTED, SftpAuthException.classify(PASSWORD, true,
                new IOException(new IOException("Exhausted available authentication methods"))));
        // A TransportException or a SocketTimeoutException at the top gives TRANSPORT_ERROR.
        assertEquals(TRANSPORT_ERROR, SftpAuthException.classify(PASSWORD, true, new TransportException("closed")));
        assertEquals(TRANSPORT_ERROR, SftpAuthException.classify(EXPLICIT_KEY, true, new SocketTimeoutException()));
        // An unrecognised failure is UNKNOWN with a password but KEY_REJECTED with an explicit
        // key.
        assertEquals(UNKNOWN, SftpAuthException.classify(PASSWORD, true, new IOException("other")));
        assertEquals(KEY_REJECTED, SftpAuthException.classify(EXPLICIT_KEY, true, new IOException("other")));
    }
}
