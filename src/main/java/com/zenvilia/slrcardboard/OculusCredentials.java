package com.zenvilia.slrcardboard;

// Account of the OSIG generator, handed out by the update server
public class OculusCredentials {
    public String Login;
    public String Password;
}
