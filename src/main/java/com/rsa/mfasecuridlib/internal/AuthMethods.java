/*
 * Holds the authentication methods a server describes, mapped by Gson from the JSON keys otp,
 * approve, biometric, fido and qrcode. Only otp has a typed value (SeedInfo); the others stay
 * untyped.
 */
package com.rsa.mfasecuridlib.internal;

public class AuthMethods {
  @com.google.gson.annotations.SerializedName("otp")
  private SeedInfo otpMethod;

  /**
   * Typed as Object, so Gson fills this with its generic form of the JSON value, such as a map,
   * list, string or number.
   */
  @com.google.gson.annotations.SerializedName("approve")
  private Object approveMethod;

  @com.google.gson.annotations.SerializedName("biometric")
  private Object biometricMethod;

  @com.google.gson.annotations.SerializedName("fido")
  private Object fidoMethod;

  @com.google.gson.annotations.SerializedName("qrcode")
  private Object qrcodeMethod;

  public Object getApprove() {
    return approveMethod;
  }

  public void setOtp(SeedInfo otp) {
    this.otpMethod = otp;
  }

  public void setApprove(Object approve) {
    this.approveMethod = approve;
  }

  public Object getBiometric() {
    return biometricMethod;
  }

  public void setBiometric(Object biometric) {
    this.biometricMethod = biometric;
  }

  public Object getFido() {
    return fidoMethod;
  }

  public void setFido(Object fido) {
    this.fidoMethod = fido;
  }

  public SeedInfo getOtp() {
    return otpMethod;
  }

  public void setQrcode(Object qrcode) {
    this.qrcodeMethod = qrcode;
  }

  public Object getQrcode() {
    return qrcodeMethod;
  }
}
