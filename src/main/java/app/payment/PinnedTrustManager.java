/*
 * Accepts a TLS server only when three checks pass: the SHA-256 hash of the second certificate's
 * public key is in a fixed set, the first certificate's subject holds the common name set on the
 * owning TlsSocketFactory, and the platform's default trust manager accepts the chain. The
 * constructor takes the first X509TrustManager from the default TrustManagerFactory, and client
 * checks and accepted issuers are passed to it unchanged.
 */
package app.payment;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PinnedTrustManager
implements X509TrustManager
{
    private TlsSocketFactory factory;
    
    private X509TrustManager defaultTrustManager;

    /**
     * Throws when no X509 trust manager is available, so building a pinned TlsSocketFactory fails
     * too.
     */
    PinnedTrustManager(final TlsSocketFactory factory)
    throws Exception
    {
    	this.factory = factory;
      NepLogger logger = NepLogger.instance;
      if (logger.isLoggable(Level.ALL))
      {
      	logger.info ("Creating NepwebX509TrustManager...");
      }
      final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the platform's default trust store.
      trustManagerFactory.init((KeyStore) null);
      for (final TrustManager trustManager : trustManagerFactory.getTrustManagers())
      {
          if (trustManager instanceof X509TrustManager)
          {
              defaultTrustManager = (X509TrustManager) trustManager;
              return;
          }
      }
      throw new Exception("Couldn't initialize");

    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security. cert.X509Certificate[], java.lang.String)
     */
    @Override
    public final void checkClientTrusted(final X509Certificate[] chain, final String authType)
    throws CertificateException
    {
    	try
    	{
        defaultTrustManager.checkClientTrusted(chain, authType);
    	} catch (CertificateException ex)
    	{
    		throw ex;
    	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security. cert.X509Certificate[], java.lang.String)
     */
    @Override
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType)
    throws CertificateException
    {
    	try
    	{
            // A chain with fewer than two certificates has no intermediate to pin, so it is
            // rejected before any hashing.
            if ((chain == null) || (chain.length < 2))
            {
            	throw new CertificateException("Examplepay security");
            }
			final PublicKey intermediatePublicKey = chain[1].getPublicKey();
            try
            {
				// The hash covers the encoded public key, not the whole certificate, so a reissued
				// intermediate with the same key still matches. The switch compares exact strings,
				// so Crc16.toHex must produce the same upper-case hex digits as the constants.
				final String intermediatePublicKeyFingerPrint = Crc16.toHex(MessageDigest.getInstance("SHA-256").digest(intermediatePublicKey.getEncoded()));
                switch (intermediatePublicKeyFingerPrint)
                {
                	case "F67D22CD39D2445F96E16E094EAE756AF49791685007C76E4B66F154B7F35EC6":
                	case "E6426F344330D0A8EB080BBB7976391D976FC824B5DC16C0D15246D5148FF75C":
                	case "450799901E36CE751FB0320815621189811C2A5EE71F0345C160AB9CC3096D57":
                	case "84427914D60FED9A4D20BC9266D26088FE94B56DC2958513445C571AA592590D":
                	case "4920509E9241E12E310A117F86DE27613E8D488D8E46DCE63C44957DEC277A97":
                    case "15BAFFE5A48EA382916A5F18138F6DE2573BE883A72BFA2DA3D3565757122963":
                    case "FF7EB298F015689977403C81D6552455FF46A8936E83447C2493C337ADF8F29F":
                        // this public key is valid
                        break;
                    default:
        				NepLogger logger = NepLogger.instance;
        				logger.info ("XXXXXXXXXXXXXXXXX" + intermediatePublicKeyFingerPrint);
                        throw new CertificateException("Examplepay security");
                }
            } catch (NoSuchAlgorithmException nsae)
            {
            	// If SHA-256 is unavailable, the check fails instead of being skipped.
            	throw new CertificateException("Examplepay security");
            }

         	// Lower-cased with the default locale and compared attribute by attribute, so serverName
         	// must itself be lower-case to match.
         	String cantoLow = chain[0].getSubjectX500Principal().getName().toLowerCase(Locale.getDefault());
         	// The leaf certificate's common name must be exactly the expected server
	    		if (!Arrays.asList(cantoLow.split("(?<!\\\\),")).contains("cn="+factory.serverName))
	       	{
	    				NepLogger logger = NepLogger.instance;
	    				logger.info ("XXXXXXXXXXXXXXXXX" + cantoLow);
	            throw new CertificateException("Examplepay security");
	       	}
    		// Standard chain validation runs last, so a chain that passes both pins is still
    		// rejected if the default trust store does not accept it.
    		defaultTrustManager.checkServerTrusted(chain, authType);
    	} catch (CertificateException ex)
    	{
    		throw ex;
    	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    @Override
    public final X509Certificate[] getAcceptedIssuers()
    {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
