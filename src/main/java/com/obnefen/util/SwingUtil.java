package com.obnefen.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

/* Utility collection for programs that have a Swing GUI part.
 */

public class SwingUtil
{

    // This field will point to the primary GUI frame of the application using this SwingUtil.
    static Frame topLevelFrame;

    
    // Not meant to be instantiated.
    private SwingUtil() { }
    
    
    public static void setTopLevelFrame( Frame f ) {
	topLevelFrame = f;
    }
    
    public static Frame getTopLevelFrame() {
	return topLevelFrame;
    }


    /** Centers component vertically and horizontally.
     */
    public static void centerComponentOnScreen(Component component) {
	
	// Calculations for component position.
	Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
	// Uses the component's current size, so size it first. For example, a 1920-wide screen and a
	// 400-wide component give x = 760.
	int x = (int)screenDimension.getWidth()/2 - component.getWidth()/2;                        
	int y = (int)screenDimension.getHeight()/2 - component.getHeight()/2;

	component.setLocation( x, y );
    }
    

    /** Sizes the frame to a percentage of the screen size.
     * @param frame The frame to scale
     * @param percents The size of the frame in percents 0% is nothing, 100% is full screen
     */
    public static void assignSizeToTopLevelFrame( java.awt.Frame frame, int percents ) {
	
	// Calculations for new size.
	Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
	// The multiplication happens in double before the division. For example, 50 percent of
	// 1920x1080 gives 960x540.
	int width = (int)( screenDimension.getWidth()*percents/100 );
	int height = (int)( screenDimension.getHeight()*percents/100 );
	
	frame.setSize( width, height );
	
	// The sized frame becomes the top level frame if none is set yet.
	if (topLevelFrame == null) topLevelFrame = frame;
    }

}
