/*
 * Callback that uploads one encoded image or file with its name, MIME type and descriptor.
 */
package com.callenor.tcg.jscan.process;

import com.callenor.tcg.jscan.JWS;

import java.io.IOException;

public interface ServiceInterface
{
    public void sendImage(JWS jws, byte[] data, String name, String contentType, String process) throws IOException;
}
