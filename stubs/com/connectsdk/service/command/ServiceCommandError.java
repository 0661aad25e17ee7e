// Stand-in for Connect SDK's com.connectsdk.service.command.ServiceCommandError (not served).
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    public ServiceCommandError(String message) { super(message); }
}
