/*
 * Defines integer status codes: zero for success, one further success value, and failure codes
 * grouped by subsystem into numeric bands that run from 100 up to 9999. The class holds only
 * public static final int fields, with no methods or state, so it is used purely by reference, for
 * example by comparing a returned int against Status.SUCCESS or by switching on it. Each field is
 * a compile-time constant, so Java copies its value into every class that reads it; a changed
 * number here only reaches callers once they are recompiled.
 */
package com.rsa.mfasecuridlib;

/**
 * No constructor is declared, so Java supplies a public no-argument one and the class can be
 * instantiated or extended, but an instance carries nothing. All use goes through the static
 * fields.
 */
public class Status
{
    /**
     * Every other constant in this class is nonzero, so a test against SUCCESS separates this
     * outcome from all the rest, including the other success value declared just below.
     */
    public static final int SUCCESS                                          = 0;

    //------------------------- Generic ---------------------//
    public static final int AUTHENTICATOR_REPLACED_SUCCESS       = 1;
    /**
     * At 9999 this is the highest value in the class, well above the highest subsystem band (CAS,
     * ending at 4599), so it stays clear of every group when new codes are added.
     */
    public static final int GENERIC_FAILURE                      = 9999;

    //------------------------ Network  ---------------------//
    public static final int NETWORK_UNTRUSTED_CONNECTION_FAILURE                             = 4001;
    /**
     * Network codes run 4001 to 4007 for request-level outcomes, then resume at 4010 for TLS
     * setup, which keeps the TLS codes in their own decade of the 4000 band.
     */
    public static final int NETWORK_REQUEST_FAILED_NO_NETWORK_FAILURE                         = 4002;
    public static final int NETWORK_REQUEST_FAILED_CONNECTION_TIMED_OUT_FAILURE               = 4003;
    public static final int NETWORK_UNKNOWN_ERROR_FAILURE                                     = 4004;
    public static final int NETWORK_REQUEST_TIMED_OUT_FAILURE                                 = 4005;
    public static final int NETWORK_EMPTY_RESPONSE_FAILURE                                    = 4006;
    public static final int NETWORK_SERVER_PUBLIC_KEY_FAILURE                                 = 4007;
    /**
     * The three TLS configuration codes take 4010 to 4012, so a network code from 4010 up points
     * at building the SSL factory, trust manager or socket factory rather than at sending a
     * request.
     */
    public static final int NETWORK_TLS_CONFIG_INIT_SSL_FACTORY_FAILURE                       = 4010;
    public static final int NETWORK_TLS_CONFIG_GET_TRUST_MANAGER_FAILURE                      = 4011;
    public static final int NETWORK_TLS_CONFIG_SOCKET_FACTORY_FAILURE                         = 4012;

    //--------------------- Command Server Errors ---------------------//

    public static final int COMMAND_SERVER_SYSTEM_ERROR_FAILURE                         = 4220;
    /**
     * Codes 4220 to 4229 cover rejection of the request envelope or the client itself (unknown
     * client, decryption, verification, JSON, permission, signing time, client key, recipient).
     * Codes from 4240 up cover failures of the requested operation.
     */
    public static final int COMMAND_SERVER_UNKNOWN_CLIENT_FAILURE                       = 4220;
    public static final int COMMAND_SERVER_INVALID_ENVELOPE_FAILURE                     = 4221;
    public static final int COMMAND_SERVER_ERROR_DECRYPTING_EVNVELOPER_FAILURE          = 4222;
    public static final int COMMAND_SERVER_ERROR_VERIFYING_ENVELOPE_FAILURE             = 4223;
    public static final int COMMAND_SERVER_JSON_ERROR_FAILURE                           = 4224;
    public static final int COMMAND_SERVER_COMMAND_NOT_PERMITTED_FAILURE                = 4225;
    public static final int COMMAND_SERVER_INVALID_SIGNING_TIME_FAILURE                 = 4226;
    public static final int COMMAND_SERVER_NO_CLIENT_KEY_ENCLOSED_FAILURE               = 4227;
    public static final int COMMAND_SERVER_INVALID_CLIENT_KEY_FAILURE                   = 4228;
    public static final int COMMAND_SERVER_UNKNOWN_RECIPIENT_FAILURE                    = 4229;

