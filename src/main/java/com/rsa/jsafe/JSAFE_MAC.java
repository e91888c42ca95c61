package com.rsa.jsafe;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.MAC;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.cryptoj.cipher.ArgumentChecker;
import com.rsa.cryptoj.cipher.CipherProvider;
import com.rsa.cryptoj.cipher.DeviceException;
import com.rsa.cryptoj.cipher.DeviceType;
import com.rsa.cryptoj.cipher.FipsPolicy;
import com.rsa.cryptoj.cipher.MacParameters;
import com.rsa.cryptoj.cipher.ModuleFactory;
import com.rsa.cryptoj.cipher.ModuleRegistry;
import com.rsa.cryptoj.cipher.SecretKeyBuilder;
import com.rsa.jsafe.provider.SensitiveData;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * JSAFE_MAC is used to compute and verify Message Authentication Code or MAC
 * values. A MAC is computed with an algorithm and a secret key.
 *<P>
 * One must first initialize the object with a
 * {@link JSAFE_SecretKey Key} before updating it with the necessary data.
 * Then one of the final methods, {@link #verifyFinal verifyFinal} or
 * {@link #macFinal macFinal}, must be called. Afterwards, the object can be
 * reinitialized for the next MAC generation or verification.
 *
 * @deprecated
 */
@Deprecated
public final class JSAFE_MAC extends JSAFE_Object
{

  private static final long serialVersionUID = -2309372918714327602L;
  /**
   * The module is final and is not deep-copied by clone, so a clone shares it with the original.
   */
  private final CryptoModule module;
  /**
   * params and mac are not final because clone replaces them with copies.
   */
  private MacParameters params;
  private MAC mac;

  /**
   * States: READY after macFinal, MAC_ACTIVE after macInit, macReInit or macUpdate, VERIFY_READY
   * after verifyFinal, VERIFY_ACTIVE after verifyInit or verifyReInit. Each final method checks
   * for its ACTIVE state, and each reinit accepts the matching READY or ACTIVE state.
   */
  private static final int STATE_READY = 1;
  private static final int STATE_MAC_ACTIVE = 2;
  private static final int STATE_VERIFY_READY = 3;
  private static final int STATE_VERIFY_ACTIVE = 4;

  /**
   * This starts at 0, which matches no state constant, so a new object accepts only macInit or
   * verifyInit. clone copies the current state into the copy.
   */
  private int state;

  private static final String MESSAGE_NOT_INITIALIZED_MAC =
      "Object not Initialized for MAC"; //$NON-NLS-1$
  private static final String MESSAGE_NOT_INITIALIZED_VERIFY =
      "Object not Initialized for verify"; //$NON-NLS-1$
  private static final String MESSAGE_INVALID_KEY = "Invalid key."; //$NON-NLS-1$


  /**
   * Constructor.
   * @param module The module passed to the MAC.
   * @param mac The underlying MAC.
   * @param params The MAC Parameters for the MAC.
   */
  private JSAFE_MAC(CryptoModule module,
                    MAC mac,
                    MacParameters params)
  {
    this.module = module;
    this.params = params;
    this.mac = mac;
  }

  /**
   * Creates a MAC object for the given algorithm name, using the module of
   * the given session.
   * @param transformation The algorithm name.
   * @param session The JSAFE_Session object to use.
   * @return Returns a JSAFE_MAC object for the given algorithm.
   * @throws JSAFE_InvalidParameterException <I>transformation</I> is
   * invalid.
   * @throws JSAFE_UnimplementedException <I>transformation</I> or
   * <I>session</I> is null, or the algorithm is not supported.
   */
  @SuppressWarnings("boxing")
  private static JSAFE_MAC createFromSession(String transformation,
                                             JSAFE_Session session)
  throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
  {
    // transformation is checked before session, so if both are null the no-transformation message
    // is reported.
    if (transformation == null)
    {
      throw new JSAFE_UnimplementedException(MESSAGE_NO_TRANSFORMATION);
    }
    try
    {
      if (session == null)
      {
        throw new JSAFE_UnimplementedException(
            MESSAGE_UNSUPPORTED_DEVICES + transformation);
      }
      // Both the parameters and the MAC engine come from the session's module. If either lookup
      // fails, the caller gets the same unsupported-devices message.
      CryptoModule module = session.getModule();
      MacParameters params = MacParameters.create(module, 
                                                  transformation);
      return new JSAFE_MAC( module,
                            module.newMAC(params.getAlgorithmId()),
                            params);
    }
    catch(NoSuchAlgorithmException e)
    {
      throw new JSAFE_UnimplementedException(
          MESSAGE_UNSUPPORTED_DEVICES + transformation);
    }
    catch(DeviceException devEx)
    {
      throw new JSAFE_UnimplementedException(
          MESSAGE_UNSUPPORTED_DEVICES + transformation);
    }
  }

  /**
   * Creates a MAC object. The comma-separated <I>devices</I> string
   * specifies the search space and the order in which the devices are
   * tried. If <I>devices</I> is null, an exception is thrown.
   * @param transformation The algorithm name.
   * @param devices A comma-separated list of device names to search.
   * @param provider The provider used to create the modules.
   * @return Returns a JSAFE_MAC object for the given algorithm.
   * @throws JSAFE_InvalidParameterException <I>transformation</I> is invalid.
   * @throws JSAFE_UnimplementedException The algorithm is not implemented
   * in the named devices.
   */
  @SuppressWarnings("boxing")
  private static JSAFE_MAC createFromDevices(String transformation,
                                             String devices,
                                             CipherProvider provider)
  throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
  {
    // A null devices string throws here, before any device is tried.
    DeviceType[] deviceTypes = getDeviceTypes(devices);
    for (DeviceType deviceType : deviceTypes)
    {
      // Devices are tried in list order. A NONE entry stops the search at once, so entries after
      // it are never tried.
      if (deviceType.equals(DeviceType.NONE))
      {
        throw new JSAFE_UnimplementedException(
            MESSAGE_UNSUPPORTED_DEVICES + transformation);
      }
      else
      {
        try
        {
          CryptoModule module =
              ModuleFactory.createModule(provider,
                                         deviceType);
          MacParameters params = MacParameters.create(module,
                                                      transformation);
          return new JSAFE_MAC( module,
                                module.newMAC(params.getAlgorithmId()),
                                params);
        }
        catch(NoSuchAlgorithmException esa)
        {
          // This device lacks the algorithm or failed, so the loop moves on to the next device in
          // the list.
          continue;
        }
        catch(DeviceException e)
        {
          continue;
        }
      }
    }

    // The list was exhausted without success, or it held no devices.
    throw new JSAFE_UnimplementedException(
        MESSAGE_UNSUPPORTED_DEVICES + transformation);
  }

  /**
   * Creates a MAC object from encoded MAC parameters. The comma-separated
   * <I>devices</I> string specifies the search space and the order in which
   * the devices are tried.
   * @param data A buffer containing BER data.
   * @param dataOffset Offset into <I>data</I>.
   * @param devices A comma-separated list of device names to search.
   * @param provider The provider used to create the modules.
   * @return Returns the new JSAFE_MAC object.
   * @throws JSAFE_UnimplementedException The described MAC algorithm does
   * not have an implementation.
   */
  @SuppressWarnings("boxing")
  private static JSAFE_MAC createFromParams(byte[] data, 
                                            int dataOffset, 
                                            String devices,
                                            CipherProvider provider)
    throws JSAFE_UnimplementedException
  {
    // Devices are tried in list order. The first one whose module can build the MAC wins.
    DeviceType[] deviceTypes = getDeviceTypes(devices);
    for (DeviceType deviceType : deviceTypes)
    {
      try
      {
        CryptoModule module =
            ModuleFactory.createModule(provider,
                                       deviceType);
        // The parameters are decoded from data without reference to the module, so the same bytes
        // are parsed again for each device tried.
        MacParameters params = MacParameters.create(data,
                                                    dataOffset);
        return new JSAFE_MAC( module,
                              module.newMAC(params.getAlgorithmId()),
                              params);
      }
      catch(NoSuchAlgorithmException esa)
      {
        continue;
      }
      catch(DeviceException e)
      {
        continue;
      }
    }

    // There is no transformation name to append here, because the algorithm comes from the encoded
    // data.
    throw new JSAFE_UnimplementedException(
        "Algorithm not supported on any devices.");
  }

  /**
   * Creates a JSAFE_MAC object. The <I>transformation</I> name specifies
   * which MAC algorithm to use. If <I>transformation</I> is null, an
   * exception is thrown.
   * @param transformation A MAC algorithm name.
   * @param session A JSAFE_Session object.
   * @return Returns the new JSAFE_MAC object.
   * @throws JSAFE_InvalidParameterException if <I>transformation</I> is
   * invalid.
   * @throws JSAFE_UnimplementedException if the given session does not
   * contain an implementation of the algorithm, or if
   * <I>transformation</I> is invalid.
   * @deprecated
   */
  @Deprecated
  public static JSAFE_MAC getInstance(
      final String transformation,
      JSAFE_Session session)
          throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
          {
	return createFromSession(transformation, session);
          }

  /**
   * Constructs a new JSAFE_MAC object that matches the specified
   * <I>transformation</I>. The <I>devices</I> string specifies the
   * search space and the order in which the devices are tried, using the
   * default provider.
   *
   * @param transformation A MAC algorithm name that indicates the type of
   * MAC algorithm to use.
   * @param devices A comma-separated list of device names to search.
   *
   * @return An JSAFE_MAC object for the given algorithm and device.
   *
   * @throws JSAFE_InvalidParameterException If <I>transformation</I>
   * contains an invalid parameter.
   * @throws JSAFE_UnimplementedException If there is no implementation of
   * the algorithm for the named devices.
   * @deprecated
   */
  @Deprecated
  public static JSAFE_MAC getInstance(
      final String transformation,
      final String devices)
          throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
          {
	return createFromDevices(transformation, 
	                         devices, 
	                         ModuleRegistry.getDefaultProvider());
          }

  /**
   * Constructs a new JSAFE_MAC object that matches the specified
   * <I>transformation</I>. The <I>devices</I> string specifies the
   * search space and the order in which the devices are tried.
   * The FIPS140Context is used to specify which FIPS140-2 configuration
   * will be used. 
   *
   * @param transformation A MAC algorithm name that indicates the type of
   * MAC algorithm to use.
   * @param devices A comma-separated list of device names to search.
   * @param context The FIPS140 context used.
   *
   * @return An JSAFE_MAC object for the given algorithm and device.
   *
   * @throws JSAFE_InvalidParameterException If <I>transformation</I>
   * contains an invalid parameter.
   * @throws JSAFE_UnimplementedException If there is no implementation of
   * the algorithm for the named devices.
   * @deprecated
   */
  @Deprecated
  public static JSAFE_MAC getInstance(
      final String transformation,
      final String devices,
      final FIPS140Context context)
          throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
          {
    // context is dereferenced without a null check. The two-argument overload is the one that uses
    // the default provider.
    return createFromDevices(transformation, devices, context.getProvider());
          }

  /**
   * Instantiates a JSAFE_MAC object for a MAC algorithm described by the
   * BER data in <I>data</I>. The <I>devices</I> string specifies the
   * search space and the order in which the devices are tried, using the
   * default provider.
   *
   * @param data A buffer containing BER-encoded MAC algorithm parameters
   * to instantiate.
   * @param dataOffset The index of the first byte of the MAC data in the
   * buffer referenced by <I>data</I>.
   * @param devices A comma-separated list of device names to search.
   *
   * @return A JSAFE_MAC object for the given algorithms and devices,
   * configured according to the <I>data</I>.
   *
   * @throws JSAFE_UnimplementedException The specified MAC algorithm is
   * not supported in the named devices.
   * @deprecated
   */
  @Deprecated
  public static JSAFE_MAC getInstance(
      byte[] data, 
      int dataOffset, 
      String devices)
          throws JSAFE_UnimplementedException
          {
	return createFromParams(data, 
	                        dataOffset, 
	                        devices, 
	                        ModuleRegistry.getDefaultProvider());
          }

  /**
   * Instantiates a JSAFE_MAC object for a MAC algorithm described by the
   * BER data in <I>data</I>. The <I>devices</I> string specifies the
   * search space and the order in which the devices are tried. The
   * FIPS140Context is used to specify which FIPS140-2 configuration
   * will be used.
   *
   * @param data A buffer containing BER-encoded MAC algorithm parameters
   * to instantiate.
   * @param dataOffset The index of the first byte of the MAC data in the
   * buffer referenced by <I>data</I>.
   * @param devices A comma-separated list of device names to search.
   * @param context The FIPS140 Context used.
   *
   * @return A JSAFE_MAC object for the given algorithms and devices,
   * configured according to the <I>data</I>.
   *
   * @throws JSAFE_UnimplementedException The specified MAC algorithm is
   * not supported in the named devices.
   * @deprecated
   */
  @Deprecated
  public static JSAFE_MAC getInstance(
      byte[] data, 
      int dataOffset, 
      String devices, 
      FIPS140Context context)
          throws JSAFE_UnimplementedException
          {
	// context is dereferenced without a null check. The three-argument overload is the one that
	// uses the default provider.
	return createFromParams(data, 
	                        dataOffset, 
	                        devices, 
	                        context.getProvider());
          }

  /**
   * Returns the offset in <I>data</I> following the BER-encoded algorithm
   * description that starts at <I>dataOffset</I>.
   * @param data A source buffer.
   * @param dataOffset An index into <I>data</I>.
   * @return An offset past the MAC algorithm description.
   * @throws JSAFE_UnimplementedException <I>data</I> cannot be read at the
   * given index.
   * @deprecated
   */
  @Deprecated
  public static int getNextBEROffset(byte[] data, int dataOffset)
      throws JSAFE_UnimplementedException
  {
    try
    {
      return AlgorithmID.findNextOffset(data, dataOffset, -1);
    }
    catch(ASN_Exception esn1)
    {
      // Decoding errors are rethrown as JSAFE_UnimplementedException, with the ASN error's text
      // appended to the message.
      throw new JSAFE_UnimplementedException(
          "Could not read BER data.(" + esn1 + ")");
    }
  }

  /**
   * Only the underlying MAC is handed to the cleaner. params, including any salt, and module are
   * kept.
   */
  @Deprecated
  @Override
  public void clearSensitiveData()
  {
    SensitiveData.Cleaner.clear(this.mac);
  }

  /**
   * Create and return a copy of this MAC object.
   * @return a copy of this MAC object.
   * @deprecated
   */
  @Override
  @Deprecated
  public Object clone()
      throws CloneNotSupportedException
  {
    // super.clone copies state and the module reference. mac and params are cloned next so that
    // updating or salting the copy leaves this object unchanged.
    JSAFE_MAC other = (JSAFE_MAC)super.clone();
    other.mac = (MAC)this.mac.clone();
    other.params = (MacParameters)this.params.clone();
    return other;
  }

  /**
   * Generates an 8-byte salt value from <I>random</I> and sets it as the
   * salt of this MAC. If the <I>random</I> object is null, an exception
   * is thrown.
   * @param random a source of random data.
   * @throws JSAFE_InvalidUseException <I>random</I> is null.
   * @deprecated
   */
  @Deprecated
  public void generateSalt(SecureRandom random)
    throws JSAFE_InvalidUseException
  {
    if (random == null)
    {
      throw new JSAFE_InvalidUseException("Salt generation needs a random object."); //$NON-NLS-1$
    }
    // The salt length is fixed at 8 bytes for every algorithm. Because it goes through setSalt, it
    // replaces any salt already set.
    byte[] auRand = new byte[8];
    random.nextBytes(auRand); 
    setSalt(auRand, 0, auRand.length);
  }

  /**
   * Gets the Algorithm Parameters of the MAC.
   * @return An array of parameters relevant to the MAC.
   * @deprecated
   */
  @Deprecated
  public int[] getAlgorithmParameters()
  {
    return params.getAlgorithmParameters();
  }

  /**
   * Gets a blank key object compatible with this MAC object.
   * @return A blank key, compatible with this MAC object's algorithm,
   * or null if it cannot be created.
   * @deprecated
   */
  @Deprecated
  public JSAFE_SecretKey getBlankKey()
  {
    JSAFE_SecretKey key = null;
    try
    {
      // Any failure yields null instead of an exception, so callers must check the result for
      // null.
      key = SecretKeyBuilder.build(params.getMACAlgorithm(), 
                                   module);
    }
    catch(Exception ex)
    {
    }
    return key;
  }

  /**
   * Gets the DER-encoded algorithm ID of this object.
   * @return The DER-encoded algorithm ID. 
   * @throws JSAFE_UnimplementedException 
   * @deprecated
   */
  @Deprecated
  public byte[] getDERAlgorithmID()
    throws JSAFE_UnimplementedException
  {
    return params.getDERAlgorithmID();
  }

  /**
   * Gets the name of the device used to implement the 
   * algorithm for this object.
   */
  @Deprecated
  public String getDevice()
  {
    return module.getDeviceType();
  }

  /**
   * Gets a two-element list, each entry being the device
   * of this object.
   */
  @Deprecated
  public String[] getDeviceList()
  {
    // Both entries hold the single device of this object, and the length is always 2.
    String[] deviceList = new String[2]; 
    Arrays.fill(deviceList, this.getDevice());
    return deviceList;
  }

  /**
   * Gets the digest algorithm used by the MAC.
   * @return The digest algorithm used by the MAC.
   * @deprecated
   */
  @Deprecated
  public String getDigestAlgorithm()
  {
    return params.getDigestAlgorithm();
  }

  /**
   * Gets the MAC algorithm.
   */
  @Deprecated
  public String getMACAlgorithm()
  {
    return params.getMACAlgorithm();
  }

  /**
   * Gets the size of the MAC the current object generates,
   * in bytes.
   */
  @Deprecated
  public int getMACSize()
  {
    // This is read from the MAC engine, so it matches the byte count macFinal writes and returns.
    return mac.getMacLength();
  } 

  /**
   * Gets a salt value used by the MAC. 
   * @return A salt value.
   * @deprecated
   */
  @Deprecated
  public byte[] getSalt()
  {
    return params.getSalt();
  }

  /**
   * Finishes the MAC computation and places the MAC value into
   * <I>output</I>.
   * @param output An array into which to place the MAC value.   
   * @param outputOffset Index into the <I>output</I> array.
   * @return number of bytes placed into <I>output</I> array.
   * @throws JSAFE_InvalidUseException Object not initialized for MAC.
   * @deprecated
   */
  @Deprecated
  public int macFinal(byte[] output, int outputOffset)
    throws JSAFE_InvalidUseException
  {
    // This is valid only after macInit, macReInit or macUpdate. A second macFinal in a row throws
    // until the object is reinitialized.
    if (this.state != STATE_MAC_ACTIVE)
    {
      throw new JSAFE_InvalidUseException(MESSAGE_NOT_INITIALIZED_MAC);
    }
    
    ArgumentChecker.checkBuffer(output, outputOffset);
    mac.mac(output, outputOffset);

    // After finishing, only macReInit or a fresh init is accepted. macUpdate throws until then.
    this.state = STATE_READY;
    // The returned count is the engine's MAC length, not a count taken from the write.
    return mac.getMacLength();
  }  
  
  /**
   * Gets the computed MAC value.
   * @return Returns the MAC value.
   * @throws JSAFE_InvalidUseException Object not initialized for MAC.
   * @deprecated
   */
  @Deprecated  
  public byte[] macFinal()
    throws JSAFE_InvalidUseException
  {
    if (this.state != STATE_MAC_ACTIVE)
    {
      throw new JSAFE_InvalidUseException(MESSAGE_NOT_INITIALIZED_MAC);
    }
    
    // The buffer is sized to the engine's MAC length, so the whole value fits at offset 0.
    byte[] output = new byte[mac.getMacLength()];
    mac.mac(output, 0);

    this.state = STATE_READY;
    return output;
  }


  /**
   * macInit is accepted in any state, so it can also switch an object that is verifying over to
   * MAC generation.
   */
  @SuppressWarnings("boxing")
  @Deprecated
  public void macInit(JSAFE_SecretKey key, SecureRandom random)
    throws JSAFE_InvalidKeyException
  {
    if (key == null)
    {
      throw new JSAFE_InvalidKeyException(MESSAGE_INVALID_KEY);
    }
    // Under the FIPS policy, raw keys must have data of at least 112 bits.
    if (FipsPolicy.isEnforced() && key.keyHandle == null)
    {
      // Keys that carry a keyHandle skip this check. Only raw key data is measured.
      byte[][] keyData = key.getKeyData();
      // An empty key-data array is rejected before its first element is indexed.
      if (keyData.length == 0)
      {
        throw new JSAFE_InvalidKeyException("Invalid key for MAC generation");
      }
      else if (keyData[0].length * 8 < 112)
      {
        throw new JSAFE_InvalidKeyException("Invalid key for MAC generation");
      }
    }
    
    // Init parameters are read from params at every init and reset rather than cached.
    mac.init(key.getCryptoKey(), 
             params.getInitParams());
    this.state = STATE_MAC_ACTIVE;
  }
  
  /**
   * Reinitialize this JSAFE_MAC object for MAC generation.
   * No parameters are needed for reinitialization
   * @throws JSAFE_InvalidUseException Object not initialized for MAC.
   * @deprecated
   */
  @Deprecated
  public void macReInit()
    throws JSAFE_InvalidUseException
  {
    // This is accepted after macFinal or in the middle of a computation. No key is passed, so the
    // key from the last init stays in use.
    if (this.state != STATE_READY && this.state != STATE_MAC_ACTIVE)
    {
      throw new JSAFE_InvalidUseException(MESSAGE_NOT_INITIALIZED_MAC);
    }
    mac.reset(params.getInitParams());
    this.state = STATE_MAC_ACTIVE;
  }
  
  /**
   * Gets the next chunk of input data from the argument in order to
   * calculate the MAC.
   * @param data An array contains the input data.
   * @param offset Index into the input data.
   * @param length Number of bytes to process.
   * @throws JSAFE_InvalidUseException Object not initialized for MAC.
   * @deprecated
   */
  @Deprecated
  public void macUpdate(
      byte[] data,
      int offset,
      int length)
    throws JSAFE_InvalidUseException
  {
    // Checks the offset and length against the buffer.
    ArgumentChecker.checkBuffer(data, offset, length);

    // Checks whether the MAC operation is being initialized.
    if (this.state != STATE_MAC_ACTIVE)
    {
      throw new JSAFE_InvalidUseException(MESSAGE_NOT_INITIALIZED_MAC);
    }

    // Updates the MAC with the given part of the buffer.
    mac.update(data, offset, length);

    this.state = STATE_MAC_ACTIVE;    
  }
  
  /**
   * Sets the salt for the MAC being used.
   * @param salt An array to contain salt data.
   * @param offset Index into the <I>Salt</I> array.
   * @param length Length of the salt.
   * @deprecated
   */
  @Deprecated
  public void setSalt(byte[] salt, int offset, int length)
  {
    // There is no state check, so the salt can be changed at any point in the MAC or verify cycle.
    params.setSalt(salt, offset, length);
  }
  
  /**
   * Verify the MAC value against the computed one from the input.
   * @param signature MAC value.
   * @param signatureOffset start offset
   * @param signatureLength length of the MAC value
   * @return true - passed, false - Not passed.
   * @throws JSAFE_InvalidUseException Object not initialized for verify.  
   * @deprecated
   */
  @Deprecated  
  public boolean verifyFinal(
      byte[] signature,
      int signatureOffset,
      int signatureLength)
    throws JSAFE_InvalidUseException
  {
    
    boolean result = false;
    // This is valid only after verifyInit or verifyReInit.
    if (this.state != STATE_VERIFY_ACTIVE)
    {
      throw new JSAFE_InvalidUseException(MESSAGE_NOT_INITIALIZED_VERIFY);
    }
    else
    {
      result = mac.verify(signature, 
                          signatureOffset, 
                          signatureLength);
    }
    // The state is set whether or not the MAC matched, so even a failed verification needs
    // verifyReInit before more data is fed.
    this.state = STATE_VERIFY_READY;
    return result;
  }
  
  /**
   * Initializes this JSAFE_MAC object for MAC verification.
   * @param key the secret key
   * @param random random data
   * @throws JSAFE_InvalidKeyException <I>key</I> is null.
   * @deprecated
   */
  @Deprecated
  public void verifyInit(JSAFE_SecretKey key, SecureRandom random)
    throws JSAFE_InvalidKeyException
  {
    // A null key throws before the engine or the state is touched, so the object keeps its
    // previous state.
    if (key == null)
    {
      throw new JSAFE_InvalidKeyException(MESSAGE_INVALID_KEY);
    }
    
    mac.init(key.getCryptoKey(), 
             params.getInitParams());
    
    this.state = STATE_VERIFY_ACTIVE;
  }
  
  /**
   * Re-initializes this JSAFE_MAC object for MAC verification.
   * @throws JSAFE_InvalidUseException Object not initialized for verify.   
   */ 
  @Deprecated
  public void verifyReInit()
    throws JSAFE_InvalidUseException
  {   
    // This is accepted after verifyFinal or in the middle of a verification, and the key from the
    // last verifyInit stays in use.
    if (this.state != STATE_VERIFY_READY && this.state != STATE_VERIFY_ACTIVE)
    {
      throw new JSAFE_InvalidUseException(MESSAGE_NOT_INITIALIZED_VERIFY);
    }
    else
    {
      mac.reset(params.getInitParams());
      this.state = STATE_VERIFY_ACTIVE;
    }
  }
  
  /**
   * Gets the next chunk of data for MAC verification.
   * @param data An array that contains the input data.
   * @param offset Index into the <I>data</I> array.
   * @param length Length of the input data to process, starting at <I>offset</I>.
   * @throws JSAFE_InvalidUseException Object not initialized for verify.  
   * @deprecated
   */
  @Deprecated
  public void verifyUpdate(byte[] data, int offset, int length)
      throws JSAFE_InvalidUseException
    {      
    // verifyUpdate is accepted only after verifyInit or verifyReInit, never after verifyFinal.
    if (this.state != STATE_VERIFY_ACTIVE)
    {
      throw new JSAFE_InvalidUseException(MESSAGE_NOT_INITIALIZED_VERIFY);
    }
    else
    {
      mac.update(data, offset, length);
    }
  }
}
