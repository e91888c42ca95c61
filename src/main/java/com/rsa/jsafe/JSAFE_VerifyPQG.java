package com.rsa.jsafe;

import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cipher.DeviceType;
import com.rsa.cryptoj.cipher.ModuleFactory;
import com.rsa.cryptoj.cipher.ModuleRegistry;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Verifies PQG DSA parameters and X9.42 DH parameters. An optional
 * seed argument is also accepted.
 *<P>
 * This class contains a number of static variables that
 * specify the digest algorithm.
 * @deprecated
 */
@Deprecated
public final class JSAFE_VerifyPQG
{

  /**
   * The constructor is private, so only the static methods are usable.
   */
  private JSAFE_VerifyPQG() {}

  
  /**
   * Verifies the PQG DSA parameters with the SHA-1 digest algorithm and
   * FIPS 186-2 rules, using the default provider.
   * @param seed The original random seed.
   * @param p The prime number provided by the user to verify.
   * @param pLength Ignored.
   * @param q The prime factor of <I>p</I>-1.
   * @param g The generator of a subgroup of GF(p)
   * @param index Ignored.
   * @param divisionType Passed on as the index used to generate the seed.
   * @return <I>true</I> or <I>false</I> if verification passes or fails.
   * @deprecated
   */
  public static boolean verifyPQGParams(
      byte[] seed,
      byte[] p,
      int pLength,
      byte[] q,
      byte[] g,
      byte[] index,
      int divisionType)
  {
    // A null context selects the default provider in the overload that is called.
    return verifyPQGParams(seed, 
                           p, 
                           pLength, 
                           q, 
                           g, 
                           index, 
                           divisionType,
                           null);
  }

  /**
   * Verifies the PQG DSA parameters with the SHA-1 digest algorithm and
   * FIPS 186-2 rules. If a JSAFE_InvalidParameterException occurs, the
   * method returns <I>false</I>.
   * @param seed The original random seed.
   * @param p The prime number provided by the user to verify.
   * @param pLength Ignored.
   * @param q The prime factor of <I>p</I>-1.
   * @param g The generator of a subgroup of GF(p)
   * @param index Ignored.
   * @param divisionType Passed on as the index used to generate the seed.
   * @param context the FIPS140 context to use, or null for the default
   * provider.
   * @return <I>true</I> or <I>false</I> if verification passes or fails.
   * @deprecated
   */
  public static boolean verifyPQGParams(
      byte[] seed,
      byte[] p,
      int pLength,
      byte[] q,
      byte[] g,
      byte[] index,
      int divisionType,
      FIPS140Context context)
  {
    try
    {
      // Keeps the catch clause below legal for the checked exception.
      if (false)
      {
        throw (JSAFE_InvalidParameterException)null;
      }
      // divisionType is passed on as the seed index, and the digest and rule version are fixed at
      // SHA-1 and FIPS 186-2. random is passed as null, so a CTRDRBG instance is sought
      // downstream.
      return verifyPQGParams(seed,
                             p,
                             q,
                             g,
                             divisionType,
                             JSAFE_VerifyPQG.DIGEST_SHA1,
                             JSAFE_VerifyPQG.VERSION_FIPS186_2,
                             null,
                             context);
    }
    catch(JSAFE_InvalidParameterException jex)
    {
      // A parameter problem is reported as false, so callers cannot tell bad input from a failed
      // verification.
      return false;
    }
  }

  /**
   * Verifies the PQG DSA parameters using the default provider.
   * @param seed The original random seed.
   * @param p The prime number provided by the user to verify.
   * @param q The prime factor of <I>p</I>-1.
   * @param g The generator of a subgroup of GF(p)
   * @param index The index used to generate the seed.
   * @param digest The type of digest algorithm to use:
   *<PRE>
   * {@link #DIGEST_SHA1 DIGEST_SHA1}
   * {@link #DIGEST_SHA224 DIGEST_SHA224}
   * {@link #DIGEST_SHA256 DIGEST_SHA256}
   * {@link #DIGEST_SHA384 DIGEST_SHA384}
   * {@link #DIGEST_SHA512 DIGEST_SHA512}
   *</PRE>
   * @return <I>true</I> or <I>false</I> if verification passes or fails.
   * @deprecated
   */
  public static boolean verifyPQGParams(
      byte[] seed,
      byte[] p,
      byte[] q,
      byte[] g,
      int index,
      String digest)
  {
     // The overload called next picks the rule version from the digest: FIPS 186-2 for SHA-1 and
     // FIPS 186-3 otherwise. It also uses the fallback random and the default provider.
     return verifyPQGParams(seed, 
                            p, 
                            q, 
                            g, 
                            index,
                            digest, 
                            null, null);
  }

