/*
 * Tests KnownHostsStore against known_hosts text written into a temporary user file and an
 * optional own file, with a clock supplier that reads a mutable field. Each test builds a store,
 * presents a host, port and key, checks the status it gets back, then calls decide with a
 * recording prompter to see whether the user was asked and what was written. Matching covers
 * plain, comma-separated, bracketed-port, hashed, wildcard and negated host patterns. Decide
 * covers silent trust of known keys, replacing a changed key in the own file only, a timed memory
 * of refusals, and revoked keys.
 */
package com.garmedor.vfs.provider.sftp.hostkey;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.KeyPairGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KnownHostsStoreTest {

	/** {@code ssh-keygen -H} of "hashed.example" and of "[hashed.example]:2222". */
	private static final String HASHED_22 = "|1|3t4Ur3sTpxvkH67OQ4KoPgLv6YU=|Pe0uSRA75InAcVvfPpM7qNv7/z0=";
	private static final String HASHED_2222 = "|1|TJH9xxckLY0NGaZXzY+GdqKvFg0=|+6kg8mHCy4pMzRMhbBzBwvJHbSY=";

	/**
	 * Two distinct Ed25519 keys, generated once per class; a test tells a match from a mismatch by
	 * which of the two a line holds.
	 */
	private static final PublicKey KEY = new KeyPairGenerator().generateKeyPair().getPublic();
	private static final PublicKey OTHER = new KeyPairGenerator().generateKeyPair().getPublic();

	@TempDir
	Path dir;
	/**
	 * The store's clock reads this field, so a test moves time forward by adding to it.
	 */
	private long now = 1_000_000L;
	private final List<PresentedHostKey> asked = new ArrayList<>();

	/**
	 * A null ownLines leaves the own file absent, which lets a test check that nothing was
	 * written.
	 */
	private KnownHostsStore store(String userLines, String ownLines) throws IOException {
		Files.writeString(dir.resolve("user"), userLines);
		if (ownLines != null) {
			Files.writeString(dir.resolve("own"), ownLines);
		}
		return new KnownHostsStore(List.of(dir.resolve("user").toFile()), dir.resolve("own").toFile(), () -> now);
	}

	private static String line(String hosts, PublicKey key) {
		// Each line carries the key type, the Base64 of the encoded key blob and a trailing
		// comment "c", which tests strip when they compare against lines the store rewrote.
		return hosts + " ssh-ed25519 " + Base64.getEncoder().encodeToString(HostKeyBlobs.encode(key)) + " c\n";
	}

	private HostKeyPrompter answer(boolean trust) {
		// ArrayList.add returns true, so the prompter records every key it is shown and answers
		// exactly trust.
		return key -> asked.add(key) && trust;
	}

	@Test
	void knownKeysMatchOpenSshHostPatterns() throws Exception {
		KnownHostsStore store = store("# comment\n" + line("plain.example", KEY)
				+ line("a.example,b.example", KEY) + line("[port.example]:2222", KEY)
				+ line(HASHED_22, KEY) + line(HASHED_2222, OTHER)
				+ line("*.wild.example,!bad.wild.example,h?.example", KEY), null);
		// "B.example" passes because host matching ignores case, and "x.y.wild.example" shows that
		// * spans dots.
		for (String host : new String[] { "plain.example", "B.example", "x.y.wild.example", "h1.example",
				"hashed.example" }) {
			assertEquals(HostKeyStatus.KNOWN, store.present(host, 22, KEY).status(), host);
		}
		assertEquals(HostKeyStatus.KNOWN, store.present("port.example", 2222, KEY).status());
		assertEquals(HostKeyStatus.KNOWN, store.present("hashed.example", 2222, OTHER).status());
		// A bracketed host with a port matches only that port, so port 22 finds no line.
		assertEquals(HostKeyStatus.UNKNOWN, store.present("port.example", 22, KEY).status());
		// On the same line, the negated pattern wins over *.wild.example.
		assertEquals(HostKeyStatus.UNKNOWN, store.present("bad.wild.example", 22, KEY).status());
		// ? stands for exactly one character, so "h12" does not match "h?".
		assertEquals(HostKeyStatus.UNKNOWN, store.present("h12.example", 22, KEY).status());
		// A known key is trusted even with a refusing prompter, and the prompter is never called.
		assertEquals(KnownHostsStore.Trust.TRUSTED, store.decide(store.present("a.example", 22, KEY), answer(false)));
		assertTrue(asked.isEmpty());
	}

	@Test
	void acceptedKeyReplacesOldLineInOwnFileOnly() throws Exception {
		String user = line("other.example", OTHER);
		KnownHostsStore store = store(user, line("[srv.example]:2200", OTHER) + line("keep.example", OTHER));
		// The own file holds this host and port with OTHER, so KEY gives CHANGED; the upper-case
		// name still matches.
		PresentedHostKey presented = store.present("SRV.example", 2200, KEY);
		assertEquals(HostKeyStatus.CHANGED, presented.status());

		assertEquals(KnownHostsStore.Trust.TRUSTED, store.decide(presented, answer(true)));
		assertEquals(HostKeyStatus.CHANGED, asked.get(0).status());
		List<String> own = Files.readAllLines(dir.resolve("own"));
		// The rewritten own file starts with the three lines of HEADER.
		assertEquals(List.of(KnownHostsStore.HEADER.split("\n")), own.subList(0, 3));
		// The old srv line is gone; its replacement, with the new key, the lower-case host and no
		// comment, comes after the untouched keep line.
		assertEquals(List.of(line("keep.example", OTHER).replace(" c\n", " c"), line("[srv.example]:2200", KEY).replace(" c\n", "")),
				own.subList(3, own.size()));
		assertEquals(user, Files.readString(dir.resolve("user")));
		// A fresh store over the own file alone finds the accepted key, so the write reached the
		// disk.
		KnownHostsStore reread = new KnownHostsStore(List.of(), dir.resolve("own").toFile());
		assertEquals(HostKeyStatus.KNOWN, reread.present("srv.example", 2200, KEY).status());

		assertEquals(KnownHostsStore.Trust.TRUSTED, store.decide(store.present("new.example", 22, OTHER), answer(true)));
		// A host in neither file reaches the prompter as UNKNOWN, and its accepted line is
		// appended.
		assertEquals(HostKeyStatus.UNKNOWN, asked.get(1).status());
		assertTrue(Files.readString(dir.resolve("own")).contains(line("new.example", OTHER).replace(" c\n", "\n")));
	}

	@Test
	void refusalIsRememberedForAWhile() throws Exception {
		KnownHostsStore store = store(line("host.example", OTHER), null);
		PresentedHostKey presented = store.present("host.example", 22, KEY);
		assertEquals(HostKeyStatus.CHANGED, presented.status());
		// The first refusal is remembered: the second decide returns REFUSED without calling a
		// prompter that would say yes.
		assertEquals(KnownHostsStore.Trust.REFUSED, store.decide(presented, answer(false)));
		assertEquals(KnownHostsStore.Trust.REFUSED, store.decide(presented, answer(true)));
		assertEquals(1, asked.size());
		// Refusing writes nothing, so the own file is never created.
		assertFalse(Files.exists(dir.resolve("own")));
		// Once exactly REFUSAL_MEMORY_MS has passed, the memory has lapsed and the prompter is
		// asked again.
		now += KnownHostsStore.REFUSAL_MEMORY_MS;
		assertEquals(KnownHostsStore.Trust.TRUSTED, store.decide(presented, answer(true)));
		assertEquals(2, asked.size());
	}

	@Test
	void revokedKeyIsRefusedWithoutPrompt() throws Exception {
		// The @revoked line with * applies to every host, and it outranks the plain line that
		// lists the same key for host.example.
		KnownHostsStore store = store(line("host.example", KEY) + "@revoked " + line("*", KEY), null);
		PresentedHostKey presented = store.present("host.example", 22, KEY);
		assertEquals(HostKeyStatus.REVOKED, presented.status());
		assertEquals(KnownHostsStore.Trust.REVOKED, store.decide(presented, answer(true)));
		assertTrue(asked.isEmpty());
		// A raw blob the store cannot read as a key gives UNSUPPORTED rather than an exception.
		assertEquals(HostKeyStatus.UNSUPPORTED, store.present("x", 22, new byte[] { 0, 0, 0, 9, 1 }).status());
	}

	@Test
	void fingerprintIsOpenSshSha256OfTheWireBlob() throws Exception {
		// Builds the SSH wire form of the key by hand: a four-byte length and the type name, then
		// a four-byte length and the 32-byte public point.
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(blob);
		out.writeInt(11);
		out.write("ssh-ed25519".getBytes(StandardCharsets.US_ASCII));
		out.writeInt(32);
		out.write(((EdDSAPublicKey) KEY).getAbyte());
		byte[] sha = MessageDigest.getInstance("SHA-256").digest(blob.toByteArray());
		// The expected fingerprint is "SHA256:" followed by the digest in standard Base64 with its
		// padding removed.
		String expected = "SHA256:" + Base64.getEncoder().encodeToString(sha).replace("=", "");
		PresentedHostKey presented = store("", null).present("h", 22, KEY);
		assertEquals("ssh-ed25519", presented.keyType());
		assertEquals(expected, presented.fingerprint());
	}
}
