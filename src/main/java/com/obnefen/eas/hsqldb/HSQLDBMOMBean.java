package com.obnefen.eas.hsqldb;

/**
 * Management interface of the embedded database (j2eeType=EmbeddedDB,name=hypersonic).
 */
public interface HSQLDBMOMBean
{
    public void setPort(int port);

    public int getPort();

    public void setEnabled(boolean enabled);

    public boolean isEnabled();

    public void setAddress(String address);

    public String getAddress();
}
