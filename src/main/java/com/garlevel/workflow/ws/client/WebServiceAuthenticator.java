/*
 * Supplies credentials to java.net when a server or proxy asks for them. Each answer picks one of
 * two stored user/password pairs, based on the requesting host and the proxyEnabled flag.
 */
package com.garlevel.workflow.ws.client;

import com.garlevel.workflow.util.Constants;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.log4j.Logger;

/** 
 * This class is used to provide the authorization required for WS call  
 */
public class WebServiceAuthenticator extends Authenticator{
	private static final Logger LOGGER = Logger.getLogger(WebServiceAuthenticator.class);  
    private String proxyUser;
    private String proxyPassword;
    private String proxyIP;
    private String httpUser;
    private String httpPassword;
    private String proxyEnabled;
       
    /**
     * proxyHost is matched against the requesting host, and proxyEnabled must be "true" in any
     * letter case for the proxy pair to be used.
     */
    public WebServiceAuthenticator(String proxyUser, String proxyPasswd, String proxyHost, String basicAuthUser, String basicAuthPasswd, String proxyEnabled){
    
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPasswd;
        this.proxyIP = proxyHost;
        this.httpUser = basicAuthUser;
        this.httpPassword = basicAuthPasswd;
        this.proxyEnabled = proxyEnabled;

    }
    
    @Override
    protected PasswordAuthentication getPasswordAuthentication(){
        // The proxy pair is returned only when the flag is "true" and the host equals proxyIP
        // ignoring case, so "PROXY.local" matches "proxy.local". Every other challenge gets the
        // HTTP pair.
        if (Constants.TRUE.equalsIgnoreCase(proxyEnabled) && getRequestingHost().equalsIgnoreCase(proxyIP)){
            LOGGER.info("getRequestingHost="+getRequestingHost());
            return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
        }
        LOGGER.info("http authentication"+getRequestingHost());
        return new PasswordAuthentication(httpUser, httpPassword.toCharArray());
    }

}
