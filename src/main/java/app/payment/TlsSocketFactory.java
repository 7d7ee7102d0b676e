/*
 * Wraps the socket factory of a TLS SSLContext so that every SSL socket it creates is limited to
 * TLSv1.1 and TLSv1.2. When pinned is true, PinnedTrustManager is the context's trust manager.
 * That manager reads serverName from this factory during each handshake, which is why the name is
 * assigned before the context is built.
 */
package app.payment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class TlsSocketFactory
extends SSLSocketFactory
{
	/**
	 * Read by PinnedTrustManager during each handshake. The server's leaf certificate subject must
	 * hold "cn=" followed by exactly this value.
	 */
	String serverName;
    private SSLSocketFactory delegate;

    public TlsSocketFactory(boolean pinned, final String serverName)
    throws Exception
    {
    	this.serverName = serverName;
        final SSLContext context = SSLContext.getInstance("TLS");
        if (pinned)
        {
	        // The trust manager receives this factory, not the name itself, so it reads serverName
	        // when each handshake runs.
	        context.init(null, new TrustManager[] {new PinnedTrustManager(this)}, null);
        }
        else // default security rules will apply
        {
        	context.init(null, null, null);
        }
        delegate = context.getSocketFactory();
    }

    /**
     * A null or non-SSL socket is returned unchanged. For an SSLSocket, every protocol except the
     * two listed is disabled, including TLSv1 and TLSv1.3.
     */
    private static Socket enableTlsProtocols(final Socket socket)
    {
        if ((socket != null) && (socket instanceof SSLSocket))
        {
            ((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
        }
        return socket;
    }

    @Override
    public final Socket createSocket()
    throws IOException
    {
        // The socket is still unconnected here, so the protocol limit is in place before its
        // handshake.
        return enableTlsProtocols(delegate.createSocket());
    }

    @Override
    public final Socket createSocket(final String host, final int port)
    throws IOException
    {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
    throws IOException
    {
        return enableTlsProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(final InetAddress host, final int port)
    throws IOException
    {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort)
    throws IOException
    {
        return enableTlsProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public final Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
    throws IOException
    {
        // Wrapping an existing socket also yields an SSL socket, so it gets the same protocol
        // limit.
        return enableTlsProtocols(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public final String[] getDefaultCipherSuites()
    {
        // Cipher suites come straight from the delegate; only the protocols are narrowed.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

}
