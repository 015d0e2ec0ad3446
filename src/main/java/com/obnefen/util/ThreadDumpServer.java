/*
 * Daemon thread, started when the class loads, that listens on a loopback TCP port. It answers
 * each connection with a full thread dump from ThreadDump, and every line is also written to this
 * class's log. It binds the first free port out of ten starting at firstPort. It serves one client
 * at a time and keeps accepting after a failed connection.
 */
package com.obnefen.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Category;

public class ThreadDumpServer extends Thread
{
    //-----------------------------------------------------------------
    // Static Data Members
    //-----------------------------------------------------------------

    private static final Category log = Category.getInstance(ThreadDumpServer.class.getName());
    /**
     * The base port comes from the system property obnefen.threaddumpserver.port, default 13131.
     * With the default, ports 13131 to 13140 are tried.
     */
    private final int firstPort = Integer.getInteger("obnefen.threaddumpserver.port", 13131).intValue();
    private InetAddress localAddress;
    private static ThreadDumpServer server=null;

    // The server is started as soon as the class is loaded.
    static
    {
        // Merely loading the class starts the listener thread.
        init();
    }

    public static ThreadDumpServer getInstance()
    {
        return server;
    }
    

    public static void init()
    {
        // Only a null server triggers creation; later calls do nothing. As a daemon, the thread
        // does not keep the JVM running.
        if (server == null)
        {
            server = new ThreadDumpServer();
            server.setDaemon(true);
            server.start();
        }
    }
    
    
    //-----------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------

    private ThreadDumpServer()
    {
        try
        {
            localAddress = InetAddress.getByName("127.0.0.1");
        }
        catch(Throwable e)
        {
            localAddress = null;
        }
    }

    public void run()
    {
        ServerSocket s = null;

        for( int port = firstPort,p=0; p<10; p++,port++ )
        {
            try {
                // The backlog is 2 pending connections. Any IOException, such as the port already
                // being taken, moves on to the next port.
                s = new ServerSocket( port, 2, localAddress );
                log.info("ThreadDumpServer: Listening on port " + port + " at address " +  localAddress.getHostAddress());
                break;
            } catch( IOException e ){
                log.warn("ThreadDumpServer: Failed binding port " + port + ". trying next port...");
                continue;
            }
        }        
        // s stays null only if all ten binds failed. The thread then ends without serving.
        if ( s == null ) {
            log.warn("ThreadDumpServer: Failed binding port. Giving up.");
            return;
        }

        while (true)
        {
            try {
                Socket sock = s.accept();
                // With linger on, close blocks for up to 30 seconds while unsent data goes out.
                sock.setSoLinger(true,30);
                log.info("ThreadDumpServer: got Connection");
                try {
                    PrintWriter pw = new PrintWriter(new BufferedOutputStream( sock.getOutputStream() ));
                    ThreadDump.dumpThreads(pw, log); 
                    pw.flush();
                    // The connection stays open two more seconds after the flush before it is
                    // closed.
                    Thread.sleep(2000);
                    pw.close();
                    log.info("ThreadDumpServer: done");
                }
                finally
                {
                    sock.close();
                    log.info("ThreadDumpServer: closed");
                }
            } catch( Exception e ) {
                // A failure on one connection is logged, and the loop goes back to accept.
                log.warn("threaddump failed", e );
            }
        }
    }
}
