/*
 * Runs the RMI node manager behind a small Swing window whose panel color shows state. The panel
 * turns red at startup and after stop or kill, and green after start. main builds the frame in the
 * constructor, prints os.name, then run shows the window and hands control to the superclass run.
 * Closing the window ends the JVM.
 */
package com.obnefen.eas.nodemanager.jaoo;

import com.obnefen.eas.nodemanager.rmi.RmiNodeManagerImpl;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class JAOONodeManager extends RmiNodeManagerImpl
{

	private JFrame frame;
	private JPanel mainPanel;
		
	public JAOONodeManager() throws RemoteException
	{
		super();
		buildGUI();
		addListeners();
	}
	
	protected void buildGUI()
	{
		frame = new JFrame("JAOO NodeManager");
		mainPanel = new JPanel();
		frame.getContentPane().add(mainPanel, "Center");
	}
	
	protected void addListeners()
	{
		frame.addWindowListener
		(
			new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					System.exit(0);
				}
			}
		);	
	}
	
	public static void main(String [] args) throws RemoteException
	{
		JAOONodeManager jaooNM = new JAOONodeManager();
		String osName = System.getProperty("os.name");
		System.out.println("Os.name:"+osName);
		jaooNM.run();
	}
	
	protected synchronized void run()
	{
		// Together with the windowClosing listener, this means closing the frame always exits the
		// process.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		// Called after pack, so the window is always 400x220 whatever its contents prefer.
		frame.setSize(400,220);
		frame.setVisible(true);
		signalStopped();
		super.run();
	}

	protected void signalStarted()
	{
		mainPanel.setBackground(Color.green);
	}
	
	protected void signalStopped()
	{
		mainPanel.setBackground(Color.red);
	}
	
	public boolean kill(String easInstance)
	{
		boolean value = super.kill(easInstance);
		signalStopped();
		
		return value;
	}
	
	public boolean start(String easInstance)
	{
		// The panel turns green even when the superclass start returns false. stop and kill
		// likewise turn it red regardless of their result.
		boolean value = super.start(easInstance);
		signalStarted();
		
		return value;
	}
	
	public boolean stop(String easInstance)
	{
		boolean value = super.stop(easInstance);
		signalStopped();
		
		return value;
	}
}