  /**
   * Verifies the PQG DSA parameters using the default provider.
   * @param seed The original random seed.
   * @param p The prime number provided by the user to verify.
   * @param q The prime factor of <I>p</I>-1.
   * @param g The generator of a subgroup of GF(p).
   * @param index The index used to generate the seed.
   * @param digest The type of digest algorithm to use.
   * @param version Either
   *<PRE>
   * {@link #VERSION_FIPS186_2 VERSION_FIPS186_2}
   * {@link #VERSION_FIPS186_3 VERSION_FIPS186_3} 
   *</PRE>
   * @return <I>true</I> or <I>false</I> if verification passes or fails.
   * @deprecated
   */
  public static boolean verifyPQGParams(
      byte[] seed,
      byte[] p,
      byte[] q,
      byte[] g,
      int index,
      String digest,
      int version)
  {
     // A null random and a null context select the CTRDRBG fallback and the default provider.
     return verifyPQGParams(seed, 
                            p, 
                            q, 
                            g, 
                            index,
                            digest, 
                            version,
                            null, null);
  }
  
  /**
   * Verifies the PQG DSA parameters.
   * @param seed The original random seed.
   * @param p The prime number provided by the user to verify.
   * @param q The prime factor of <I>p</I>-1.
   * @param g The generator of a subgroup of GF(p).
   * @param index The index used to generate the seed.
   * @param digest The type of digest algorithm to use.
   * @param version Ignored.
   * @param random A random object used in the verification.
   * If this is null, a CTRDRBG random object of the module's device is used.
   * @param context The FIPS140 context used, or null for the default
   * provider.
   * @return <I>true</I> or <I>false</I> if verification passes or fails.
   * @deprecated
   */
  
  public static boolean verifyPQGParams(byte[] seed, 
                                        byte[] p, 
                                        byte[] q,
                                        byte[] g, 
                                        int index, 
                                        String digest,
                                        int version, 
                                        JSAFE_SecureRandom random,
                                        FIPS140Context context)
  {
    // The variable is declared as SecureRandom so that it can hold either the caller's random or
    // the fallback instance.
    SecureRandom jsafeRandom = random;
    
    // The DEFAULT device of the chosen provider is used, and any fallback random is requested on
    // that same device.
    CryptoModule module =
        ModuleFactory.createModule(context == null
                                       ? ModuleRegistry.getDefaultProvider()
                                       : context.getProvider(), 
                                   DeviceType.DEFAULT);
    
    // A fallback random is created only when the caller gives none.
    if (random == null)
    {
      try
      {
        jsafeRandom = JSAFE_SecureRandom.getInstance("CTRDRBG", 
                                                     module.getDeviceType()); //$NON-NLS-1$
      }
      catch(NoSuchAlgorithmException e)
      {
        // If CTRDRBG is unavailable on the device, null is passed on to RandomAdapter.wrapRandom.
        jsafeRandom = null;
      }
    }
    
    AlgParamGenerator apgen = module.newAlgParamGenerator("DSA");
    
    // p, q, g, seed, index and digest are all packed into one DSA parameter set. version is not
    // among them.
    apgen.initVerify(module.getKeyBuilder().newDSAParams(p,
                                                         q,
                                                         g, 
                                                         seed, 
                                                         index, 
                                                         digest),
                     RandomAdapter.wrapRandom(jsafeRandom)
                     );
    // The result comes from the DSA parameter generator in verify mode.
    return apgen.verify();
  }
  
  
  /**
   * Verifies the PQG DSA parameters. FIPS 186-2 rules are used for the
   * SHA-1 digest algorithm, FIPS 186-3 rules otherwise.
   * @param seed The original random seed.
   * @param p The prime number provided by the user to verify.
   * @param q The prime factor of <I>p</I>-1.
   * @param g The generator of a subgroup of GF(p).
   * @param index The index used to generate the seed.
   * @param digest The type of digest algorithm to use.
   * @param random A random object used in the verification.
   * If this is null, a CTRDRBG random object of the module's device is used.
   * @param context The FIPS140 context used, or null for the default
   * provider.
   * @return <I>true</I> or <I>false</I> if verification passes or fails.
   * @deprecated
   */
  public static boolean verifyPQGParams(
      byte[] seed,
      byte[] p,
      byte[] q,
      byte[] g,
      int index,
      String digest,
      JSAFE_SecureRandom random, 
      FIPS140Context context)
  {
    return verifyPQGParams(seed, 
        p, 
        q, 
        g, 
        index,
        digest, 
        ((JSAFE_VerifyPQG.DIGEST_SHA1.equals(digest)) ?
                                        JSAFE_VerifyPQG.VERSION_FIPS186_2 :
                                        JSAFE_VerifyPQG.VERSION_FIPS186_3),
        random, 
        context);
  }
  