    /**
     * The operation-level band starts at 4240. Its constants are not declared in numeric order:
     * 4242, 4243, 4248, 4251 and 4256 appear at the end of the group, so look values up by number,
     * not by position.
     */
    public static final int COMMAND_SERVER_UNKNOWN_ERROR_FAILURE                        = 4240;
    public static final int COMMAND_SERVER_INVALID_PARAMETER_FAILURE                    = 4241;
    public static final int COMMAND_SERVER_OPERATION_FAILED_FAILURE                     = 4244;
    public static final int COMMAND_SERVER_VERIFICATION_PROVIDER_FAILURE                = 4245;
    public static final int COMMAND_SERVER_FACTOR_VERIFICATION_FAILED                   = 4246;
    public static final int COMMAND_SERVER_USER_NOT_ACTIVE_FAILURE                      = 4247;
    public static final int COMMAND_SERVER_FACTOR_LOCKED_FAILURE                        = 4249;
    public static final int COMMAND_SERVER_MISSING_PARAMETER_FAILURE                    = 4250;
    public static final int COMMAND_SERVER_FACTOR_VERIFICATION_CANCELLED_FAILURE        = 4252;
    public static final int COMMAND_SERVER_SEND_NOTIFICATION_FAILURE                    = 4253;
    public static final int COMMAND_SERVER_DEVICE_IS_NOT_ENROLLED_FAILURE               = 4254;
    public static final int COMMAND_SERVER_INVALID_USER_FAILURE                         = 4255;
    public static final int COMMAND_SERVER_TENANT_REMOVED_FAILURE                       = 4257;
    public static final int COMMAND_SERVER_ENROLLMENT_BLOCKED_BY_POLICY_FAILURE         = 4258;
    public static final int COMMAND_SERVER_SDK_INVALID_EMAIL_ID_FAILURE                 = 4259;
    public static final int COMMAND_SERVER_DEVICE_ALREADY_REGISTERED_FAILURE            = 4260;
    public static final int COMMAND_SERVER_NOT_APPROVED_REQUEST_FAILURE                 = 4261;
    public static final int COMMAND_SERVER_TPSERVICE_OBJECT_NOT_FOUND_FAILURE           = 4262;
    public static final int COMMAND_SERVER_NOT_VERIFIED_REQUEST_FAILURE                 = 4263;
    public static final int COMMAND_SERVER_USER_NOT_FOUND_FAILURE                       = 4264;
    public static final int COMMAND_SERVER_AMBIGIOUS_USER_FAILURE                       = 4265;
    public static final int COMMAND_SERVER_MFA_SESSION_NOT_AVAILABLE_FAILURE            = 4266;
    public static final int COMMAND_SERVER_DEVICE_UPDATE_FAILURE                        = 4267;
    public static final int COMMAND_SERVER_MFA_SESSION_EXPIRED_FAILURE                  = 4268;
    public static final int COMMAND_SERVER_MFA_SYSTEM_ERROR_FAILURE                     = 4269;
    public static final int COMMAND_SERVER_ILLEGAL_ACCESS_FAILURE                       = 4270;
    public static final int COMMAND_SERVER_INTERNAL_ERROR_FAILURE                       = 4271;
    /**
     * These five constants fill the places left open above (4251, 4242, 4256, 4248, 4243), which
     * makes the band contiguous from 4240 to 4271. A new operation code should take a value not
     * already present in that run.
     */
    public static final int COMMAND_SERVER_FACTOR_VERIFICATION_TIMEOUT_FAILURE          = 4251;
    public static final int COMMAND_SERVER_FACTOR_NOT_ENROLLED_FAILURE                  = 4242;
    public static final int COMMAND_SERVER_MAXIMUM_DEVICE_LIMIT_REACHED_FAILURE         = 4256;
    public static final int COMMAND_SERVER_AMBIGIOUS_DEVICE_FAILURE                     = 4248;
    public static final int COMMAND_SERVER_BACKEND_ERROR_FAILURE                        = 4243;
    /**
     * 4299 closes the command-server band, leaving 4272 to 4298 free between the last operation
     * code and this fallback.
     */
    public static final int COMMAND_SERVER_UNDEFINED_ERROR_FAILURE                      = 4299;

    //--------------------- JWT Errors ---------------------//
    public static final int COMMAND_JWT_PUBLIC_KEY_FAILURE                               = 4100;
    /**
     * JWT codes 4100 to 4103 sit between the network band (4001 to 4012) and the command-server
     * band (4220 to 4299), so a value in the 4100s identifies a JWT key or encryption step.
     */
    public static final int COMMAND_JWT_ENCRYPTION_FAILURE                               = 4101;
    public static final int COMMAND_JWT_DECRYPTION_FAILURE                               = 4102;
    public static final int COMMAND_JWT_INVALID_PARAMETER_FAILURE                        = 4103;


    //--------------------- CAS Errors ---------------------//
    public static final int CAS_COMMAND_ENROLLEMNENT_RESPONSE_INVALID_OTP_FAILURE       = 4511;
    /**
     * CAS codes use the 4500 band with one decade per operation: 4500 to 4501 for pre-checks, 4510
     * to 4512 for enrollment, 4520 to 4521 for update, and 4599 as the group's generic code.
     * Within enrollment and update, the general response failure ends in 0 and the invalid OTP
     * case ends in 1, even though the 1 is declared first; for example, 4511 and 4521 both mean an
     * invalid OTP.
     */
    public static final int CAS_COMMAND_ENROLLEMNENT_RESPONSE_FAILURE                   = 4510;
    public static final int CAS_COMMAND_ENROLLEMNENT_DUPLICATED_TOKEN_FAILURE           = 4512;
    public static final int CAS_COMMAND_UPDATE_RESPONSE_INVALID_OTP_FAILURE             = 4521;
    public static final int CAS_COMMAND_UPDATE_RESPONSE_FAILURE                         = 4520;
    public static final int CAS_COMMAND_GENERIC_FAILURE                                 = 4599;
    /**
     * These are the lowest CAS values even though they are declared after the generic 4599.
     */
    public static final int CAS_COMMAND_USER_AND_TENANT_ALREADY_ENROLLED_FAILURE        = 4500;
    public static final int CAS_COMMAND_SERVER_NOT_FOUND_FAILURE                        = 4501;


    //--------------- Add Authenticator Command Errors --------------------//
    public static final int ADD_AUTHENTICATOR_INVALID_PARAMS_FAILURE                     = 1000;
    /**
     * Add-authenticator codes run without a break from 1000 to 1010. The max-length codes (1002
     * and 1006 to 1010) each name the one input field whose length check failed.
     */
    public static final int ADD_AUTHENTICATOR_TYPE_NOT_FOUND_FAILURE                     = 1001;
    public static final int ADD_AUTHENTICATOR_FRIENDLY_NAME_MAX_LENGTH_FAILURE           = 1002;
    public static final int ADD_AUTHENTICATOR_INVALID_AUTHENTICATOR_SPECS_FAILURE        = 1003;
    public static final int ADD_AUTHENTICATOR_INVALID_MFA_AUTHENTICATOR_SPECS_FAILURE    = 1004;
    public static final int ADD_AUTHENTICATOR_MAX_USERS_LIMIT_FAILURE                    = 1005;
    public static final int ADD_AUTHENTICATOR_PUSH_TOKEN_MAX_LENGTH_FAILURE              = 1006;
    public static final int ADD_AUTHENTICATOR_APPID_MAX_LENGTH_FAILURE                   = 1007;
    public static final int ADD_AUTHENTICATOR_TENANT_MAX_LENGTH_FAILURE                  = 1008;
    public static final int ADD_AUTHENTICATOR_EMAIL_MAX_LENGTH_FAILURE                   = 1009;
    public static final int ADD_AUTHENTICATOR_REGISTRAION_CODE_MAX_LENGTH_FAILURE        = 1010;


