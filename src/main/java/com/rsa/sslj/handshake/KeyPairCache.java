package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides a way to cache generated key pairs for a limited number of uses,
 * thus saving generation time.
 */
public class KeyPairCache {
  /** Max number of times to use a cached key pair before discarding. */
  private static final int MAX_USES = 100;
  /** Cache of generated key pairs. */
  private static final ConcurrentMap<Object, CachedKeyPair> pairCache = new ConcurrentHashMap<Object, CachedKeyPair>();
  
  /**
   * Returns a key pair from the cache if one is available.  If one is not
   * available, a new one is generated from the provided parameters and added
   * to the cache.
   * @param cacheKey
   *    the object to use to identify the cache information for the requested key
   *    pair
   * @param algorithm
   *    the algorithm to use when creating a key
   * @param p
   *    the provider to use for generating the key and retrieving copies of the
   *    key pair from the cache
   * @param spec
   *    algorithm parameters to use when generating a new key (may be null)
   * @param random
   *    a random number generator to use when generating a new key (may be null)
   * @return
   *    a KeyPair loaded from the cache, or a new KeyPair generated from the
   *    provided parameters if one isn't available in the cache.
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException
   * @see KeyPairCache#getKeyPair(Object, String, JsafeJCE, AlgorithmParameterSpec, SecureRandom, byte[])
   */
  public static KeyPair getKeyPair(Object cacheKey, String algorithm,
                                   JsafeJCE p, AlgorithmParameterSpec spec,
                                   SecureRandom random)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    return getKeyPair(cacheKey, algorithm, p, spec, random, null);
  }

  /**
   * Returns a key pair from the cache if one is available.  If one is not
   * available, a new one is generated from the provided parameters and added
   * to the cache.
   * @param cacheKey
   *    the object to use to identify the cache information for the requested key
   *    pair
   * @param algorithm
   *    the algorithm to use when creating a key
   * @param p
   *    the provider to use for generating the key and retrieving copies of the
   *    key pair from the cache
   * @param spec
   *    algorithm parameters to use when generating a new key (may be null)
   * @param random
   *    a random number generator to use when generating a new key (may be null)
   * @param seed
   *    a seed to apply to the pseudo-random number generator before generating
   *    a new key (may be null)
   * @return
   *    a KeyPair loaded from the cache, or a new KeyPair generated from the
   *    provided parameters if one isn't available in the cache.
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException
   */
  public static KeyPair getKeyPair(Object cacheKey, String algorithm,
                                   JsafeJCE p, AlgorithmParameterSpec spec,
                                   SecureRandom random, byte[] seed) 
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    // Looking up first lets the common path skip allocating a node. ConcurrentHashMap rejects null
    // keys, so a null cacheKey throws here.
    CachedKeyPair info = pairCache.get(cacheKey);
    // if we don't have anything cached for this key, create a new place for it
    if (info == null) {
      // The first node holds no pair, so takePair on it always returns null and the first caller
      // goes straight to generate.
      info = new CachedKeyPair();
      // check if someone else has already added it so we can use the same thing
      CachedKeyPair existing = pairCache.putIfAbsent(cacheKey, info);
      // If another thread won the putIfAbsent race, use its node so every thread locks the same
      // object in generate.
      if (existing != null) {
        info = existing;
      }
    }
    // The loop ends only by returning a pair or by an exception from generate. Each pass either
    // takes a use from the current node or moves to a newer node.
    while (true) {
      // take a cached pair if one is still usable, otherwise generate a new
      // pair and cache it
      KeyPair keyPair = info.takePair(p);
      if (keyPair != null) {
        return keyPair;
      }
      // generate is synchronized on info and returns an existing next if there is one. Threads
      // holding the same exhausted node therefore share one new pair instead of each generating
      // its own.
      CachedKeyPair newInfo = info.generate(algorithm, p,
                                            spec, random, seed);
      // if replace fails, then someone else has jumped in between - try again
      if (pairCache.replace(cacheKey, info, newInfo)) {
        // we added the new one so we replaced anything possibly there
        // so we may be using an older sync object.  If this is the case,
        // next time through we will see we have something and grab it
        // directly instead of going through generate
        info = newInfo;
      } else {
        // we couldn't guarantee either which syncing object we were using
        // or if we added the new one, so clean up.
        info = pairCache.get(cacheKey);
      }
    }
  }  
  
  // make a copy of a given keypair for the given provider
  static KeyPair copyKeyPair(KeyPair pair, JsafeJCE p) {
    
    try {
      // Both keys are rebuilt from their encoded forms through provider p, using the private key's
      // algorithm name for the factory.
      KeyFactory fact = KeyFactory.getInstance(pair.getPrivate().getAlgorithm(),
                                               p);
      PublicKey pub = fact.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
      PrivateKey priv;
      byte[] keyBytes = pair.getPrivate().getEncoded();
      priv = fact.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
      // Only the PKCS#8 private bytes are cleared; the encoded public key is left as is.
      SensitiveDataClearer.clear(keyBytes);
      return new KeyPair(pub, priv);
    } catch (NoSuchAlgorithmException e) {
      // Checked exceptions are wrapped as unchecked so takePair does not have to declare them.
      throw new SslRuntimeException(e);
    } catch (InvalidKeySpecException e) {
      throw new SslRuntimeException(e);
    }
  }
  
  /**
   * Represents cached key pairs as a linked list.  As each one is used up, if
   * more are needed, a new one is added.  This allows them to be synchronized
   * on, so a thread won't be locked out from being able to get from the cache
   * while another thread generates a key pair to add.
   */
  private static class CachedKeyPair {
    /**
     * Counts every takePair call, including calls after MAX_USES, so it keeps rising. It is
     * drawn under the pair's lock in takePair, so a copy and a clear never overlap.
     */
    private final AtomicInteger useCount = new AtomicInteger(0);
    /**
     * Set only inside the synchronized generate, and at most once per node.
     */
    private CachedKeyPair next;
    private final KeyPair pair;
    
    CachedKeyPair() {
      this(null);
    }
    
    private CachedKeyPair(KeyPair p) {
      pair = p;
    }

    synchronized CachedKeyPair generate(
        String algorithm, final JsafeJCE prov,
        AlgorithmParameterSpec spec, SecureRandom random,
        byte[] seed)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
      // if someone has already created the next one, this call will encounter
      // a valid next and return immediately.
      if (next != null) {
        return next;
      }
      KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm,
                                                                prov);
      // Seeding happens only when both random and seed are given. SecureRandom.setSeed adds to the
      // existing seed rather than replacing it.
      if (random != null && seed != null) {
        // before initializing with the random, apply the provided seed
        random.setSeed(seed);
      }
      generator.initialize(spec, random);
      KeyPair pair = generator.genKeyPair();
      next = new CachedKeyPair(pair);

      return next;
    }
    
    // returns a key pair if we haven't used it too many times - each time
    // this is called for a given pair, the count is incremented.
    KeyPair takePair(JsafeJCE prov) {
      if (pair != null) {
        // Calls 1 to 100 return a copy. Call 101 and every later call on this node take the
        // clearing branch and return null.
        synchronized (pair) {
        if (useCount.incrementAndGet() <= MAX_USES) {
          // return a copy so we don't share key pair references with the sync object
          return copyKeyPair(pair, prov);
        } else {
          // we're done with this pair - clean up the keys
          if (Debug.isVerbose()) {
            Debug.println("Clearing sensitive key pair data from the cache");
          }
          // Clearing happens on whichever thread uses up the pair. Moving the map to a new node is
          // left to getKeyPair.
          SensitiveDataClearer.clear(pair);
        }
        }
      }
      return null;
    }

  }

}
