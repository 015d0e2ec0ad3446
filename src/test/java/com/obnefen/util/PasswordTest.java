/*
 * Drives Password.main and Password.prompt by replacing System.in and System.out for the length of
 * each call and restoring them in finally. The first test feeds two lines through a stream that,
 * like a terminal, returns at most one line from each bulk read, then checks the prompts and the
 * echoed values in the output. The second test feeds a 200-character line from a plain byte stream
 * and expects prompt to return all of it.
 */
package com.obnefen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The main asks for a user and a passphrase and prints both. Its input comes as from a terminal,
 * one line per read.
 */
class PasswordTest
{
	@Test
	void mainReadsUserAndPassphrase() throws Exception
	{
		final byte[] typed = "bob\nsecret\n".getBytes();
		InputStream terminal = new InputStream()
		{
			// Index of the next byte to hand out, shared by both read methods.
			int pos = 0;

			public int read()
			{
				return pos < typed.length ? typed[pos++] : -1;
			}

			public int read(byte[] b, int off, int len)
			{
				if (pos == typed.length)
				{
					return -1;
				}
				int n = 0;
				// Copies until len is reached, the input ends, or the byte just copied was a
				// newline; the n == 0 test lets the first byte through even when the byte before
				// it was a newline. With "bob\nsecret\n" and a large buffer, the first call
				// returns 4 bytes up to the first newline, and the second returns the 7 bytes of
				// "secret\n".
				while (n < len && pos < typed.length && (n == 0 || typed[pos - 1] != '\n'))
				{
					b[off + n++] = typed[pos++];
				}
				return n;
			}
		};
		InputStream stdIn = System.in;
		PrintStream stdOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setIn(terminal);
		System.setOut(new PrintStream(out, true));
		try
		{
			Password.main(new String[0]);
		}
		finally
		{
			// Restored even if main throws, so later tests in the same VM see the real streams.
			System.setIn(stdIn);
			System.setOut(stdOut);
		}
		String printed = out.toString();
		assertTrue(printed.startsWith("user: passphrase: "), printed);
		assertTrue(printed.endsWith("you entered user=bob; password=secret\n"), printed);
	}

	@Test
	void promptReturnsAPassphraseLongerThan128Characters() throws Exception
	{
		String typed = "x".repeat(200);
		InputStream stdIn = System.in;
		PrintStream stdOut = System.out;
		System.setIn(new ByteArrayInputStream((typed + "\n").getBytes()));
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		try
		{
			assertEquals(typed, new String(Password.prompt("passphrase")));
		}
		finally
		{
			System.setIn(stdIn);
			System.setOut(stdOut);
		}
	}
}
