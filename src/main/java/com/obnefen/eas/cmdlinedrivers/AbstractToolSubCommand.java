/*
 * Runs one sub command of a command-line management tool and builds its help text from its
 * declared options and arguments. The inherited execute is final and leads to executeCommand,
 * which runs the command's ManagementCommand directly or first gives it a Management object from
 * one of three sources. These are an HTTP proxy, which is the default; a wrapper around a supplied
 * MBeanServer; or a management EJB from a client kernel after a console login. setParentGroup must
 * run before getSyntax or getSynopsis, since both read parentGroup. internalParseArguments checks
 * the argument count and hands the values to parseArguments, which subclasses override.
 */
package com.obnefen.eas.cmdlinedrivers;

import com.obnefen.eas.api.tools.ManagementCommand;
import com.obnefen.eas.client.AbstractClientContainerCommand;
import com.obnefen.eas.client.ClientContainerCommand;
import com.obnefen.eas.client.ClientKernel;
import com.obnefen.eas.util.EASLoginUtil;
import com.obnefen.eas.util.HttpBasedManagementProxy;
import com.obnefen.eas.util.ToolArgument;
import com.obnefen.eas.util.ToolOption;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.j2ee.Management;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public abstract class AbstractToolSubCommand extends AbstractToolCommand {

    /**
     * When true, argument parsing only requires at least as many command-line arguments as
     * declared arguments, and passes getopt's remaining arguments to parseArguments.
     */
    protected boolean clientCommand = false;
    protected AbstractToolGroupCommand parentGroup;
    
    /**
     * Platform line separator used between every line of the synopsis and error messages.
     */
    static String newline = System.getProperty("line.separator");
        

    /**
     * Port used for the HTTP management proxy when the server host carries no port; the static
     * block below may replace it.
     */
    static int DEFAULT_PORT = 8070;

    static {
        try {
            // A missing property yields "8070"; an unparsable value such as "abc" throws and
            // leaves DEFAULT_PORT at 8070.
            DEFAULT_PORT = Integer.parseInt(
                    System.getProperty("obnefen.management.http_mejb.port", "8070"));
        } catch (Exception e) {
            // do nothing, take the default value as specified above
        }
    }
    
    /**
     * Set a flag to enable access to the management EJB 
     * using HTTP instead of client kernel.
     * 
     * Is active by default. Set the system property to false if you wish the old behavior. 
     */
    private static final boolean USE_HTTP_BASED_MEJB = "true".equalsIgnoreCase(
            System.getProperty("com.obnefen.management.use_http_based_mejb", "true"));
        
    final public void execute(String[] args, MBeanServer mBeanServer) throws Exception{
        // protect against accidental override: since command implementor should
        // override executeCommand() instead 
        super.execute(args, mBeanServer); 
    }

    /**
     * Sets the parent group of this sub command
     */
    public void setParentGroup(AbstractToolGroupCommand parentGroup){
        // The sub command writes to the same output and error streams as its group, so the group's
        // streams must be set before this call.
        this.parentGroup = parentGroup;
        setStdOut(parentGroup.getStdOut());
        setStdErr(parentGroup.getStdErr());
    }

    /**
     * Returns a synopsis of this sub command
     */
    public String getSynopsis(){
        StringBuffer sb = new StringBuffer();
        
        sb.append("Command syntax:");
        sb.append(newline);
        sb.append(" ");
        sb.append(getSyntax());
        
        // A command with no options gets only the syntax line, without the server note or option
        // table.
        if(options.size() == 0){
            return sb.toString();
        }
        
        // Without a management command, the command is treated as not requiring a server.
        if(requiresManagementEJB()){
            sb.append(newline);
            sb.append(" Note: This command requires a running server");
        }else{
            sb.append(newline);
            sb.append(" Note: This command does not require a running server");
        }
        
        ToolOption[] options = getOptions();
        
        sb.append(newline);
        sb.append("Options:");
            
        // get longest option
        int maxOptionLength = 0;
        // First pass finds the widest option column so that default values line up. For example,
        // option "port" with required parameter "<n>" gives 2+4+1+3=10, and option "out" with
        // optional parameter "file" gives 2+3+1+4+2=12, so the maximum is 12.
        for(int i=0; i < options.length; i++){
            int currentOptionLength = 2 + options[i].getName().length();
            if(options[i].isParamRequired()){
                // 1 represents a space
                currentOptionLength += 1 +  options[i].getParamDescription().length();
            }else if(options[i].isParamOptional()){
                // 1 represents a space
                // 2 represents [] around description
                currentOptionLength += 1 +  options[i].getParamDescription().length() + 2;
            }
            
            if(currentOptionLength > maxOptionLength){
                maxOptionLength = currentOptionLength;
            }
        }
            
        // Second pass prints each option and recomputes its width exactly as the first pass did;
        // the two computations must stay in step or the padding goes negative or misaligns.
        for(int i=0; i < options.length; i++){
            // 2 represents -?
            int currentOptionLength = 0;
            sb.append(newline);
            sb.append(" -");
            sb.append(options[i].getName());
            currentOptionLength = 2 + options[i].getName().length();
            
            if(options[i].isParamRequired()){
                sb.append(" ");
                sb.append(options[i].getParamDescription());
                // 1 represents a space
                currentOptionLength += 1 +  options[i].getParamDescription().length();
            }else if(options[i].isParamOptional()){
                sb.append(" [");
                sb.append(options[i].getParamDescription());
                sb.append("]");
                
                // 1 represents a space
                // 2 represents [] around description
                currentOptionLength += 3 + options[i].getParamDescription().length();
            }
            
            if(options[i].getDefaultValue() != null){
                // Pads to one column past the widest option. With the example above, "port" gets
                // 12-10+1=3 spaces and "out" gets 1, so both defaults start in the same column.
                int tabCount = (maxOptionLength - currentOptionLength) + 1;
                for(int j=0; j < tabCount; j++){
                    sb.append(" ");
                }
                sb.append(options[i].getDefaultValue());
            }
        }
        return sb.toString();
    }

    /**
     * Returns the syntax used for this sub command
     */
    public String getSyntax(){
        StringBuffer sb = new StringBuffer();
        // Dereferences parentGroup, so the result reads like "group name [options] <arg1> <arg2>".
        sb.append(parentGroup.getName());
        sb.append(" ");
        sb.append(name);
        if(options.size() > 0){
            sb.append(" [options]");    
        }
        
        Iterator iter = arguments.iterator();
        while(iter.hasNext()){
            ToolArgument element = (ToolArgument)iter.next();
            sb.append(" <");
            sb.append(element.getName());
            sb.append(">");
        }
        return sb.toString();
    }

    /**
     * Adds an argument to this sub command
     */
    protected void addArgument(ToolArgument toolArgument){
        arguments.add(toolArgument);        
    }

    /**
     * The implementation details around executing this sub command
     * 
     */
    protected void executeCommand(MBeanServer mBeanServer) throws Exception{
        final ManagementCommand managementCommand = getManagementCommand();
        // Without a management command there is nothing to run, as in AbstractToolCommand.
        if(managementCommand == null){
            return;
        }
        
        // Commands that need no management EJB run directly at the last branch; the others get a
        // Management object from exactly one of three sources, tried in this order.
        if(getManagementCommand().requiresManagementEJB()){
            if ( USE_HTTP_BASED_MEJB ){
            
                String hostAndPort = managementCommand.getServerHost();
                final String host;
                final int port;
                
                // "myhost:9000" splits at the first colon into host "myhost" and port 9000, and
                // "myhost" alone uses DEFAULT_PORT; a non-numeric port such as "myhost:x" makes
                // Integer.parseInt throw NumberFormatException out of this method.
                if (hostAndPort != null) {
                    int idx = hostAndPort.indexOf(":");
                    if (idx == -1){
                        host = hostAndPort;
                        port = DEFAULT_PORT;
                    } else {
                        host = hostAndPort.substring(0, idx);
                        port = Integer.parseInt(hostAndPort.substring(idx + 1));
                    }
                } else {
                    // no default host specified, use current one
                    host = InetAddress.getLocalHost().getHostAddress();
                    port = DEFAULT_PORT;
                }
                
                Management mEjb = new HttpBasedManagementProxy(host, port, managementCommand.getUsername(), managementCommand.getPassword());
                managementCommand.setManagementEJB(mEjb); 
                managementCommand.execute();
                
            } else if(mBeanServer != null){
                
                // Used only when HTTP access is switched off by the system property and an
                // MBeanServer was supplied.
                Management wrapper = new ManagementWrapper(mBeanServer);
                
                managementCommand.setManagementEJB(wrapper);
                managementCommand.execute();
            } else {
                // If the kernel can't be created, getClientKernel has already logged why and the
                // command silently does not run.
                final ClientKernel kernel = getClientKernel();
                if (kernel != null) {
                    ClientContainerCommand command = new AbstractClientContainerCommand(){
                        public void execute() throws Exception{
                            // Login runs inside the kernel's command before the management EJB is
                            // created; authenticate either returns after a successful login or
                            // ends the process.
                            AbstractToolSubCommand.this.authenticate();

                            System.setProperty("obnefen.mejb", "ejb/mgmt/MEJB");                            
                            Management mEJB = kernel.createManagementEJB();
                            managementCommand.setManagementEJB(mEJB); 
                            managementCommand.execute();
                        }
                    };
                    
                    // no need to set any client specific arguments
                    command.setClientArguments(new String[]{});
                    kernel.executeCommand(command);                
                }
            }
        } else{
            managementCommand.execute();
        }
    }

    /**
     * Get the client kernel or return null, if communication is not available
     */
    protected ClientKernel getClientKernel(){
        ClientKernel clientKernel = null;
        try{
            // Any exception from creating the kernel is caught here and turned into a null result
            // with a logged message.
            clientKernel = ClientKernel.createClientKernel();
            return clientKernel;
        }catch(Exception e){
            if(log.isDebugEnabled()){
                log.debug("Failed to initalize client container: " + e);
            }
            
            // A NamingException cause is reported as a likely unreachable server rather than a
            // generic initialization failure.
            if(e.getCause() != null && e.getCause() instanceof NamingException){
                log.error("Communication failed. Please make sure the server is running at the specified address/port");
            }else{
                log.error("Failed to initialize client container: " + e);
            }
        }
        
        return null;
    }

    /**
     * Perform user authentication
     */
    protected void authenticate() {
        EASLoginUtil.UserAndPassword up = EASLoginUtil.getUserNameAndPassword(true);
        // If the current access control context carries a Subject, the login is done for it;
        // otherwise LoginContext creates its own.
        Subject subject = Subject.getSubject(AccessController.getContext()); 
        LoginContext lc = null;
        ClientCallbackHandler clientCBHandler = null;
  
        // the callback handler class can be replaced through a system property
        String cbHandler = System.getProperty("obnefen.toolsclient.callbackhandler",
                                              ClientCallbackHandler.class.getName());      
      
        try {
            // The configured class must be a ClientCallbackHandler subclass with a public (String,
            // String) constructor; any reflection or cast failure logs the error and exits with
            // -1.
            Class cbHandlerClass = Class.forName(cbHandler);
            Constructor ctor = cbHandlerClass.getConstructor(new Class[] { String.class, String.class });
            clientCBHandler = (ClientCallbackHandler)ctor.newInstance(new Object[] { up.getUser(),
                                                                                     up.getPassword() });
        } catch (Exception ex) {
            log.error("Error creating CallbackHandler ", ex);
            System.exit(-1);
        }

        try{
            if (subject == null){
                // "EASCLIENT" must name an entry in the JAAS login configuration; if it does not,
                // the LoginException exits the process.
                lc = new LoginContext ("EASCLIENT", clientCBHandler);
            }else{
                lc = new LoginContext ("EASCLIENT", subject, clientCBHandler);
            }

        }catch (LoginException le) {
            le.printStackTrace();
            System.exit(-1);
        }
        
        // Allows at most three login attempts. Expired accounts or credentials and unexpected
        // exceptions stop at once, and every path except a successful login ends in
        // System.exit(-1) below.
        int retry = 3;
        while(retry-- > 0){
            try{
                lc.login();
                return;
            }catch (AccountExpiredException e){
                log.error("Your account has expired. Please notify your administrator.");
                break;
            }catch (CredentialExpiredException e){
                log.error("Your credentials have expired.");
                break;
            }catch (FailedLoginException fle){
                // Earlier failures are logged at info level and the last at error level, so only
                // the final failure shows as an error.
                if(retry > 0){
                    log.info(fle.getMessage());
                }else{
                    log.error(fle.getMessage());
                }
            }catch (LoginException le){
                // A remote cause means the server is unreachable, so retry is forced to 0; the
                // message is logged as an error and the loop ends after this pass.
                if(le.getCause() instanceof RemoteException){
                    System.err.println("Remote communication failed. Check that the server is running at the specified host/port");
                    retry = 0;
                }

                if(retry > 0){
                    log.info(le.getMessage());
                }else{
                    log.error(le.getMessage());
                }
            }catch (Exception e){
                log.error("Exception - unable to continue: " + e);
                e.printStackTrace();
                break;
            }
            // Clears the cached user and password so the next login attempt prompts on the console
            // again.
            clientCBHandler.retry();
        }
        System.exit(-1);
    }
    
    /**
     * Parses the arguments passed through to the command line and 
     * delegates to the parseArguments method for the implementation 
     * of a particular tool command.
     */
    protected void internalParseArguments(String[] args){
        if(clientCommand){
            // For a client command, extra arguments are allowed and only too few are rejected.
            if(args.length < arguments.size()){
                log.error("Wrong number of arguments!" + newline + getSynopsis());
                setValidCommand(false);
            }else {
                parseArguments(getopt.getOtherArguments());    
            }
        }else{
            // Otherwise the number of values extracted by getArguments must equal the number of
            // declared arguments exactly; a mismatch logs the synopsis and marks the command
            // invalid instead of throwing.
            if(args.length >= arguments.size() && getArguments(args).length == arguments.size()){
                parseArguments(getArguments(args));
            }else{
                log.error("Wrong number of arguments!" + newline  + getSynopsis());
                setValidCommand(false);
            }
        }
    }
    
    /**
     * Parses the arguments passed through to the command line
     * 
     * Note! The args provided only contains the arguments and not
     * the remaining options
     */
    protected void parseArguments(String[] args){        
    }
}
