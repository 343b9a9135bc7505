/*
 * Works like the trust-store socket factory, except that its TLS context is initialized with null
 * trust managers. JSSE therefore uses the platform's default trust managers, and the given key
 * store only reaches the parent constructor. Sockets are still limited to TLS 1.1 and 1.2, and
 * layered sockets still go through the parent's hostname verifier.
 */
package com.zaltefen.cyberscript;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class AIS_SSLSocketFactory_IgnoreCert extends SSLSocketFactory
{
   public SSLContext sslContext = SSLContext.getInstance ("TLS");

   public AIS_SSLSocketFactory_IgnoreCert (KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
   {
      super (truststore);

      // Null key managers, trust managers and random source each select the provider default;
      // nothing from truststore is used by this context.
      sslContext.init (null, null, null);
   }
   
   public final Socket enableTlsProtocols (Socket socket)
   {
      if (socket != null && (socket instanceof SSLSocket))
      {
         ((SSLSocket) socket).setEnabledProtocols (new String[] { "TLSv1.1", "TLSv1.2" });
      }

      return socket;
   }

   @Override
   public Socket createSocket (Socket socket, String host, int port, boolean autoClose) throws IOException
   {
      socket = sslContext.getSocketFactory ().createSocket (socket, host, port, autoClose);
      enableTlsProtocols (socket);
      getHostnameVerifier ().verify (host, (SSLSocket) socket);
      return socket;
   }

   @Override
   public Socket createSocket () throws IOException
   {
      Socket socket = sslContext.getSocketFactory ().createSocket ();
      return enableTlsProtocols (socket);
   }
}
