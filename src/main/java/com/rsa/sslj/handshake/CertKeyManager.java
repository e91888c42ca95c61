/*
 * Indexes private keys and their X.509 chains, read from a KeyStore or from another
 * X509KeyManager, and picks a cipher suite plus key for a handshake. Each constructor passes every
 * usable alias to registerEntry, which builds a KeyEntry and files it once by alias and under one
 * or more algorithm labels. A KeyEntry normalizes DH and EC keys and derives its label, key type,
 * issuer set and host names. select walks the offered suites in order, looks up entries by each
 * suite's label and filters them with isEligible, preferring an entry whose names match a
 * requested server name. The X509KeyManager methods ask the wrapped delegate first, when there is
 * one, and otherwise answer from the two maps, which only the constructors fill.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.provider.X942DHPrivateKeySpec;
import com.rsa.jsafe.provider.X942DHPublicKeySpec;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.CryptoPolicy;
import com.rsa.jsse.engine.util.Debug;

import java.net.Socket;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

public class CertKeyManager implements X509KeyManager {
   /**
    * Result of select that pairs the chosen suite with the chosen entry. For an anonymous suite
    * the entry and server name are null, and the key and chain getters dereference the entry, so
    * callers must call only getSuite and getServerName on such a selection.
    */
   public static final class KeySelection {
      private final CipherSuite2 suite;
      private final CertKeyManager.KeyEntry entry;
      /**
       * Set only when one of the requested server names appears in the entry's alias list;
       * otherwise null.
       */
      private final String serverName;

      public KeySelection(CipherSuite2 suite, CertKeyManager.KeyEntry entry, String serverName) {
         this.suite = suite;
         this.entry = entry;
         this.serverName = serverName;
      }

      public CipherSuite2 getSuite() {
         return this.suite;
      }

      /**
       * Returns the entry's stored array itself, not a clone as getCertificateChain does.
       */
      public X509Certificate[] getCertificateChain2() {
         return this.entry.getCertificateChain3();
      }

      public String getServerName() {
         return this.serverName;
      }

      public String getKeyAlias() {
         return this.entry.getAlias();
      }

      public PrivateKey getPrivateKey2() {
         return this.entry.getPrivateKey3();
      }

      public PublicKey getPublicKey() {
         return this.entry.getPublicKey();
      }

      public SignatureScheme getKeyType() {
         return this.entry.getKeyType();
      }
   }

   /**
    * Holds one alias's key pair and chain plus data derived from them: the issuer set, the label
    * used for indexing, the key type and, for EC keys, the curve and Suite B flags. role is the
    * only field that changes after construction, through setRole.
    */
   public final class KeyEntry {
      private final String alias;
      private final Set<X500Principal> issuers;
      /**
       * Derived from the signature algorithm name on the leaf certificate, which is how the
       * certificate was signed, not from the type of the key it carries.
       */
      private final SignatureScheme keyType;
      private final X509Certificate[] certificateChain;
      private PrivateKey privateKey;
      private PublicKey publicKey;
      private String keyAlgorithm;
      private final List<String> aliases;
      private CertKeyManager.EntryRole role;
      private NamedCurve ecCurve;
      private boolean suiteB128Capable;
      private boolean suiteB192Capable;

      /**
       * certificateChain must have at least one element; both constructors check that the chain is
       * non-empty before calling registerEntry. The steps run in order: label from the public key,
       * DH or EC normalization (which can replace the keys and the label), then host names.
       */
      private KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain, String alias, FipsProvider provider, CertKeyManager.EntryRole role) {
         this.role = role;
         this.privateKey = privateKey;
         this.alias = alias;
         this.certificateChain = certificateChain;
         X509Certificate leaf = certificateChain[0];
         // The public key comes from the leaf certificate, and the private key comes from the
         // caller.
         this.publicKey = leaf.getPublicKey();
         this.issuers = new HashSet();

         for(int i = 0; i < this.certificateChain.length; ++i) {
            this.issuers.add(this.certificateChain[i].getIssuerX500Principal());
         }

         // This is only the starting label. For EC keys normalizeEcKeys replaces it with a label
         // based on key usage.
         this.keyAlgorithm = SignatureAlgorithmName.normalize(this.publicKey.getAlgorithm());
         this.keyType = SignatureScheme.fromAlgorithmName(SignatureAlgorithmName.normalize(leaf.getSigAlgName()));
         // Keys from another provider are converted through the FIPS provider's JCE first, so that
         // the DHPublicKey and DHPrivateKey casts below succeed.
         if (this.keyAlgorithm.startsWith("Diffie")) {
            if (!(this.publicKey instanceof DHPublicKey)) {
               this.publicKey = KeyCertConverter.convertPublicKey(this.publicKey, "DH", provider.jce);
            }

            if (!(this.privateKey instanceof DHPrivateKey)) {
               this.privateKey = KeyCertConverter.convertPrivateKey(this.privateKey, "DH", provider.jce);
            }

            // Rebuild the keys with X9.42 parameters when the group is a known one
            DHPublicKey dhPublicKey = (DHPublicKey)this.publicKey;
            if (!(dhPublicKey.getParams() instanceof X942DHParameterSpec)) {
               DHParameterSpec params = dhPublicKey.getParams();
               // The lookup key is the (p, g) pair. A group that is not in the table keeps its
               // original parameters.
               X942DHParameterSpec x942Params = DhKeyExchange.paramSpecsByPrime.get(new DhKeyExchange.PrimeKey(params.getP(), params.getG()));
               if (x942Params != null) {
                  X942DHPublicKeySpec publicSpec = new X942DHPublicKeySpec(dhPublicKey.getY(), x942Params.getP(), x942Params.getG(), x942Params.getQ());

                  // A failed rebuild is swallowed and leaves the previous key in place. The public
                  // and private keys are rebuilt separately.
                  try {
                     this.publicKey = KeyFactory.getInstance("DiffieHellman", provider.jce).generatePublic(publicSpec);
                  } catch (Exception e) {
                  }

                  DHPrivateKey dhPrivateKey = (DHPrivateKey)this.privateKey;
                  X942DHPrivateKeySpec privateSpec = new X942DHPrivateKeySpec(dhPrivateKey.getX(), x942Params.getP(), x942Params.getG(), x942Params.getQ());

                  try {
                     this.privateKey = KeyFactory.getInstance("DiffieHellman", provider.jce).generatePrivate(privateSpec);
                  } catch (Exception e) {
                  }
               }
            }
         } else if (this.keyAlgorithm.equals("EC")) {
            this.normalizeEcKeys(provider);
         }

         // Computed last, from the leaf certificate only. select matches requested server names
         // against these names.
         this.aliases = this.collectAliases(leaf);
      }

      // DNS names from the subject alternative names, else the subject CN
      private List<String> collectAliases(X509Certificate certificate) {
         List<String> names = new ArrayList<>();

         Collection<List<?>> altNames;
         try {
            altNames = certificate.getSubjectAlternativeNames();
         } catch (CertificateParsingException e) {
            // A parse failure becomes unchecked and propagates out of the KeyEntry constructor and
            // registerEntry, which ends construction of the manager.
            throw new RuntimeException(e);
         }

         if (altNames != null) {
            for (List<?> altName : altNames) {
               // In the list that getSubjectAlternativeNames returns, entry 0 is the GeneralName
               // tag, and tag 2 is dNSName. Other name kinds, such as IP addresses, are ignored.
               if ((Integer)altName.get(0) == 2) {
                  names.add((String)altName.get(1));
               }
            }
         }

         if (names.isEmpty()) {
            String subject = certificate.getSubjectX500Principal().getName();
            Matcher matcher = CertKeyManager.CN_PATTERN.matcher(subject);
            // find() takes the first CN attribute in the subject, so "CN=a" and "CN=a,O=b" both
            // yield alias "a".
            if (matcher.find()) {
               String commonName = matcher.group(1);
               // An empty CN, as in "CN=,O=b", leaves the list empty, so the entry then matches no
               // server name.
               if (!commonName.isEmpty()) {
                  names = new ArrayList<>();
                  names.add(commonName);
               }
            }
         }

         return names;
      }

      /**
       * Converts both keys to EC form, records the curve, and sets the label from the leaf's key
       * usage. No extension gives "EC"; digitalSignature only gives "ECDSA"; keyAgreement only
       * gives "ECDH"; both bits give "EC"; neither bit gives "", which registerEntry does not
       * index by algorithm. A P-256 key whose leaf is signed ECDSA_SHA256 and has digitalSignature
       * set is marked 128-bit Suite B capable.
       */
      private void normalizeEcKeys(FipsProvider provider) {
         this.privateKey = EcKeyUtil.toEcPrivateKey(this.privateKey, provider.jce);
         this.publicKey = EcKeyUtil.toEcPublicKey(this.publicKey, provider.jce);
         this.ecCurve = NamedCurve.fromPublicKey(this.publicKey);
         boolean[] keyUsage = this.certificateChain[0].getKeyUsage();
         if (keyUsage == null) {
            if (Debug.keyManager) {
               Debug.println("ECC Certificate with no KeyUsage extension, allow ECDSA or ECDH: " + this.certificateChain[0].toString());
            }

            // Without a KeyUsage extension both Suite B flags stay false, so such a key is never
            // chosen for a Suite B suite to which the mode applies.
            this.keyAlgorithm = "EC";
         } else {
            this.keyAlgorithm = "";
            // digitalSignature
            if (CertPathTrustManager.isKeyUsageSet(keyUsage, 0)) {
               this.keyAlgorithm = "ECDSA";
               if (this.ecCurve == NamedCurve.P256 && this.keyType == SignatureScheme.ECDSA_SHA256) {
                  this.suiteB128Capable = true;
               } else if (this.ecCurve == NamedCurve.P384 && this.keyType == SignatureScheme.ECDSA_SHA384) {
                  this.suiteB192Capable = true;
               }
            }

            // keyAgreement
            if (CertPathTrustManager.isKeyUsageSet(keyUsage, 4)) {
               // With both bits set, "ECDSA" from the step above widens to "EC", which
               // registerEntry files under both the ECDH and ECDSA labels.
               if (this.keyAlgorithm.equals("ECDSA")) {
                  this.keyAlgorithm = "EC";
               } else {
                  this.keyAlgorithm = "ECDH";
               }
            }

            if (this.keyAlgorithm.length() == 0 && Debug.keyManager) {
               Debug.println("ECC Certificate with unusable KeyUsage extension: " + this.certificateChain[0].toString());
            }
         }

      }

      public Set<X500Principal> getIssuers() {
         return this.issuers;
      }

      /**
       * Called by registerEntry when the same alias is registered a second time.
       */
      public void setRole(CertKeyManager.EntryRole role) {
         this.role = role;
      }

      public String getAlias() {
         return this.alias;
      }

      public CertKeyManager.EntryRole getRole() {
         return this.role;
      }

      public PrivateKey getPrivateKey3() {
         return this.privateKey;
      }

      public PublicKey getPublicKey() {
         return this.publicKey;
      }

      public X509Certificate[] getCertificateChain3() {
         return this.certificateChain;
      }

      public String getKeyAlgorithm() {
         return this.keyAlgorithm;
      }

      public SignatureScheme getKeyType() {
         return this.keyType;
      }

      public List<String> getAliases() {
         return this.aliases;
      }

      public NamedCurve getEcCurve() {
         return this.ecCurve;
      }
   }

   /**
    * One entry per alias. The first registration keeps its key and chain.
    */
   private final Map<String, CertKeyManager.KeyEntry> entriesByAlias;
   /**
    * Maps a label to its entries in registration order. select and findAliases iterate in this
    * order, so earlier registrations win ties. An "EC" entry appears in three lists.
    */
   private final Map<String, List<CertKeyManager.KeyEntry>> entriesByAlgorithm;
   /**
    * The wrapped key manager. It is null when the manager was built from a KeyStore, and then
    * every answer comes from the maps.
    */
   private X509KeyManager delegate;
   /**
    * Every supported scheme. select widens to this list on its second pass.
    */
   private static final List<SignatureScheme> KEY_TYPES = Arrays.asList(SignatureScheme.getSupported());
   private static final Pattern CN_PATTERN = Pattern.compile("CN=([^,;]*)");
   /**
    * Labels for which the delegate constructor asks the wrapped manager for server and client
    * aliases.
    */
   private static final String[] KEY_ALGORITHMS = new String[]{"RSA", "DSA", "ECDSA", "DiffieHellman", "ECDH"};
   private static final String[] EMPTY_ARRAY = new String[0];
   private static final String DEFAULT_ALIAS = "default";

   /**
    * Takes only key entries whose key is a PrivateKey and whose chain starts with an
    * X509Certificate. Every entry gets role UNKNOWN, so it is offered for both client and server.
    * A null KeyStore gives an empty manager. KeyStore exceptions from getKey propagate, for
    * example on a wrong password.
    */
   public CertKeyManager(KeyStore keyStore, char[] password, FipsProvider provider) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      this.entriesByAlias = new HashMap();
      this.entriesByAlgorithm = new HashMap();
      if (keyStore != null) {
         Enumeration<String> aliases = keyStore.aliases();

         while(aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
               Key key = keyStore.getKey(alias, password);
               if (key instanceof PrivateKey) {
                  Certificate[] chain = keyStore.getCertificateChain(alias);
                  if (chain != null && chain.length != 0 && chain[0] instanceof X509Certificate) {
                     X509Certificate[] x509Chain;
                     // The cast is valid only when the array's runtime type is X509Certificate[].
                     // Otherwise the elements are copied into an array of that type, which the
                     // cast in registerEntry needs.
                     if (chain instanceof X509Certificate[]) {
                        x509Chain = (X509Certificate[])chain;
                     } else {
                        x509Chain = new X509Certificate[chain.length];
                        System.arraycopy(chain, 0, x509Chain, 0, chain.length);
                     }

                     this.registerEntry(alias, (PrivateKey)key, x509Chain, provider, CertKeyManager.EntryRole.UNKNOWN);
                  }
               }
            }
         }

      }
   }

   /**
    * Asks the delegate, with no issuer filter, for its server aliases and then its client aliases
    * under each of the five labels. registerEntry sets role UNKNOWN for any alias reported more
    * than once, even when both reports are for the same role. For example, a server alias that the
    * delegate lists under both "ECDSA" and "ECDH" becomes UNKNOWN.
    */
   public CertKeyManager(X509KeyManager keyManager, FipsProvider provider) {
      this.entriesByAlias = new HashMap();
      this.entriesByAlgorithm = new HashMap();
      this.delegate = keyManager;

      for(int i = 0; i < KEY_ALGORITHMS.length; ++i) {
         String[] aliases = keyManager.getServerAliases(KEY_ALGORITHMS[i], (Principal[])null);
         if (aliases != null) {
            for(int j = 0; j < aliases.length; ++j) {
               String alias = aliases[j];
               X509Certificate[] chain = keyManager.getCertificateChain(alias);
               PrivateKey privateKey = keyManager.getPrivateKey(alias);
               if (chain != null && chain.length > 0 && privateKey != null) {
                  this.registerEntry(alias, privateKey, chain, provider, CertKeyManager.EntryRole.SERVER);
               }
            }
         }

         aliases = keyManager.getClientAliases(KEY_ALGORITHMS[i], (Principal[])null);
         if (aliases != null) {
            for(int j = 0; j < aliases.length; ++j) {
               String alias = aliases[j];
               X509Certificate[] chain = keyManager.getCertificateChain(alias);
               PrivateKey privateKey = keyManager.getPrivateKey(alias);
               if (chain != null && chain.length > 0 && privateKey != null) {
                  this.registerEntry(alias, privateKey, chain, provider, CertKeyManager.EntryRole.CLIENT);
               }
            }
         }
      }

      // When the delegate reports no aliases at all, it tries the empty alias and, if that yields
      // a key and chain, registers them under "default".
      if (this.entriesByAlias.isEmpty()) {
         X509Certificate[] chain = keyManager.getCertificateChain("");
         PrivateKey privateKey = keyManager.getPrivateKey("");
         if (chain != null && chain.length > 0 && privateKey != null) {
            this.registerEntry("default", privateKey, chain, provider, CertKeyManager.EntryRole.UNKNOWN);
         }
      }

   }

   /**
    * Scans the candidates in the caller's order, not the alias order, and returns the first one
    * that equals an alias exactly (case-sensitive). Returns null when none matches.
    */
   private String firstContained(String[] candidates, List<String> names) {
      int count = candidates.length;

      for(int i = 0; i < count; ++i) {
         String candidate = candidates[i];
         if (names.contains(candidate)) {
            return candidate;
         }
      }

      return null;
   }

   /**
    * SHA-1 based RSA, DSA and ECDSA types. RSA_MD5 is added only before TLS 1.2 and only when the
    * security property enables it.
    */
   private List<SignatureScheme> defaultKeyTypes(boolean tls12) {
      ArrayList keyTypes = new ArrayList();
      keyTypes.addAll(Arrays.asList(SignatureScheme.RSA_SHA1, SignatureScheme.DSA_SHA1, SignatureScheme.ECDSA_SHA1));
      if (!tls12 && SslSecurityProperties.isRsaMd5SignatureEnabled()) {
         keyTypes.add(SignatureScheme.RSA_MD5);
      }

      return keyTypes;
   }

   private void addEntryByAlgorithm(String algorithm, CertKeyManager.KeyEntry entry) {
      List<CertKeyManager.KeyEntry> entries = this.entriesByAlgorithm.get(algorithm);
      if (entries == null) {
         entries = new ArrayList<>();
         this.entriesByAlgorithm.put(algorithm, entries);
      }

      entries.add(entry);
   }

   /**
    * Skips EC keys on runtimes that are neither Java 1.5+ nor Android. A skipped alias is not
    * indexed at all.
    */
   private void registerEntry(String alias, PrivateKey privateKey, Certificate[] certificates, FipsProvider provider, CertKeyManager.EntryRole role) {
      if (!CryptoPolicy.isJava15Plus() && !CryptoPolicy.isAndroid() && privateKey.getAlgorithm().startsWith("EC")) {
         return;
      }

      CertKeyManager.KeyEntry entry = this.entriesByAlias.get(alias);
      // The new key and chain are ignored for a repeated alias. Only the role of the first entry
      // changes.
      if (entry != null) {
         // Registered as both server and client
         entry.setRole(CertKeyManager.EntryRole.UNKNOWN);
      } else {
         entry = new KeyEntry(privateKey, (X509Certificate[])certificates, alias, provider, role);
         this.entriesByAlias.put(alias, entry);
         String keyAlgorithm = entry.getKeyAlgorithm();
         // "EC" keys serve both uses, so they are filed under "ECDH", under "ECDH_" plus the key
         // type's hash name, and under "ECDSA".
         if (keyAlgorithm.equals("EC")) {
            this.addEntryByAlgorithm("ECDH", entry);
            this.addEntryByAlgorithm("ECDH_" + entry.getKeyType().getHashName(), entry);
            this.addEntryByAlgorithm("ECDSA", entry);
         } else {
            // An empty label, from an EC leaf with neither usage bit set, is never indexed by
            // algorithm, though the alias lookups still find the entry.
            if (keyAlgorithm.length() > 0) {
               this.addEntryByAlgorithm(keyAlgorithm, entry);
            }

            // DH and ECDH entries are also filed under the label joined with the hash name of the
            // certifying signature, so a lookup can also ask by that combined label.
            if (keyAlgorithm.startsWith("Diffie") || keyAlgorithm.equals("ECDH")) {
               String qualified = keyAlgorithm + "_" + entry.getKeyType().getHashName();
               this.addEntryByAlgorithm(qualified, entry);
            }
         }

         if (Debug.isKeyManager()) {
            Debug.println("*** Found key for alias: " + alias);
            Debug.println(certificates);
         }
      }

   }

   /**
    * Checks run in order: the entry's key type must be allowed; the issuers must be null or match
    * one of the entry's issuers; non-EC labels then pass. For labels starting with "EC", the curve
    * must be in curves when curves is non-null, and where Suite B mode applies to the suite,
    * 128-bit suites need suiteB128Capable and 192-bit suites need suiteB192Capable. A non-null
    * empty issuers array matches nothing here.
    */
   private boolean isEligible(CipherSuite2 suite, CertKeyManager.KeyEntry entry, List<SignatureScheme> keyTypes, String algorithm, List<NamedCurve> curves, SuiteBMode suiteBMode, Principal[] issuers) {
      if(!keyTypes.contains(entry.getKeyType())) {
         return false;
      }

      if(issuers == null || matchesIssuer(entry.getIssuers(), issuers)) {
         if(!algorithm.startsWith("EC")) {
            return true;
         }

         NamedCurve curve = entry.getEcCurve();
         return curves != null && !curves.contains(curve)?false:(!SuiteBModes.appliesTo(suiteBMode, suite)?true:(suite.isSuiteB128() && !entry.suiteB128Capable?false:!suite.isSuiteB192() || entry.suiteB192Capable));
      }
      return false;
   }

   /**
    * Compares with X500Principal equality, so callers convert other Principal types first, as
    * select does.
    */
   private boolean matchesIssuer(Set<X500Principal> entryIssuers, Principal[] issuers) {
      for(int i = 0; i < issuers.length; ++i) {
         if(entryIssuers.contains(issuers[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns null, never an empty array, when keyType is null or nothing qualifies. A null or
    * empty issuer list means no issuer filter. Entries of the other role are skipped. With A as
    * SERVER and B as UNKNOWN under "RSA", a server query gives [A] and a client query gives [B].
    */
   private String[] findAliases(String keyType, Principal[] issuers, CertKeyManager.EntryRole role) {
      if(keyType == null) {
         return null;
      }

      if(issuers == null) {
         issuers = new X500Principal[0];
      }

      if(!(issuers instanceof X500Principal[])) {
         issuers = this.toX500Principals(issuers);
      }

      // Aliases registered for the requested role win over those of unknown role
      List<String> matching = new ArrayList<>();
      List<String> fallback = new ArrayList<>();
      List<CertKeyManager.KeyEntry> entries = this.entriesByAlgorithm.get(keyType);
      if(entries != null) {
         for(CertKeyManager.KeyEntry entry : entries) {
            CertKeyManager.EntryRole entryRole = entry.getRole();
            if(entryRole != role && entryRole != CertKeyManager.EntryRole.UNKNOWN) {
               continue;
            }

            boolean issuerMatches = true;
            if(issuers.length > 0) {
               Set<X500Principal> entryIssuers = entry.getIssuers();
               issuerMatches = false;

               for(int i = 0; i < issuers.length; ++i) {
                  if(entryIssuers.contains(issuers[i])) {
                     issuerMatches = true;
                     break;
                  }
               }
            }

            if(issuerMatches) {
               String alias = entry.getAlias();
               if(entryRole == role) {
                  matching.add(alias);
               } else {
                  fallback.add(alias);
               }
            }
         }
      }

      if(!matching.isEmpty()) {
         return matching.toArray(EMPTY_ARRAY);
      }

      if(fallback.isEmpty()) {
         return null;
      }

      return fallback.toArray(EMPTY_ARRAY);
   }

   /**
    * Rebuilds non-X500 principals from getName(). The X500Principal constructor throws
    * IllegalArgumentException when that name does not parse as a distinguished name.
    */
   private X500Principal[] toX500Principals(Principal[] principals) {
      ArrayList<X500Principal> result = new ArrayList<>(principals.length);

      for(int i = 0; i < principals.length; ++i) {
         Principal principal = principals[i];
         if(principal instanceof X500Principal) {
            result.add((X500Principal)principal);
         } else {
            result.add(new X500Principal(principal.getName()));
         }
      }

      return result.toArray(new X500Principal[result.size()]);
   }

   /**
    * Makes up to two passes over the suites in the order given, and over each suite's entries in
    * registration order. Without server names, the first eligible entry returns at once. With
    * server names, only an entry whose names contain one of them returns at once. Otherwise the
    * first eligible entry is kept as a fallback and returned after both passes, which may be null.
    * An anonymous suite that is not excluded returns with no key as soon as it is reached.
    */
   public CertKeyManager.KeySelection select(List<CipherSuite2> suites, List signatureSchemes, List<NamedCurve> curves, String[] serverNames, ProtocolVersion version, boolean excludeAnonymous, SuiteBMode suiteBMode, Principal[] issuers) {
      if(this.entriesByAlgorithm == null) {
         return null;
      }

      boolean tls12 = version.getCode() >= ProtocolVersion.TLS_V1_2.getCode();
      boolean matchNames = serverNames != null && serverNames.length > 0;
      // Under TLS 1.2 the peer's signature schemes are used, or the SHA-1 defaults when the peer
      // sent none. Earlier versions always start from the SHA-1 defaults.
      List keyTypes = tls12?(signatureSchemes == null?this.defaultKeyTypes(true):signatureSchemes):this.defaultKeyTypes(false);
      if(issuers != null && !(issuers instanceof X500Principal[])) {
         issuers = this.toX500Principals(issuers);
      }

      // The second pass accepts every supported key type
      boolean secondPass = false;
      CertKeyManager.KeySelection fallback = null;

      while(true) {
         for(CipherSuite2 suite : suites) {
            CipherSuite3 keyExchange = suite.getKeyExchange();
            CipherSuite3.KeyExchange type = keyExchange.getKeyExchange();
            // Suites with ECDH key exchange are skipped when no curves were negotiated. curves
            // must be non-null for this check.
            if(type == CipherSuite3.KeyExchange.ECDH && curves.isEmpty()) {
               continue;
            }

            if(suite.isAnonymous()) {
               if(excludeAnonymous) {
                  continue;
               }

               return new CertKeyManager.KeySelection(suite, null, null);
            }

            // After keyTypes widens to every supported type, TLS 1.2-only suites are skipped, so
            // they are only ever matched against the peer's list from the first pass.
            if(tls12 && secondPass && suite.isTls12Only()) {
               continue;
            }

            // Under TLS 1.2, a suite that earlier versions can also use gets the SHA-1 defaults on
            // pass one and every type on pass two. For example, with the peer offering only
            // RSA_SHA256, an RSA key signed with that scheme is accepted only on pass two. Other
            // cases use keyTypes.
            List allowedKeyTypes = tls12 && !suite.isTls12Only()?(secondPass?KEY_TYPES:this.defaultKeyTypes(false)):keyTypes;
            List<String> algorithms;
            if(tls12) {
               // The single label is the suite's authentication algorithm when it has one.
               // Otherwise it is the key-exchange type under TLS 1.2, or the key exchange's own
               // string form before it.
               algorithms = suite.hasAuthenticationAlgorithm()?Arrays.asList(new String[]{suite.getAuthentication()}):Arrays.asList(new String[]{type.toString()});
            } else {
               algorithms = suite.hasAuthenticationAlgorithm()?Arrays.asList(new String[]{suite.getAuthentication()}):Arrays.asList(new String[]{keyExchange.toString()});
            }

            for(String algorithm : algorithms) {
               List<CertKeyManager.KeyEntry> entries = this.entriesByAlgorithm.get(algorithm);
               if(entries != null && !entries.isEmpty()) {
                  for(CertKeyManager.KeyEntry entry : entries) {
                     if(this.isEligible(suite, entry, allowedKeyTypes, algorithm, curves, suiteBMode, issuers)) {
                        if(!matchNames) {
                           return new CertKeyManager.KeySelection(suite, entry, null);
                        }

                        String serverName = this.firstContained(serverNames, entry.getAliases());
                        if(serverName != null) {
                           return new CertKeyManager.KeySelection(suite, entry, serverName);
                        }

                        if(fallback == null) {
                           fallback = new CertKeyManager.KeySelection(suite, entry, null);
                        }
                     }
                  }
               }
            }
         }

         // Widening here is what lets pre-TLS 1.2 handshakes accept every supported key type on
         // the second pass.
         keyTypes = KEY_TYPES;
         if(secondPass) {
            return fallback;
         }

         secondPass = true;
      }
   }

   /**
    * Returns the stored key, which for DH and EC entries may be the converted form rather than the
    * leaf certificate's own key object.
    */
   public PublicKey getPublicKey(String alias) {
      if(alias == null) {
         return null;
      } else {
         CertKeyManager.KeyEntry entry = this.entriesByAlias.get(alias);
         return entry == null?null:entry.getPublicKey();
      }
   }

   /**
    * A non-empty alias from the delegate wins, and an empty string counts as no answer. Otherwise
    * the key types are tried in the caller's order, returning the first alias of the first type
    * that has one.
    */
   @Override
   public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      if (this.delegate != null) {
         String alias = this.delegate.chooseClientAlias(keyTypes, issuers, socket);
         if (alias != null && alias.length() > 0) {
            return alias;
         }
      }

      if (keyTypes == null) {
         return null;
      } else {
         for(int i = 0; i < keyTypes.length; ++i) {
            String[] aliases = this.getClientAliases(keyTypes[i], issuers);
            if (aliases != null && aliases.length > 0) {
               return aliases[0];
            }
         }

         return null;
      }
   }

   /**
    * findAliases returns either null or a non-empty array, so taking element 0 needs only the null
    * check.
    */
   @Override
   public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      if(this.delegate != null) {
         String alias = this.delegate.chooseServerAlias(keyType, issuers, socket);
         if(alias != null && alias.length() > 0) {
            return alias;
         }
      }

      if(keyType == null) {
         return null;
      } else {
         String[] aliases = this.getServerAliases(keyType, issuers);
         return aliases == null?null:aliases[0];
      }
   }

   /**
    * Returns a clone so that callers cannot reorder or replace elements of the stored chain. The
    * certificate objects themselves are shared.
    */
   @Override
   public X509Certificate[] getCertificateChain(String alias) {
      if(alias == null) {
         return null;
      } else {
         CertKeyManager.KeyEntry entry = this.entriesByAlias.get(alias);
         return entry == null?null:entry.certificateChain.clone();
      }
   }

   /**
    * The delegate's non-empty result wins. Otherwise CLIENT and UNKNOWN entries are searched, with
    * CLIENT preferred.
    */
   @Override
   public String[] getClientAliases(String keyType, Principal[] issuers) {
      if (this.delegate != null) {
         String[] aliases = this.delegate.getClientAliases(keyType, issuers);
         if (aliases != null && aliases.length > 0) {
            return aliases;
         }
      }

      return this.findAliases(keyType, issuers, CertKeyManager.EntryRole.CLIENT);
   }

   /**
    * Comes from the index, not from the delegate, so DH and EC keys are in their converted form.
    */
   @Override
   public PrivateKey getPrivateKey(String alias) {
      if(alias == null) {
         return null;
      } else {
         CertKeyManager.KeyEntry entry = this.entriesByAlias.get(alias);
         return entry == null?null:entry.getPrivateKey3();
      }
   }

   /**
    * The delegate's non-empty result wins. Otherwise SERVER and UNKNOWN entries are searched, with
    * SERVER preferred.
    */
   @Override
   public String[] getServerAliases(String keyType, Principal[] issuers) {
      if (this.delegate != null) {
         String[] aliases = this.delegate.getServerAliases(keyType, issuers);
         if (aliases != null && aliases.length > 0) {
            return aliases;
         }
      }

      return this.findAliases(keyType, issuers, CertKeyManager.EntryRole.SERVER);
   }

   /**
    * UNKNOWN entries serve both roles in findAliases. This role is given to KeyStore entries, the
    * "default" entry and any alias registered more than once.
    */
   private enum EntryRole {
      SERVER,
      CLIENT,
      UNKNOWN
   }
}
