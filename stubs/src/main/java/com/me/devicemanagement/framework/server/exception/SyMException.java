/* Stand-in for the host's checked framework exception (the host server is not available). */
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {
}
