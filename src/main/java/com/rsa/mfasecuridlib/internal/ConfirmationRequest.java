package com.rsa.mfasecuridlib.internal;

public class ConfirmationRequest {
    @b.b.c.e0.c_2("tenant_id")
    public String tenantId;

    @b.b.c.e0.c_2("user_id")
    public String userId;

    @b.b.c.e0.c_2("ref_id")
    public String refId;

    @b.b.c.e0.c_2("factor")
    public String factor;

    @b.b.c.e0.c_2("category")
    public String category;

    @b.b.c.e0.c_2("confirm_method")
    public String confirmMethod;

    @b.b.c.e0.c_2("app_name")
    public String appName;

    /**
     * confirmCodes is an array and separate from the single confirmCode below. Each has its own
     * key string.
     */
    @b.b.c.e0.c_2("confirm_codes")
    public String[] confirmCodes;

    @b.b.c.e0.c_2("confirm_code")
    public String confirmCode;
}
