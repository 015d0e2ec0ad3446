/*
 * Reads a passphrase from the console while a background thread keeps overwriting echoed
 * characters. prompt starts that thread, gathers characters into a growing char array until a line
 * end or end of input, stops and joins the thread, and returns a right-sized copy after zeroing
 * its buffer; main is a small demonstration.
 */
package com.obnefen.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class Password {

    static class RThread extends Thread {
        PrintStream out;
        String echoString;
        boolean finish = false;

        public RThread(PrintStream out, char myChar) {
            this.out = out;
            // Backspace then the given character: printed in a loop, it steps back over whatever
            // the terminal just echoed and covers it.
            this.echoString = new StringBuffer("\b").append(myChar)
                    .toString();
        }

        public void run() {
            while (!finish) {
                out.print(echoString);
                try {
                    // Sleeping one millisecond keeps the overwrite close behind typing;
                    // interrupt() from prompt ends the loop here.
                    sleep(1);
                } catch (InterruptedException ex) {
                    finish = true;
                }
            }
        }
    }

    public static char[] prompt(String promptString)
            throws java.io.IOException {
        System.out.print(new StringBuffer(String.valueOf(promptString)).append(": ")
                .toString());
        System.out.flush();
        String echoString = "\b ";
        String longechoString = "\b\b  ";
        RThread rw = new RThread(System.out, ' ');
        // Highest priority so the overwrite runs promptly after each echoed key.
        rw.setPriority(Thread.MAX_PRIORITY);
        rw.start();
        // Starts with room for 128 characters and grows when more are typed.
        char[] password = new char[128]; // expected not to be longer
        int len = 0;
        try {
            read: while (true) {
                char c = (char) System.in.read();
                switch (c) {
                case '\r':
                case '\n':
                    break read;
                // read() returns -1 at end of stream, which the char cast turns into 0xffff; the
                // EOFException is caught below, so end of input simply ends the passphrase.
                case 0xffff:
                    throw new EOFException();
                default:
                    if (len == 0)
                        System.out.print(echoString); // call attention to
                    // password starting
                    else
                        System.out.print(longechoString); // call attention to
                    // password
                    // continuing
                    if (len == password.length) {
                        // Doubles capacity, e.g. the 129th character grows 128 to 256, and wipes
                        // the old array so no second copy of the typed text stays behind.
                        char[] bigger = new char[password.length * 2];
                        System.arraycopy(password, 0, bigger, 0, len);
                        for (int i = 0; i < len; i++)
                            password[i] = 0;
                        password = bigger;
                    }
                    password[len++] = c;
                    break;
                }
            }
        } catch (java.io.IOException ex) {
        } finally {
            // just in case!
            rw.interrupt();
        }
        try {
            // Waits for the masking thread to finish so it prints nothing after prompt returns.
            rw.join();
        } catch (InterruptedException ex) {
        }

        System.out.print("\b\b"); // backspace over remaining garbage
        char[] ret = new char[len];
        System.arraycopy(password, 0, ret, 0, len);

        // clear out old one
        for (int i = 0; i < len; i++)
            password[i] = 0;

        return ret;
    }

    public static void main(String[] args) throws IOException {
        System.out.print("user: ");
        BufferedReader br = new BufferedReader(new InputStreamReader(
                System.in));
        String user = br.readLine();
        char[] password = prompt("passphrase");
        System.out.println("you entered user=" + user + "; password="
                + new String(password));
    }
}
