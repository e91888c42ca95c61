package com.rsa.jsafe;

import com.rsa.cryptoj.cipher.DeviceType;
import com.rsa.cryptoj.cipher.TransformationException;
import com.rsa.cryptoj.cipher.TransformationParser;
import com.rsa.jsse.engine.util.Zeroizer;

import java.io.Serializable;

/**
 * This class is the base object for most JSAFE objects. The class provides
 * the methods {@link #overwrite} and {@link #clearSensitiveData}.
 * <I>overwrite</I> is used on a small buffer containing an application's
 * sensitive data.
 * On the other hand, <I>clearSensitiveData</I> is used for JSAFE_Object
 * objects that contain large complicated, and possibly sensitive data
 * structures.
 */
@Deprecated
public class JSAFE_Object implements Serializable, Cloneable
{

  private static final long serialVersionUID = -4591623210692300429L;

  private static final String MESSAGE_NO_DEVICE = "Cannot instantiate: no device given.";
  protected static final String MESSAGE_BAD_PARAMETER = "Bad Parameter";

  /**
   * Subclasses in this package use these messages. The unsupported-devices text ends in ": "
   * because callers append the transformation name.
   */
  static final String MESSAGE_NO_TRANSFORMATION =
    "Cannot instantiate: no transformation given.";
  static final String MESSAGE_UNSUPPORTED_DEVICES =
      "Algorithm not supported on any devices: ";

  /**
   * Checks the Algorithm Name and device name.
   * @param algName
   * @param device
   * @throws JSAFE_UnimplementedException
   */
  static void checkDeviceAndTransformation(String algName,
                                           String device)
      throws JSAFE_UnimplementedException
  {
    // device is checked first, so if both arguments are null the no-device message is reported.
    if (device == null)
    {
      throw new JSAFE_UnimplementedException(MESSAGE_NO_DEVICE);
    }
    if (algName == null)
    {
      throw new JSAFE_UnimplementedException(MESSAGE_NO_TRANSFORMATION);
    }
  }

  /**
   * Verifies the length of an Array.
   * This method is used to check to see if the
   * length of the array is greater than a specified
   * lower limit.
   * @param array An array of bytes.
   * @param limit Lower limit for the array length.
   * @throws JSAFE_UnimplementedException
   */
  protected static void checkBufferLength(
      byte[] array, 
      int limit)
          throws JSAFE_UnimplementedException
    {
      // The array must be strictly longer than limit. With a limit of 16, a 16-byte array is
      // rejected and a 17-byte array passes. A null array is rejected too.
      if ((array == null) || (array.length <= limit))
      {
        throw new JSAFE_UnimplementedException("");
      }
    }

  /**
   * Gets and returns all the DeviceType from the Devices strings.
   * @param device A String specifies the devices. 
   * (Devices separated by comma)
   * @return An array containing the DeviceTyes.
   * @throws JSAFE_UnimplementedException
   */
  @SuppressWarnings("boxing")
  protected static DeviceType[] getDeviceTypes(String device)
    throws JSAFE_UnimplementedException
  {
    // A null device string is reported as no device given, rather than being passed to the parser.
    if (device == null)
    {
      throw new JSAFE_UnimplementedException(MESSAGE_NO_DEVICE);
    }

    String[] devices = TransformationParser.parse(device);

    try
    {
      return DeviceType.parseAll(devices);
    }
    catch(TransformationException tex)
    {
      // A device name that cannot be parsed becomes a JSAFE_UnimplementedException that wraps the
      // parse error.
      throw new JSAFE_UnimplementedException(tex);
    }
  }

  
  /**
   * Gets the Array of transformations. 
   * @param transformation A delimited string to be parsed. 
   * @param count A count of transformations. 
   * @return An array of transformations.
   * @throws JSAFE_UnimplementedException
   */
  @SuppressWarnings("boxing")
  protected static String[] getTransformationsOfCount(String transformation, int count)
    throws JSAFE_UnimplementedException
  {
    String[] names = parseTransformations(transformation);
    // The count must match exactly, with no minimum or maximum allowed.
    if (names.length != count)
    {
      throw new JSAFE_UnimplementedException("Invalid number of transformations");
    }
    return names;
  }

  /**
   * Gets the Array of transformations. 
   * @param transformation A delimited string to be parsed. 
   * @param counts An array of allowed counts of transformations. 
   * @return An array of transformations.
   * @throws JSAFE_UnimplementedException
   */
  @SuppressWarnings("boxing")
  protected static String[] getTransformationsOfCounts(
      String transformation, 
      int[] counts)
          throws JSAFE_UnimplementedException
  {
    String[] names = parseTransformations(transformation);
    int i = 0;
    // The scan stops at the first allowed count that equals the number of names. With counts {1,
    // 3}, two names throw and three names pass. An empty counts array always throws.
    for (; (i < counts.length) && (names.length != counts[i]); i++)
    {
    }
    if (i == counts.length)
    {
      throw new JSAFE_UnimplementedException("Invalid number of transformations");
    }
    return names;
  }

  /**
   * Gets the names of the devices.
   * @param deviceTypes An array of DeviceType.
   * @return An array of strings corresponding to the device names.
   */
  protected static String[] toNames(DeviceType[] deviceTypes)
  {
    String[] deviceNames = new String[deviceTypes.length];
    for (int i = 0; i < deviceTypes.length; i++)
    {
      deviceNames[i] = deviceTypes[i].toString();
    }
    return deviceNames;
  }

  /**
   * Parses the transformation names. 
   * @param transformation A delimited string to be parsed. 
   * @return An array of transformations.
   * @throws JSAFE_UnimplementedException 
   */
  private static String[] parseTransformations(String transformation)
      throws JSAFE_UnimplementedException
  {
    String[] names;
    // A null transformation is rejected here, so callers never pass null to the parser.
    if (transformation != null)
    {
      names = TransformationParser.parse(transformation);
    }
    else
    {
      throw new JSAFE_UnimplementedException(MESSAGE_NO_TRANSFORMATION);
    }
    return names;
  }

  /**
   * Clears the sensitive data of this object; does nothing by default.
   */
  void clearSensitiveData()
  {}
  
  /**
   * Clones this JSAFE_Object.
   * @deprecated
   */
  @Override
  @Deprecated
  public Object clone()
    throws CloneNotSupportedException
  {
    // This is a shallow copy. Subclasses with mutable fields must copy those fields themselves, as
    // JSAFE_MAC does.
    return super.clone();
  }

  /**
   * Overwrites then array of bytes.
   * @param array The array of bytes to pass to ArrayWiper. 
   * @deprecated
   */
  @Deprecated
  public void overwrite(byte[] array)
  {
    Zeroizer.zeroize(array);
  }

  /**
   * Overwrites then array of integers.
   * @param array The array of integers to pass to ArrayWiper. 
   * @deprecated
   */
  @Deprecated
  public void overwrite(int[] array)
  {
    Zeroizer.zeroize(array);
  }

  /**
   * Overwrites then array of array of bytes.
   * @param array The array of byte arrays to pass to ArrayWiper.
   * @deprecated 
   */
  @Deprecated
  public void overwrite(byte[][] array)
  {
    Zeroizer.zeroize(array);
  }

}