    //--------------- Delete Authenticator Command Errors --------------------//
    public static final int DELETE_AUTHENTICATOR_INVALID_PARAMS_FAILURE                  = 1050;
    /**
     * Delete codes take 1050 to 1051, numerically after the init codes (1040 to 1043) even though
     * they are declared before the update and init groups.
     */
    public static final int DELETE_AUTHENTICATOR_NOT_FOUND_FAILURE                       = 1051;

    //--------------- Update Authenticator Command Errors --------------------//
    public static final int UPDATE_AUTHENTICATOR_INVALID_PARAMS_FAILURE                  = 1030;
    /**
     * Update codes 1030 to 1037 run without a break. Each authenticator command gets its own
     * decade: add starts at 1000, update at 1030, init at 1040 and delete at 1050.
     */
    public static final int UPDATE_AUTHENTICATOR_INVALID_REQUEST_FAILURE                 = 1031;
    public static final int UPDATE_AUTHENTICATOR_ID_NOT_FOUND_FAILURE                    = 1032;
    public static final int UPDATE_AUTHENTICATOR_INVALID_SPECS_FAILURE                   = 1033;
    public static final int UPDATE_AUTHENTICATOR_FRIENDLY_NAME_MAX_LENGTH_FAILURE        = 1034;
    public static final int UPDATE_AUTHENTICATOR_METHOD_ALREADY_EXISTS_FAILURE           = 1035;
    public static final int UPDATE_AUTHENTICATOR_INVALID_AUTH_METHODS_FAILURE            = 1036;
    public static final int UPDATE_AUTHENTICATOR_PUSH_TOKEN_MAX_LENGTH_FAILURE           = 1037;

    //--------------- Init Authenticator Command Error Codes -------------------//
    public static final int INIT_AUTHENTICATOR_INVALID_PARAM_FAILURE                     = 1040;
    /**
     * Init codes 1040 to 1043 distinguish a bad parameter from a missing authenticator ID, user or
     * tenant, one value each.
     */
    public static final int INIT_AUTHENTICATOR_ID_NOT_FOUND_FAILURE                      = 1041;
    public static final int INIT_AUTHENTICATOR_USER_NOT_FOUND_FAILURE                    = 1042;
    public static final int INIT_AUTHENTICATOR_TENANT_NOT_FOUND_FAILURE                  = 1043;

    //----------------------------- OTP Error Codes ----------------------------//
    public static final int OTP_AUTH_METHOD_INIT_INVALID_PARAM_FALURE           = 1201;
    /**
     * OTP method codes start at 1201 rather than 1200 and leave 1211 free before the
     * PIN-protection pair at 1212 to 1213. The transaction-signing codes below take their own
     * decade from 1220.
     */
    public static final int OTP_AUTH_METHOD_TOKEN_EXPIRED_FALURE                = 1202;
    public static final int OTP_AUTH_METHOD_INIT_ID_NOT_FOUND_FALURE            = 1203;
    public static final int OTP_AUTH_METHOD_INIT_TOKEN_NOT_FOUND_FAILURE        = 1204;
    public static final int OTP_AUTH_METHOD_INVALID_OBJECT_FAILURE              = 1205;
    public static final int OTP_AUTH_METHOD_DISABLED_TOKEN_FAILURE              = 1206;
    public static final int OTP_AUTH_METHOD_INVALID_CONFIGURATION_FAILURE       = 1207;
    public static final int OTP_AUTH_METHOD_INVALID_PROTECTION_TOKEN_FAILURE    = 1208;
    public static final int OTP_AUTH_METHOD_EXPIRED_PROTECTION_TOKEN_FAILURE    = 1209;
    public static final int OTP_AUTH_METHOD_REQUIRED_PROTECTION_TOKEN_FAILURE   = 1210;
    public static final int OTP_AUTH_METHOD_PIN_PROTECTION_NOT_SYNCHRONIZED_FAILURE  = 1212;
    public static final int OTP_AUTH_METHOD_PIN_PROTECTION_MISSING_FAILURE      = 1213;
    public static final int OTP_AUTH_METHOD_OPERATION_NOT_SUPPORTED_FAILURE     = 1214;


    /**
     * Transaction-signing codes 1220 to 1222 share the OTP 1200 band but are kept a decade apart
     * from the method codes, so 1220 and above in this band points at a transaction step.
     */
    public static final int OTP_AUTH_TSX_SIGNATURE_SERIAL_FAILURE               = 1220;
    public static final int OTP_AUTH_TSX_TDP_INVALID_PARAM_FAILURE              = 1221;
    public static final int OTP_AUTH_TSX_METHOD_DISABLED_TOKEN_FAILURE          = 1222;

    //-------------------- FIDO Authentication Method Error Codes ---------------------//
    public static final int FIDO_AUTH_METHOD_INIT_INVALID_PARAM_FALURE          = 1500;
    /**
     * FIDO codes take the 1500 band, above the challenge (1300s) and QR code (1400s) groups.
     */
    public static final int FIDO_AUTH_METHOD_INIT_ID_NOT_FOUND_FALURE           = 1501;