  /**
   * Verifies X9.42 DH parameters using the default provider.
   * @param seed The original random seed.
   * @param p The prime number provided by the user to verify.
   * @param q The prime factor of p-1.
   * @param g The generator of a subgroup of GF(p).
   * @param index The index used to generate the seed.
   * @return true or false.
   * @deprecated
   */
  public static boolean verifyX942DHParams(
      byte[] seed,
      byte[] p,
      byte[] q,
      byte[] g,
      int index)
  {
     // A null random and a null context select the HMACDRBG256 fallback and the default provider.
     return verifyX942DHParams(seed, 
                               p, 
                               q, 
                               g, 
                               index, null, null);
  }

  /**
   * Verifies the X9.42 DH parameters as DSA parameters with the SHA-1
   * digest algorithm.
   * @param seed The original random seed.
   * @param p The prime number provided by the user to verify.
   * @param q The prime factor of p-1.
   * @param g The generator of a subgroup of GF(p).
   * @param index The index used to generate the seed.
   * @param random A random object used in the verification.
   * If this is null, an HMACDRBG256 random object of the module's device
   * is used.
   * @param context The FIPS140 context used, or null for the default
   * provider.
   * 
   * @return <I>true</I> or <I>false</I> if verification passes or fails.
   * @deprecated
   */
  public static boolean verifyX942DHParams(
      byte[] seed,
      byte[] p,
      byte[] q,
      byte[] g,
      int index,
      JSAFE_SecureRandom random,
      FIPS140Context context)
  {

    // The variable is declared as SecureRandom so that it can hold either the caller's random or
    // the fallback instance.
    SecureRandom jsafeRandom = random;
    
    // The DEFAULT device of the chosen provider is used, and any fallback random is requested on
    // that same device.
    CryptoModule module =
        ModuleFactory.createModule(context == null
                                       ? ModuleRegistry.getDefaultProvider()
                                       : context.getProvider(), 
                                   DeviceType.DEFAULT);
    
    // A fallback random is created only when the caller gives none. It is HMACDRBG256 here, where
    // the PQG path uses CTRDRBG.
    if (random == null)
    {
      try
      {
        jsafeRandom = 
            JSAFE_SecureRandom.getInstance("HMACDRBG256", 
                                           module.getDeviceType()); //$NON-NLS-1$
      }
      catch(NoSuchAlgorithmException e)
      {
        // If HMACDRBG256 is unavailable on the device, null is passed on to
        // RandomAdapter.wrapRandom.
        jsafeRandom = null;
      }
    }
    
    AlgParamGenerator apgen = 
        module.newAlgParamGenerator("DSA");
    // X9.42 parameters are checked through the DSA generator, and the digest is always SHA-1.
    apgen.initVerify(module.getKeyBuilder().newDSAParams(p,
                                                         q,
                                                         g, 
                                                         seed, 
                                                         index,
                                                         DIGEST_SHA1),
                     RandomAdapter.wrapRandom(jsafeRandom));
    return apgen.verify();
  }

  //-----------------------------------------------------
  //                    Constants
  //-----------------------------------------------------
  /**
   * The version to indicate FIPS 186-2 rules.
   * @deprecated
   */
  @Deprecated
  public static final int VERSION_FIPS186_2 = 2;

  /**
   * The version to indicate FIPS 186-3 rules.
   * @deprecated
   */
  @Deprecated
  public static final int VERSION_FIPS186_3 = 3;

  /**
   * SHA digest algorithm.
   * @deprecated
   */    
  @Deprecated
  public final static String DIGEST_SHA1 = "SHA1";
  
  /**
   * SHA digest algorithm.
   * @deprecated
   */  
  @Deprecated  
  public final static String DIGEST_SHA224 = "SHA224";

  /**
   * SHA digest algorithm.
   * @deprecated
   */  
  @Deprecated  
  public final static String DIGEST_SHA256 = "SHA256";

  /**
   * SHA digest algorithm.
   * @deprecated
   */  
  @Deprecated  
  public final static String DIGEST_SHA384 = "SHA384";

  /**
   * SHA digest algorithm.
   * @deprecated
   */  
  @Deprecated  
  public final static String DIGEST_SHA512 = "SHA512";
}
