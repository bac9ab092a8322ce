/*
 * Holds a domain and a port and turns them into bytes in a fixed layout.
 */
package com.tech.struct;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Server address handed to the push client
 */
public class StructNetInfo {
    private String m_strDomain = "";
    private int m_s32Port;

    public String getDomain() {
        return m_strDomain;
    }

    public void setDomain(String strDomain) {
        m_strDomain = strDomain;
    }

    public int getPort() {
        return m_s32Port;
    }

    public void setPort(int s32Port) {
        m_s32Port = s32Port;
    }

    /**
     * writeUTF(domain) then writeInt(port)
     */
    public ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // DataOutputStream writes a two-byte length plus the modified UTF-8 bytes, then a
        // four-byte big-endian int. For example, domain "ab" with port 80 gives 8 bytes; a null
        // domain becomes "", which is just a zero length.
        dos.writeUTF(m_strDomain == null ? "" : m_strDomain);
        dos.writeInt(m_s32Port);
        dos.flush();
        return baos;
    }
}