    //------------------- Challenge Auth Method -----------------------//
    public static final int CHALLENGE_AUTH_METHOD_INIT_INVALID_PARAM_FALURE     = 1300;
    /**
     * The challenge and QR code groups mirror each other digit for digit: x00 init invalid param,
     * x01 init ID not found, x02 respond invalid param, x03 respond invalid challenge, x04
     * reference ID length, where x is 13 for challenge and 14 for QR. For example, 1303 and 1403
     * both mean an invalid challenge on respond.
     */
    public static final int CHALLENGE_AUTH_METHOD_INIT_ID_NOT_FOUND_FALURE      = 1301;
    public static final int CHALLENGE_AUTH_METHOD_RESPOND_INVALID_PARAM_FALURE  = 1302;
    public static final int CHALLENGE_AUTH_METHOD_RESPOND_INVALID_CHALLENGE_FALURE  = 1303;
    public static final int CHALLENGE_AUTH_METHOD_REFID_MAX_LENGTH_FALURE       = 1304;

    // ---------------------  QR Code Auth Method --------------------------------//
    public static final int QRCODE_AUTH_METHOD_INIT_INVALID_PARAM_FALURE        = 1400;
    /**
     * Same last two digits as the matching challenge code above; keep the pairing if a code is
     * added to either group.
     */
    public static final int QRCODE_AUTH_METHOD_INIT_ID_NOT_FOUND_FALURE         = 1401;
    public static final int QRCODE_AUTH_METHOD_RESPOND_INVALID_PARAM_FALURE     = 1402;
    public static final int QRCODE_AUTH_METHOD_RESPOND_INVALID_CHALLENGE_FALURE  = 1403;
    public static final int QRCODE_AUTH_METHOD_REFID_MAX_LENGTH_FALURE           = 1404;

    //---------------------  SecurID SDTID  --------------------------------//
    public static final int SDTID_TASK_INVALID_PARAM_FAILURE                    = 2200;
    /**
     * SDTID codes use the 2200 band with one range per component: 2200 to 2204 task, 2210 to 2228
     * crypto, 2230 to 2233 token building, 2240 to 2242 token parsing, and 2250 to 2253 XML
     * parsing.
     */
    public static final int SDTID_DATABASE_FULL_FAILURE                         = 2201;
    public static final int SDTID_TASK_DUPLICATED_TOKEN_FAILURE                 = 2202;
    public static final int SDTID_TASK_INVALID_FILE_EXTENSION_FAILURE           = 2203;
    public static final int SDTID_TASK_UNABLE_TO_READ_FILE_FAILURE              = 2204;

    /**
     * The crypto codes run from 2210 to 2228 and so spill past 2219 into the 2220 decade, which is
     * why token building starts at 2230 rather than 2220.
     */
    public static final int SDTID_CRYPTO_UNSUPPORTED_ENCODING_FAILURE           = 2210;
    public static final int SDTID_CRYPTO_INVALID_PARAM_FAILURE                  = 2211;
    public static final int SDTID_CRYPTO_INVALID_MAC_TAG_PARAM_FAILURE          = 2212;
    public static final int SDTID_CRYPTO_INVALID_MAC_COMPARISON_FAILURE         = 2213;
    public static final int SDTID_CRYPTO_SIGNATURE_FAILURE                      = 2214;
    public static final int SDTID_CRYPTO_SIGNATURE_NOT_FOUND_FAILURE            = 2215;
    public static final int SDTID_CRYPTO_SIGNATURE_NO_CERTIFICATE_FOUND_FAILURE = 2216;
    public static final int SDTID_CRYPTO_VALIDATE_SIGNATURE_FAILURE             = 2217;
    public static final int SDTID_CRYPTO_CERTIFICATE_FAILURE                    = 2218;
    public static final int SDTID_CRYPTO_INVALID_KEY_FAILURE                    = 2219;
    public static final int SDTID_CRYPTO_NO_SUCH_ALGORITHM_FAILURE              = 2220;
    public static final int SDTID_CRYPTO_NO_SUCH_PROVIDER_FAILURE               = 2221;
    public static final int SDTID_CRYPTO_NO_SUCH_PADDING_FAILURE                = 2222;
    public static final int SDTID_CRYPTO_INVALID_KEY_SIZE_FAILURE               = 2223;
    public static final int SDTID_CRYPTO_INVALID_KEY_SPEC_FAILURE               = 2224;
    public static final int SDTID_CRYPTO_INVALID_ALGORITHM_PARAM_FAILURE        = 2225;
    public static final int SDTID_CRYPTO_BAD_PADDING_FAILURE                    = 2226;
    public static final int SDTID_CRYPTO_ILLEGAL_BLOCK_SIZE_FAILURE             = 2227;
    /**
     * 2228 is the last SDTID crypto value; the next SDTID code, 2230, belongs to token building.
     */
    public static final int SDTID_CRYPTO_GENERIC_FAILURE                        = 2228;

    public static final int SDTID_BUILD_TOKEN_INVALID_PARAM_FAILURE             = 2230;
    public static final int SDTID_BUILD_TOKEN_FORM_FACTOR_FAILURE               = 2231;
    public static final int SDTID_BUILD_TOKEN_UNSUPPORTED_FORMAT_FAILURE        = 2232;
    public static final int SDTID_BUILD_TOKEN_GENERIC_FAILURE                   = 2233;

