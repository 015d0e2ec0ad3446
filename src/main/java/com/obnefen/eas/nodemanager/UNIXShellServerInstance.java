/*
 * Launches a server on UNIX by passing the command from its ServerConfiguration, plus an argument
 * list built from that configuration, to the native Exec. stop sends SIGTERM to the process group
 * and kill sends SIGKILL. Both then poll ProcessCommands.isPidRunning with growing waits, and once
 * the process is gone they delete the instance's /tmp log and pid files. The inherited
 * serverConfiguration must be set before start, stop, kill or getArgs is called. ExecBuildOutput
 * copies lines from a reader to a writer on its own thread.
 */
package com.obnefen.eas.nodemanager;

import com.obnefen.eas.nodemanager.jniexec.Exec;
import com.obnefen.eas.nodemanager.jniexec.ExecException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

public class UNIXShellServerInstance extends BaseServerInstance
{
	private static final Category log = Category.getInstance(UNIXShellServerInstance.class.getName());
	
	/**
	 * Leaves serverConfiguration unset, so it must be supplied through setServerConfiguration
	 * before use.
	 */
	public UNIXShellServerInstance()
	{
	}
	
	public UNIXShellServerInstance(ServerConfiguration serverConfiguration)
	{
		this.serverConfiguration = serverConfiguration;
	}
	
	/**
	 * Returns true once the group is gone, and false if it is still running after the last check.
	 */
	protected boolean killNice(int pid)
	{
		int sleepTime = 1000;
		int retries = 5;
		
		try
		{
			Exec.killGroup(pid, Exec.SIGTERM);
		}
		catch(ExecException e)
		{
			e.printStackTrace();
			
			// A failed signal still counts as success when the pid is already gone, for example
			// because the process had exited on its own.
			if(ProcessCommands.isPidRunning(pid))
				return false;
			else 
			{
				cleanUpTmp();
				return true;
			}
		}

		// Waits 1000, 2000, 3000, 4000 and 5000 ms, checking after each wait, so it gives up after
		// about 15 seconds in total.
		for(int i = 0; i < retries; i++)
		{
			sleep(sleepTime*(i+1));
			if(!ProcessCommands.isPidRunning(pid))
			{
				cleanUpTmp();
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * For instance name "a1", this removes /tmp/a1.log and /tmp/a1.pid. A missing file is not an
	 * error, because the delete results are ignored.
	 */
	protected void cleanUpTmp()
	{
		File logFile = new File("/tmp/"+serverConfiguration.getInstanceName()+".log");
		logFile.delete();
		File pidFile = new File("/tmp/"+serverConfiguration.getInstanceName()+".pid");
		pidFile.delete();
	}

	/**
	 * An interrupt ends the wait early and is swallowed, so the polling loop simply checks sooner.
	 */
	protected void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}catch(InterruptedException e){}
	}	

    public boolean stop(int pid)
    {
        return killNice(pid);
    }

    /**
     * Same flow as killNice, but it sends SIGKILL and uses the same 15-second polling schedule.
     */
    public boolean kill(int pid)
    {
        int sleepTime = 1000;
        int retries = 5;
        
        try
        {
            Exec.killGroup(pid, Exec.SIGKILL);
        }
        catch(ExecException e)
        {
            e.printStackTrace();
            
            if(ProcessCommands.isPidRunning(pid))
                return false;
            else 
            {
                cleanUpTmp();
                return true;
            }
        }

        for(int i = 0; i < retries; i++)
        {
            sleep(sleepTime*(i+1));
            if(!ProcessCommands.isPidRunning(pid))
            {
                cleanUpTmp();
                return true;
            }
        }
        
        return false;
    }

    /**
     * Echoes the command and each argument to stdout. Returns the pid from Exec.execProcess, or -1
     * if launching throws.
     */
    public int start()
    {
        String command = serverConfiguration.getEasCommand();
        System.out.println("Command: "+command);
        
        String[] args = getArgs();
            
        for(int i = 0; i < args.length; i++)
            System.out.println("Args["+i+"]:"+args[i]);
            
        int pid = -1;
        try
        {
            pid = Exec.execProcess(command, args);
        }
        catch(ExecException e)
        {
            e.printStackTrace();
        }
        
        return pid;
    }
    
    /**
     * Order is fixed: "server start", then the flags, then each define after "-define", then each
     * VM property after "-vmargs", then the server name, then the domain and node if present. For
     * example, debug on, define "x=1", server "s1" and domain "d" give: server start -debug
     * -define x=1 -server s1 -domain d.
     */
    public String[] getArgs()
    {
        List args = new ArrayList();
        args.add("server");
        args.add("start");
        
        if(serverConfiguration.getDebug())
            args.add("-debug");

        if(serverConfiguration.getDevel())
            args.add("-devel");
        
        Iterator i = serverConfiguration.getDefines().iterator();
        while(i.hasNext())
        {
            // The lists are raw, so any element that is not a String throws ClassCastException
            // here.
            String obj = (String)i.next();
            args.add("-define");
            args.add(obj);
        }
        
        i = serverConfiguration.getVmprops().iterator();
        while(i.hasNext())
        {
            String obj = (String)i.next();
            args.add("-vmargs");
            args.add(obj);
        }
                
        args.add("-server");
        args.add(serverConfiguration.getServer());
        
        String domain = serverConfiguration.getDomain();
        // A null or empty domain or node drops both the option and its value.
        if(domain != null && domain.length() != 0)
        {
            args.add("-domain");
            args.add(domain);
        }

        String node = serverConfiguration.getNode();
        if(node != null && node.length() != 0)
        {
            args.add("-node");
            args.add(serverConfiguration.getNode());
        }

        String retval[] = new String[args.size()];
        retval = (String[])args.toArray(retval);
        
        return retval;
    }

	/**
	 * Writes each line it reads to writer and flushes after every line. It stops at end of stream
	 * or on an IOException, and does nothing if reader is null.
	 */
	static class ExecBuildOutput extends Thread
	{
		public void run()
		{
			String s;
			try
			{
				while(reader != null && (s = reader.readLine()) != null)
				{
					writer.println(s);
					writer.flush();
				}
			}
			catch(IOException ioexception) { }
		}

		BufferedReader reader;
		PrintWriter writer;
		final UNIXShellServerInstance instance;

		ExecBuildOutput(UNIXShellServerInstance instance, BufferedReader reader, PrintWriter writer)
		{
			this.instance = instance;
			this.reader = reader;
			this.writer = writer;
		}
	}

}
