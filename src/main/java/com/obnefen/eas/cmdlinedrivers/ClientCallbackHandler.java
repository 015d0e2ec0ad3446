/*
 * Answers JAAS name and password callbacks, using the values given to the constructor or prompting
 * on the console when a value is null. Each value is cached after its first use and also stored in
 * a system property. retry clears both values so the next login attempt prompts again, and any
 * other callback type causes an UnsupportedCallbackException.
 */
package com.obnefen.eas.cmdlinedrivers;

import com.obnefen.util.Password;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

class ClientCallbackHandler implements CallbackHandler{
  /**
   * A null login or password means "ask the user"; once a value is prompted for, it is kept here
   * so later callbacks reuse it.
   */
  protected String login;
  protected String password;

  public ClientCallbackHandler(String login, String password){
    this.login = login;
    this.password = password;
  }

  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
    // Callbacks are handled in array order, so the username prompt comes before the password
    // prompt when both are requested.
    for (int i = 0; i < callbacks.length; i++){
      if (callbacks[i] instanceof NameCallback){ 
        NameCallback nc = (NameCallback)callbacks[i];
        if(login == null){
          System.out.print("Please specify username to connect with [administrator]: ");
          System.out.flush();
          BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
          String input = br.readLine();
          // An empty line or end of input selects the default "administrator".
          if(input == null || "".equals(input)){
            input = "administrator";
          }
          nc.setName(input);
          login = input;

          // Publishes the chosen login as the obnefen.login system property.
          System.setProperty("obnefen.login", input);
        }else{
          nc.setName(login);

          System.setProperty("obnefen.login", login);
        }
      }else if (callbacks[i] instanceof PasswordCallback){
        PasswordCallback pc = (PasswordCallback)callbacks[i];
        if(password == null){
          // If prompting fails, the error is reported to the caller as an IOException.
          try{
            // The prompt result is copied into a String before the password property is set, so
            // the cached value stays usable for later callbacks.
            char[] passwd = Password.prompt("Please specify password to connect with");
            pc.setPassword(passwd);
            password = new String(passwd);

            System.setProperty("obnefen.password", new String(passwd));
          }catch (Throwable e) {
            throw new IOException("Unable to read password: " + e, e);
          }
        }else{
          pc.setPassword(password.toCharArray());

          System.setProperty("obnefen.password", password);
        }
      }else{
        throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
      }
    }
  }

  /**
   * Called by the login loop after a failed attempt so that both values are requested again from
   * the console.
   */
  public void retry(){
    login = null;
    password = null;
  }
}