    /**
     * The parser codes separate a bad parameter from a failed death-date or birth-date check, one
     * value each in 2240 to 2242.
     */
    public static final int SDTID_TOKEN_PARSER_INVALID_PARAM_FAILURE            = 2240;
    public static final int SDTID_TOKEN_PARSER_DEATH_DATE_FAILURE               = 2241;
    public static final int SDTID_TOKEN_PARSER_BIRTH_DATE_FAILURE               = 2242;

    /**
     * The XML parser codes 2250 to 2253 give one value each to a bad parameter, parser
     * configuration, I/O and SAX failures.
     */
    public static final int SDTID_XML_PARSER_INVALID_PARAM_FAILURE              = 2250;
    public static final int SDTID_XML_PARSER_CONFIGURATION_FAILURE              = 2251;
    public static final int SDTID_XML_PARSER_IO_FAILURE                         = 2252;
    public static final int SDTID_XML_PARSER_SAX_FAILURE                        = 2253;

    //---------------------  SecurID CTF2  --------------------------------//
    public static final int CTF_TASK_INVALID_PARAM_FAILURE                      = 2100;
    /**
     * CTF codes use the 2100 band by component: 2100s task, 2110s CTF2 parser, 2120s CTF2 build,
     * 2130s CTF3 parser, 2140s CTF3 build, 2150s factory, 2160s helper, and 2170s crypto.
     */
    public static final int CTF_DATABASE_FULL_FAILURE                           = 2101;
    public static final int CTF_TASK_DUPLICATED_TOKEN_FAILURE                   = 2102;

    /**
     * The CTF2 parser codes start at 2111, leaving 2110 free, and run to 2115.
     */
    public static final int CTF2_PARSER_INVALID_PARAM_FAILURE                   = 2111;
    public static final int CTF2_PARSER_INVALID_DATA_FAILURE                    = 2112;
    public static final int CTF2_PARSER_INVALID_DATA_LENGTH_FAILURE             = 2113;
    public static final int CTF2_PARSER_INVALID_CHECKSUM_FAILURE                = 2114;
    public static final int CTF2_PARSER_INVALID_SECRET_CHECKSUM_FAILURE         = 2115;

    public static final int CTF2_BUILD_TOKEN_INVALID_PARAM_FAILURE              = 2120;
    public static final int CTF2_BUILD_TOKEN_DEVICE_BINDING_FAILURE             = 2121;
    public static final int CTF2_BUILD_TOKEN_UNSUPPORTED_FORMAT_FAILURE         = 2122;

    /**
     * Factory codes 2150 to 2151 separate a bad parameter from a version problem.
     */
    public static final int CTF_FACTORY_INVALID_PARAM_FAILURE                   = 2150;
    public static final int CTF_FACTORY_VERSION_FAILURE                         = 2151;

    public static final int CTF_HELPER_UNSUPPORTED_ENCODING_FAILURE             = 2160;
    public static final int CTF_HELPER_INVALID_PARAM_FAILURE                    = 2161;

    /**
     * CTF crypto codes 2170 to 2178 run without a break, one per exception kind named in each
     * constant.
     */
    public static final int CTF_CRYPTO_INVALID_PARAM_FAILURE                    = 2170;
    public static final int CTF_CRYPTO_NO_SUCH_ALGORITHM_FAILURE                = 2171;
    public static final int CTF_CRYPTO_NO_SUCH_PADDING_FAILURE                  = 2172;
    public static final int CTF_CRYPTO_INVALID_KEY_FAILURE                      = 2173;
    public static final int CTF_CRYPTO_INVALID_ALGORITHM_FAILURE                = 2174;
    public static final int CTF_CRYPTO_BAD_PADDING_FAILURE                      = 2175;
    public static final int CTF_CRYPTO_ILLEGAL_BLOCK_SIZE_FAILURE               = 2176;
    public static final int CTF_CRYPTO_SHORT_BUFFER_FAILURE                     = 2177;
    public static final int CTF_CRYPTO_NO_SUCH_PROVIDER_FAILURE                 = 2178;

    //---------------------  SecurID CTF3  --------------------------------//
    public static final int CTF3_BUILD_TOKEN_INVALID_PARAM_FAILURE              = 2140;
    /**
     * CTF3 build codes go from 2140 straight to 2142, leaving 2141 free.
     */
    public static final int CTF3_BUILD_TOKEN_DEVICE_BINDING_FAILURE             = 2142;
    public static final int CTF3_BUILD_TOKEN_PASSWORD_MISSING_FAILURE           = 2143;
    public static final int CTF3_BUILD_TOKEN_EXPIRED_TOKEN_FAILURE              = 2144;

    /**
     * Declared after the build codes but numerically lower: CTF3 parsing owns 2130 to 2133 and
     * building owns 2140 to 2144.
     */
    public static final int CTF3_PARSER_INVALID_PARAM_FAILURE                   = 2130;
    public static final int CTF3_PARSER_INVALID_DATA_LENGTH_FAILURE             = 2131;
    public static final int CTF3_PARSER_INVALID_CHECKSUM_FAILURE                = 2132;
    public static final int CTF3_PARSER_INVALID_SECRET_CHECKSUM_FAILURE         = 2133;

    //---------------- Token Converter Error Codes ------------------//

    public static final int TOKEN_CONVERTER_INVALID_PARAM_FAILURE             = 2055;
    /**
     * Converter codes 2055 to 2056 share the 2050 decade with the record codes (2050 to 2051),
     * sitting above them.
     */
    public static final int TOKEN_CONVERTER_INVALID_HASH_FAILURE              = 2056;


    //---------------- TCG Error Codes ------------------//

