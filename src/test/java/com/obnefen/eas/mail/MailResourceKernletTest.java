/*
 * Checks that the mail commands, run through Main.execute against the management MBean server,
 * create and remove a mail resource that is both a managed object and a JNDI-bound Session. The
 * test finds the MailResourceKernlet among the kernel's children and takes the MBean server of the
 * management service from it. Between create and remove, it sends one message through the bound
 * Session on a second thread while this thread acts as the SMTP server on a loopback socket. The
 * two must run at the same time because Transport.send blocks until the server answers. The
 * mail.smtp.port property is set to the listener's port before `mail create` runs, and the test
 * relies on that for delivery to reach the listener.
 */
package com.obnefen.eas.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.cmdlinedrivers.Main;
import com.obnefen.eas.naming.NamingServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.NameNotFoundException;

import org.junit.jupiter.api.Test;

/**
 * The Mail kernlet on a server booted with naming: `mail create` binds a session that delivers to
 * an SMTP server on 127.0.0.1, `mail remove` takes it away again.
 */
class MailResourceKernletTest
{
	/** Answers one SMTP session on the socket and returns what the client sent after DATA. */
	static String smtp(ServerSocket listener) throws Exception
	{
		// accept blocks until the client connects, and try-with-resources closes the socket on
		// return or on any exception.
		try (Socket s = listener.accept())
		{
			// With a ten-second read timeout, a client that stops talking makes readLine throw
			// SocketTimeoutException instead of hanging the test.
			s.setSoTimeout(10000);
			// SMTP is line-based ASCII. readLine strips the CRLF, so collected lines end in '\n'
			// only.
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
			Writer out = new OutputStreamWriter(s.getOutputStream(), "US-ASCII");
			// The server speaks first, because the client waits for the 220 greeting before
			// sending its first command.
			out.write("220 localhost\r\n");
			out.flush();
			StringBuffer data = new StringBuffer();
			// Each command line gets exactly one reply. The loop ends when the client closes the
			// stream or sends QUIT.
			for (String line; (line = in.readLine()) != null;)
			{
				// Upper-casing makes the command match case-insensitively while the original line
				// stays untouched.
				String cmd = line.toUpperCase();
				if (cmd.startsWith("DATA"))
				{
					// A 354 reply asks for the message content, which ends with a line holding a
					// single dot.
					out.write("354 go on\r\n");
					out.flush();
					// Headers and body up to the dot are kept and joined with '\n', so "Subject:
					// hello" becomes "Subject: hello\n", the form the test looks for.
					while (!(line = in.readLine()).equals("."))
						data.append(line).append('\n');
					// 250 accepts the message. The flush at the bottom of the loop sends it.
					out.write("250 queued\r\n");
				}
				else if (cmd.startsWith("QUIT"))
				{
					// After 221 the loop ends and the socket closes, returning the DATA text
					// collected so far.
					out.write("221 bye\r\n");
					out.flush();
					break;
				}
				else
				{
					// EHLO, MAIL FROM, RCPT TO and any other command get a plain 250, so no
					// extension list is ever offered.
					out.write("250 ok\r\n");
				}
				out.flush();
			}
			// The result is empty if the client never sent DATA.
			return data.toString();
		}
	}

	@Test
	void mailCreateBindsASessionThatDeliversAndMailRemoveTakesItAway() throws Exception
	{
		// Port 0 picks a free port. Backlog 1 suits the single expected connection, and the socket
		// binds to the same loopback host given to `mail create`.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty("mail.smtp.port", "" + listener.getLocalPort());
		NamingServer server = NamingServer.get();
		try
		{
			MailResourceKernlet kernlet = null;
			// If several children were MailResourceKernlets, the last one would win. If there were
			// none, kernlet would stay null.
			for (Iterator i = server.harness.kernel().iterator(); i.hasNext();)
			{
				Object child = i.next();
				if (child instanceof MailResourceKernlet)
					kernlet = (MailResourceKernlet) child;
			}
			MBeanServer mbeanServer = ((J2EEManagementService) server.harness.kernel().getService(
					kernlet, this, J2EEManagementService.class, null, kernlet)).getMBeanServer();
			StringWriter log = new StringWriter();
			// Exit code 0 means success, and the text both writers logged becomes the failure
			// message. The From header checked below is the address given here, since setFrom()
			// with no argument takes the session's default.
			assertEquals(0, Main.execute(new String[] { "mail", "create", "-description", "notices", "Notify", "mail/Notify", "app@example.org", "app", "127.0.0.1" },
					mbeanServer, new PrintWriter(log, true), new PrintWriter(log, true)), log.toString());
			// The resource's configuration object lives in domain d1, on server s1, under
			// MailResources.
			ObjectName conf = new ObjectName("d1:j2eeType=MailConf,name=Notify,J2EEServer=s1,MailResource=MailResources");
			assertEquals("notices", mbeanServer.getAttribute(conf, "Description"));

			Session session = (Session) server.namingService.lookup("mail/Notify");
			MimeMessage message = new MimeMessage(session);
			message.setFrom();
			message.setRecipient(Message.RecipientType.TO, new InternetAddress("user@example.org"));
			message.setSubject("hello");
			message.setText("the body");
			// Send errors are only printed. A failed send shows up as missing text in data.
			Thread sender = new Thread(() -> {
				try
				{
					Transport.send(message);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			});
			sender.start();
			String data = smtp(listener);
			// The bounded join keeps a stuck sender from hanging the test.
			sender.join(10000);
			assertTrue(data.contains("From: app@example.org\n"), data);
			assertTrue(data.contains("Subject: hello\n"), data);
			assertTrue(data.contains("the body\n"), data);

			// Removing by resource name must undo both registrations: the MBean check and the JNDI
			// lookup below.
			assertEquals(0, Main.execute(new String[] { "mail", "remove", "Notify" },
					mbeanServer, new PrintWriter(log, true), new PrintWriter(log, true)), log.toString());
			assertFalse(mbeanServer.isRegistered(conf));
			assertThrows(NameNotFoundException.class, () -> server.namingService.lookup("mail/Notify"));
		}
		finally
		{
			listener.close();
		}
	}
}