    public static final int TCGEN_INVALID_PARAM_FAILURE                     = 2060;
    /**
     * TCG codes span 2060 to 2080, just above the converter codes. 2060 to 2068 follow one
     * another, the list resumes at 2073 to 2076, and it ends with 2080 declared before 2078.
     */
    public static final int TCGEN_INVALID_PARAM_LENGTH_FAILURE              = 2061;
    public static final int TCGEN_NO_CRYPTO_FAILURE                         = 2062;
    public static final int TCGEN_ILLEGAL_STATE_FAILURE                     = 2063;
    public static final int TCGEN_ILLEGAL_BLOCK_SIZE_FAILURE                = 2064;
    public static final int TCGEN_BAD_PADDING_FAILURE                       = 2065;
    public static final int TCGEN_NO_SUCH_PADDING_FAILURE                   = 2066;
    public static final int TCGEN_NO_SUCH_ALGORITHM_FAILURE                 = 2067;
    public static final int TCGEN_INVALID_KEY_FAILURE                       = 2068;
    public static final int TCGEN_PARSE_FAILURE                             = 2073;
    public static final int TCGEN_MAX_SIGNATURE_FAILURE                     = 2074;
    public static final int TCGEN_MAX_LENGTH_FAILURE                        = 2075;
    public static final int TCGEN_NOT_VALID_TDP_FAILURE                     = 2076;


    public static final int TCGEN_ITERATION_COUNT_FAILURE                   = 2080;
    public static final int TCGEN_SAX_FAILURE                               = 2078;

    //---------------- Token CRYPTO Error Codes ------------------//

    public static final int TOKEN_CRYPTO_INVALID_PARAM_FAILURE              = 2020;
    public static final int TOKEN_CRYPTO_NO_SUCH_PADDING_FAILURE            = 2021;
    public static final int TOKEN_CRYPTO_NO_SUCH_ALGORITHM_FAILURE          = 2002;
    public static final int TOKEN_CRYPTO_NO_SUCH_PROVIDER_FAILURE           = 2023;
    public static final int TOKEN_CRYPTO_GENERIC_FAILURE                    = 2024;
    public static final int TOKEN_CRYPTO_ILLEGAL_STATE_FAILURE              = 2025;
    public static final int TOKEN_CRYPTO_SHORT_BUFFER_FAILURE               = 2026;
    public static final int TOKEN_CRYPTO_INVALID_KEY_FAILURE                = 2027;
    public static final int TOKEN_CRYPTO_ILLEGAL_ARGUMENT_FAILURE           = 2028;

    //---------------- Token Validator Error Codes ------------------//

    public static final int TOKEN_VALIDATOR_INVALID_PARAM_FAILURE              = 2030;
    /**
     * Validator codes take 2030 to 2033, and the manager codes from 2040 follow.
     */
    public static final int TOKEN_VALIDATOR_UNSUPPORTED_FORMAT_FAILURE         = 2031;
    public static final int TOKEN_VALIDATOR_EXPIRED_TOKEN_FAILURE              = 2032;
    public static final int TOKEN_VALIDATOR_INVALID_BINDING_FAILURE            = 2033;

    //---------------- Token Manager Error Codes ------------------//

    public static final int TOKEN_MANAGER_INVALID_PARAM_FAILURE             = 2040;
    public static final int TOKEN_MANAGER_NOT_FOUND_FAILURE                 = 2041;
    /**
     * The PIN checks use 2042 to 2046. Length limits take 2042 and 2046, and the pad and fob
     * checks take 2043 to 2045.
     */
    public static final int TOKEN_MANAGER_INVALID_PIN_LENGTH_FAILURE        = 2042;
    public static final int TOKEN_MANAGER_INVALID_PIN_PAD_SIDC_FAILURE      = 2043;
    public static final int TOKEN_MANAGER_INVALID_PIN_PAD_TIME_FAILURE      = 2044;
    public static final int TOKEN_MANAGER_INVALID_PIN_FOB_FAILURE           = 2045;
    public static final int TOKEN_MANAGER_INVALID_PIN_LENGTH_MAX_FAILURE    = 2046;

    /**
     * The operation and seed-length codes take 2048 to 2049, closing the 2040 decade before the
     * record codes at 2050.
     */
    public static final int TOKEN_MANAGER_INVALID_OPERATION_FAILURE         = 2048;
    public static final int TOKEN_MANAGER_INVALID_SEED_LENGTH_FAILURE       = 2049;

    //---------------- Token Record Error Codes ------------------//

    public static final int TOKEN_RECORD_INVALID_PARAM_FAILURE              = 2050;
    /**
     * The record codes 2050 to 2051 separate a bad parameter from an I/O failure.
     */
    public static final int TOKEN_RECORD_IO_FAILURE                         = 2051;

    //---------------- Password Manager Error Codes ----------------//
    public static final int PASSWORD_MANAGER_INVALID_PASSWORD_FAILURE       = 130;

    //---------------- Master Key Manager Error Codes ----------------//
    public static final int MASTER_KEY_SAVE_NO_SUCH_ALGORITHM_FAILURE       = 111;
    /**
     * Master key save codes span 110 to 115, with 111 declared before 110. Get codes follow at 116
     * to 124, then a generic get failure at 129, leaving 125 to 128 free.
     */
    public static final int MASTER_KEY_SAVE_NO_SUCH_PADDING_FAILURE         = 110;
    public static final int MASTER_KEY_SAVE_BAD_PADDING_FAILURE             = 112;
    public static final int MASTER_KEY_SAVE_ILLEGAL_BLOCK_SIZE_FAILURE      = 113;
    public static final int MASTER_KEY_SAVE_INVALID_KEY_FAILURE             = 114;
    public static final int MASTER_KEY_SAVE_PASSWORD_FAILURE                = 115;

    /**
     * Get codes continue directly after the save codes, one per exception kind named in the
     * constant, so save and get failures of the same kind still have distinct values (for example,
     * 112 and 119 for bad padding).
     */
    public static final int MASTER_KEY_GET_INVALID_PARAM_FAILURE            = 116;
    public static final int MASTER_KEY_GET_NO_SUCH_ALGORITHM_FAILURE        = 117;
    public static final int MASTER_KEY_GET_NO_SUCH_PADDING_FAILURE          = 118;
    public static final int MASTER_KEY_GET_BAD_PADDING_FAILURE              = 119;
    public static final int MASTER_KEY_GET_INVALID_KEY_FAILURE              = 120;
    public static final int MASTER_KEY_GET_ILLEGAL_BLOCK_SIZE_FAILURE       = 121;
    public static final int MASTER_KEY_GET_INVALID_ALGORITHM_FAILURE        = 122;
    public static final int MASTER_KEY_GET_ILLEGAL_ARGUMENT_FAILURE         = 123;
    public static final int MASTER_KEY_GET_PASSWORD_FAILURE                 = 124;

    public static final int MASTER_KEY_GET_GENERIC_FAILURE                  = 129;
    public static final int MASTER_KEY_ANDROID_OS_BELOW_M_FAILURE           = 130;

    //---------------- Secure Keystore Error Codes ----------------//
    public static final int SECURE_KEYSTORE_IO_FAILURE                      = 130;
    /**
     * Keystore codes run from 130 to 136, one per exception kind named in the constant.
     */
    public static final int SECURE_KEYSTORE_CERTIFICATE_FAILURE             = 131;
    public static final int SECURE_KEYSTORE_NO_SUCH_ALGORITHM_FAILURE       = 132;
    public static final int SECURE_KEYSTORE_UNRECOVERABLE_KEY_FAILURE       = 133;
    public static final int SECURE_KEYSTORE_GENERIC_FAILURE                 = 134;
    public static final int SECURE_KEYSTORE_INVALID_ALGORITHM_FAILURE       = 135;
    public static final int SECURE_KEYSTORE_NO_SUCH_PROVIDER_FAILURE        = 136;

    //---------------- PBKDF2 Error Codes ----------------//
    public static final int PBKDF2_NO_SUCH_ALORITHM_FAILURE                  = 140;
    /**
     * PBKDF2 codes 140 to 141 are the top of the low band, 100 to 141, used by the provider,
     * master key, keystore and key-derivation groups.
     */
    public static final int PBKDF2_INVALID_KEY_FAILURE                       = 141;


    //-------------------  SecurID CTKIP  --------------------------------//
    public static final int CTKIP_TASK_INVALID_PARAM_FAILURE                = 2300;
    /**
     * CTKIP codes use 2300 to 2360 by component: 2300s task, 2310s client, 2320s generation, 2330s
     * SOAP client, 2340s token build, 2350s trust manager, and 2360 for crypto.
     */
    public static final int CTKIP_DATABASE_FULL_FAILURE                     = 2301;
    public static final int CTKIP_TASK_INVALID_URL_LENGTH_FAILURE           = 2303;
    public static final int CTKIP_TASK_INVALID_ACTIVATION_CODE_LENGTH_FAILURE = 2304;
    public static final int CTKIP_TASK_INVALID_URL_PARAM_FAILURE            = 2305;
    public static final int CTKIP_TASK_TOKEN_PEPLACING_FAILURE              = 2306;

    /**
     * Client codes 2310 to 2319 run without a break, covering protocol state, field and status
     * checks, MAC comparisons, crypto setup, a missing response tag, and the activation code.
     */
    public static final int CTKIP_CLIENT_STATE_NOT_FINISHED_OK_FAILURE      = 2310;
    public static final int CTKIP_CLIENT_MAC_MISMATCH_FAILURE               = 2311;
    public static final int CTKIP_CLIENT_STATE_ERROR_FAILURE		        = 2312;
    public static final int CTKIP_CLIENT_GET_FIELD_FAILURE                  = 2313;
    public static final int CTKIP_CLIENT_STATUS_CODE_FAILURE                = 2314;
    public static final int CTKIP_CLIENT_GET_SERVER_MAC_FAILURE             = 2315;
    public static final int CTKIP_CLIENT_SERVER_MAC_MISMATCH_FAILURE        = 2316;
    public static final int CTKIP_CLIENT_CRYPTO_INIT_FAILURE                = 2317;
    public static final int CTKIP_CLIENT_NO_RESPONSE_TAG_FAILURE            = 2318;
    public static final int CTKIP_CLIENT_INVALID_ACTIVATION_CODE_FAILURE    = 2319;

    /**
     * Generation codes 2321 to 2323 start one above the decade boundary, matching how the task and
     * CTF2 parser groups also leave their x0 value free.
     */
    public static final int CTKIP_GENERETAE_TOKEN_KEY_FAILURE               = 2321;
    public static final int CTKIP_GENERETAE_SERVER_HELLO_PDU_MAC_FAILURE    = 2322;
    public static final int CTKIP_GENERETAE_SERVER_FINISHED_PDU_MAC_FAILURE = 2323;

    /**
     * SOAP client codes 2330 to 2332 separate a bad parameter from an internal response failure
     * and a response that was not OK.
     */
    public static final int CTKIP_SOAP_CLIENT_INVALID_PARAM_FAILURE         = 2330;
    public static final int CTKIP_SOAP_CLIENT_RESPONSE_INTERNAL_FAILURE     = 2331;
    public static final int CTKIP_SOAP_CLIENT_RESPONSE_NOT_OK_FAILURE       = 2332;

    /**
     * Trust manager codes 2350 to 2354 run without a break and are declared before the token build
     * codes, which are numerically lower.
     */
    public static final int CTKIP_TRUST_MANAGER_NO_SUCH_ALGORITM_FAILURE    = 2350;
    public static final int CTKIP_TRUST_MANAGER_KEY_STORE_FAILURE           = 2351;
    public static final int CTKIP_TRUST_MANAGER_CERTIFICATE_FAILURE         = 2352;
    public static final int CTKIP_TRUST_MANAGER_IO_FAILURE                  = 2353;
    public static final int CTKIP_TRUST_MANAGER_NOT_FOUND_FAILURE           = 2354;

    public static final int CTKIP_CRYPTO_INVALID_PARAMETER_FAILURE          = 2360;

    /**
     * Token build codes 2340 to 2345 are declared last but sit between the SOAP client (2330s) and
     * trust manager (2350s) codes.
     */
    public static final int CTKIP_BUILD_TOKEN_INVALID_PARAMETER             = 2340;
    public static final int CTKIP_BUILD_TOKEN_INVALID_ACTIVATION_LENGTH     = 2341;
    public static final int CTKIP_BUILD_TOKEN_INVALID_URL_LENGTH            = 2342;
    public static final int CTKIP_BUILD_TOKEN_ENCRYPT_FAILURE               = 2343;
    public static final int CTKIP_BUILD_TOKEN_IMPORT_FAILURE                = 2344;
    public static final int CTKIP_BUILD_TOKEN_DECRYPT_FAILURE               = 2345;

    //---------------- PIN Protection Exceptions ----------------//

    public static final int PIN_PROTECTION_CRYPTO_INIT_KEY_FAILURE                 = 2400;
    /**
     * PIN protection codes 2400 to 2411 run without a break, covering key and crypto-object setup,
     * PIN checks, configuration state, and device security.
     */
    public static final int PIN_PROTECTION_GET_CRYPTO_OBJECT_FAILURE                = 2401;
    public static final int PIN_PROTECTION_CRYPTO_OBJECT_VERIFICATION_FAILURE       = 2402;
    public static final int PIN_PROTECTION_GET_KEY_INVALID_PARAM_FAILURE            = 2403;
    public static final int PIN_PROTECTION_GET_KEY_FAILURE                          = 2404;
    public static final int PIN_PROTECTION_INVALID_PARAM_FAILURE                    = 2405;
    public static final int PIN_PROTECTION_INVALID_PIN_FAILURE                      = 2406;
    public static final int PIN_PROTECTION_INVALID_PIN_LENGTH_FAILURE               = 2407;
    public static final int PIN_PROTECTION_ALREADY_CONFIGURED_FAILURE               = 2408;
    public static final int PIN_PROTECTION_NOT_CONFIGURED_FAILURE                   = 2409;
    public static final int PIN_PROTECTION_DEVICE_IS_NOT_SECURE_FAILURE             = 2410;
    public static final int PIN_PROTECTION_DEVICE_SYSTEM_CREDENTIALS_FAILURE        = 2411;


    // Biometric Exceptions

    public static final int PIN_PROTECTION_ERROR_HW_UNAVAILABLE_FAILURE             = 2421;
    /**
     * Biometric codes start at 2421, a decade above the PIN configuration codes, and run to 2434;
     * 2426 is the one value in that span without a constant.
     */
    public static final int PIN_PROTECTION_ERROR_UNABLE_TO_PROCESS_FAILURE          = 2422;
    public static final int PIN_PROTECTION_ERROR_TIMEOUT_FAILURE                    = 2423;
    public static final int PIN_PROTECTION_ERROR_NO_SPACE_FAILURE                   = 2424;
    public static final int PIN_PROTECTION_ERROR_CANCELED_FAILURE                   = 2425;
    public static final int PIN_PROTECTION_ERROR_LOCKOUT_FAILURE                    = 2427;
    public static final int PIN_PROTECTION_ERROR_VENDOR_FAILURE                     = 2428;
    public static final int PIN_PROTECTION_ERROR_LOCKOUT_PERMANENT_FAILURE          = 2429;
    public static final int PIN_PROTECTION_ERROR_USER_CANCELED_FAILURE              = 2430;
    public static final int PIN_PROTECTION_ERROR_NO_BIOMETRICS_FAILURE              = 2431;
    public static final int PIN_PROTECTION_ERROR_HW_NOT_PRESENT_FAILURE             = 2432;
    public static final int PIN_PROTECTION_ERROR_NEGATIVE_BUTTON_FAILURE            = 2433;
    public static final int PIN_PROTECTION_ERROR_NO_DEVICE_CREDENTIAL_FAILURE       = 2434;

    //---------------- JCE Provider Exceptions ----------------//
    public static final int JCE_PROVIDER_FIPS_MODE_RESOURCE_FAILURE                 = 100;
    /**
     * JCE provider codes 100 to 103 are the lowest failure values in the class, below the master
     * key (110 to 129), keystore (130 to 136) and PBKDF2 (140 to 141) codes.
     */
    public static final int JCE_PROVIDER_FIPS_MODE_SET_FAILURE                      = 101;
    public static final int JCE_PROVIDER_FIPS_MODE_INVALID_PARAM_FAILURE            = 102;
    public static final int JCE_PROVIDER_INSTALL_PROVIDER_FAILURE                   = 103;

    //---------------- CRYPTO Provider Exceptions ----------------//
    public static final int CRYPTO_PROVIDER_ENCRYPT_FAILURE                         = 3000;
    /**
     * Crypto provider codes 3000 to 3001 are the only values in the 3000 band, between the 2000s
     * token codes and the 4000s network and server codes.
     */
    public static final int CRYPTO_PROVIDER_DECRYPT_FAILURE                         = 3001;

}
